package unnamed;

/**
 * The tick counter and pending index are static and shared by all instances.
 */
public class TickThread extends Thread {

    public static long TICK_TIME = 15;

    private final SelectionListener listener;

    private static volatile long currentTicks = 0;
    private static volatile int pendingIndex = 0;

    public static byte REPEAT_TICKS = 10;

    public TickThread(SelectionListener listener) {
        this.listener = listener;
    }

    // Reset the tick counter and set the pending index
    public void setPending(int index) {
        currentTicks = 0;
        pendingIndex = index;
    }

    // Clear the pending index if it matches
    public void clearPending(int index) {
        if (index == pendingIndex) {
            pendingIndex = 0;
        }
    }

    public void run() {
        while (GameClient.enabled) {
            // Yields while nothing is pending and the client runs. Index 0 means nothing is pending.
            while (pendingIndex == 0 && GameClient.enabled) {
                Thread.yield();
            }
            currentTicks++;
            // With REPEAT_TICKS 10 and TICK_TIME 15 ms, the listener first fires after about 150
            // ms. It then fires on every tick until clearPending matches the index.
            if (currentTicks > REPEAT_TICKS) {
                listener.onKeyRepeat(pendingIndex);
            }
            try {
                Thread.sleep(TICK_TIME);
            } catch (InterruptedException ex) {
            }
        }
    }
}
