/*
 * Thread that sleeps for delayMillis and then sets finished, even if it is interrupted.
 */
package app.api;

public class DelayThread extends Thread {
    public int delayMillis;
    public boolean finished;

    @Override
    public void run() {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
        } finally {
            finished = true;
        }
    }
}
