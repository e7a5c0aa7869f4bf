/*
 * Holds a FIFO queue in a public Vector, taking items from index 0; addFirst puts an item at the
 * front. No method synchronizes, so SyncQueue adds locking around it.
 */
import java.util.Enumeration;
import java.util.Vector;

/**
 * A <code>VectorQueue</code> instance represents a queue of items backed by a {@link Vector}.
 */
public final class VectorQueue {
    public final Vector items;

    public VectorQueue() { items = new Vector(); }
    public VectorQueue(int capacity) { items = new Vector(capacity); }
    public final Object removeFirst() {
        if (items.isEmpty()) return null;
        Object r = items.firstElement();
        items.removeElementAt(0);
        return r;
    }
    public final void addLast(Object item) { items.addElement(item); }
    public final void addFirst(Object item) { items.insertElementAt(item, 0); }
    /**
     * Appends every item to target in order but leaves this queue's items in place; returns this
     * either way.
     */
    public final VectorQueue drainTo(VectorQueue target) {
        if (items.isEmpty() || target == null) {
            return this;
        }
        else {
            for (Enumeration e = items.elements(); e.hasMoreElements();)
                target.addLast(e.nextElement());

            return this;
        }
    }
}
