/*
 * Counts attempts under the object's lock and keeps a Runnable beside the count.
 */
package ads.gma.base;

public class AttemptCounter {
    public int count;
    public Runnable completionAction;

    public AttemptCounter() {
        this.count = 0;
    }

    public synchronized void increment() {
        count++;
    }
}
