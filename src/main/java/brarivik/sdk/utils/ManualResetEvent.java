/*
 * Latch on the instance's monitor: set opens it and wakes every waiter, reset closes it, and
 * waitOne blocks while it is closed.
 */
package brarivik.sdk.utils;

/**
 * 手动复位事件：set后所有等待线程放行，直到reset。
 */
public class ManualResetEvent {
    private boolean signaled;

    public ManualResetEvent(boolean signaled) {
        this.signaled = signaled;
    }

    public synchronized void set() {
        signaled = true;
        notifyAll();
    }

    public synchronized void reset() {
        signaled = false;
    }

    /**
     * 阻塞直到事件被set；被中断时结束等待
     */
    public synchronized void waitOne() {
        try {
            while (!signaled) {
                wait();
            }
        } catch (InterruptedException e) {
            // Re-sets the interrupt flag; waitOne then returns without the event being set.
            Thread.currentThread().interrupt();
        }
    }
}
