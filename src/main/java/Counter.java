/**
 * Simple synchronized counter.
 */
public final class Counter {
    private int count;

    public final synchronized int get() { return count; }
    /**
     * Returns the value before the increment, so the first call on a new counter returns 0.
     */
    public final synchronized int getAndIncrement() {
        int temp = count;
        count ++;
        return temp;
    }
    public final synchronized int addAndGet(int cnt) { count += cnt; return count; }
}
