/*
 * Exits from the room hall and checks the program really stops: the current MIDlet is no longer
 * Main and every TickThread has ended. A second start in the same JVM then logs in with only the
 * password typed, since the user name is kept.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitLogsOutSoTheUserCanLogInAgainAtOnce() throws Exception {
        Phone.enterRoom("amy");
        Phone.press("退出");
        Thread.sleep(500);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof main.Main);
        Phone.until("the key repeater ended", new Phone.Condition() {
            public boolean holds() {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t instanceof TickThread) {
                        return false;
                    }
                }
                return true;
            }
        });
        Phone.start();
        Phone.type("密码　", "pw");
        Phone.press("登录");
        Phone.waitFor("游戏列表");
    }
}
