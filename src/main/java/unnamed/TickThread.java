package unnamed;

/**
 * The tick counter and pending index are static and shared by all instances.
 */
public class TickThread extends Thread {

    public static long MSG_SHOW_TIME = 15;

    private final SelectionListener listener;

    private static volatile long currentTicks = 0;
    private static volatile int timeoutIndex = 0;

    public static byte TIMEOUT = 10;

    public TickThread(SelectionListener listener) {
        this.listener = listener;
    }

    // Reset the tick counter and set the pending index
    public void setPending(int index) {
        currentTicks = 0;
        timeoutIndex = index;
    }

    // Clear the pending index if it matches
    public void clearPending(int index) {
        if (index == timeoutIndex) {
            timeoutIndex = 0;
        }
    }

    public void run() {
        while (GameClient.enabled) {
            // Yields while nothing is pending and the client runs. Index 0 means nothing is pending.
            while (timeoutIndex == 0 && GameClient.enabled) {
                Thread.yield();
            }
            currentTicks++;
            // With TIMEOUT 10 and MSG_SHOW_TIME 15 ms, the listener first fires after about 150
            // ms. It then fires on every tick until clearPending matches the index.
            if (currentTicks > TIMEOUT) {
                listener.onIndexChanged(timeoutIndex);
            }
            try {
                Thread.sleep(MSG_SHOW_TIME);
            } catch (InterruptedException ex) {
            }
        }
    }
}
