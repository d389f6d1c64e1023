package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Delivers the stored mode, value and params to the listener's onResult when the Timer fires.
 */
public class CommandTask extends TimerTask {
    private DataListener listener = null;
    private String value;
    private Hashtable params;
    private int mode;
    public static int MODE_SIT = 1, MODE_CODE = 2, MODE_COUNTDOWN = 3;
    // The Timer of a task that runs once, cancelled after the run so that its thread ends.
    private Timer timer = null;

    public CommandTask(DataListener listener, int mode, String value, Hashtable params) {
        this.listener = listener;
        this.mode = mode;
        this.value = value;
        this.params = params;
    }

    /**
     * Runs the task once after delay ms, on a Timer of its own that ends with the run.
     */
    public void runOnce(long delay) {
        timer = new Timer();
        timer.schedule(this, delay);
    }

    public void run() {
        listener.onResult(mode, value, params);
        if (timer != null) {
            timer.cancel();
        }
    }
}
