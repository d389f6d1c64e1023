package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Delivers the stored seat, command and params to the listener's onResult when the Timer fires.
 */
public class CommandTask extends TimerTask {
    private DataListener game = null;
    private String command;
    private Hashtable params;
    private int seat;
    public static int MODE_SIT = 1, MODE_STAND = 2, MODE_QUERY = 3;
    // The Timer of a task that runs once, cancelled after the run so that its thread ends.
    private Timer timer = null;

    public CommandTask(DataListener game, int seat, String command, Hashtable params) {
        this.game = game;
        this.seat = seat;
        this.command = command;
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
        game.onResult(seat, command, params);
        if (timer != null) {
            timer.cancel();
        }
    }
}
