/**
 * Wraps a VectorQueue so adds notify a waiter; poll calls DeviceCommands.waitOn once when empty,
 * then returns the head or null.
 */
public final class SyncQueue {
    private final VectorQueue list;

    public SyncQueue() { list = new VectorQueue(); }
    public final synchronized void add(Object item) { list.addLast(item); notify(); }
    public final synchronized void addFirst(Object item) { list.addFirst(item); notify(); }
    public final synchronized Object poll(long timeout) {
        if (list.items.isEmpty()) DeviceCommands.waitOn(this, timeout);
        return list.removeFirst();
    }
}
