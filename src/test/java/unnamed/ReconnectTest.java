/*
 * Runs HallServer in its own JVM so that its process can be frozen with SIGSTOP, like a dead link,
 * while amy waits for an answer. After each freeze the phone must log in again and rebuild first
 * the room, then the running game, which bob checks in his polled channel events.
 */
package unnamed;

import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in runs as a process of its own here, so the test can stop it like a dead link. */
public class ReconnectTest {

    static Process server;

    @BeforeClass
    public static void startServerProcess() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "hall.HallServer").redirectErrorStream(true).start();
        // Up to 100 connects 100 ms apart, about 10 s; if none succeeds the method returns anyway.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", 80).close();
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServerProcess() {
        server.destroy();
    }

    /** Stops the stand-in's process for 35 s while the phone's user does something that waits for an answer. */
    static void holdWhile(final Runnable action) throws Exception {
        // pid is reached by reflection; where Process has no such method, getMethod throws and the
        // test fails.
        String pid = "" + Process.class.getMethod("pid").invoke(server);
        Runtime.getRuntime().exec(new String[] { "kill", "-STOP", pid }).waitFor();
        new Thread(action).start();
        // 35 s exceeds DROP_MS of 10 s, but HallServer's checkDrops resets every lastSeen after a
        // gap over 5 s, so the freeze itself drops no one.
        Thread.sleep(35000);
        Runtime.getRuntime().exec(new String[] { "kill", "-CONT", pid }).waitFor();
    }

    @Test
    public void aLostLinkLogsInAgainAndRebuildsRoomAndGame() throws Exception {
        Phone.enterRoom("amy");
        Phone.wireUser("bob", "Bob");
        Phone.press("对手条件设置");
        Phone.waitFor("[保存设置]");
        holdWhile(new Runnable() {
            public void run() {
                try {
                    Phone.press("保存设置");
                } catch (Exception e) {
                }
            }
        });
        // amy leaving the room (9030, sent only by logout) and then her row coming back (9029).
        Phone.poll("bob", "9030?u=amy");
        Phone.poll("bob", "9029?'amy'");
        Phone.waitFor(SeatCanvas.class, "");
        Phone.until("the room's tables", new Phone.Condition() {
            public boolean holds() {
                return GameClient.tables != null;
            }
        });

        Phone.playWithBob();
        Phone.key(Canvas.KEY_STAR);
        Phone.waitFor("[返回]");
        holdWhile(new Runnable() {
            public void run() {
                try {
                    Phone.choose("开始");
                } catch (Exception e) {
                }
            }
        });
        // 2007 is HallServer's drop relay, and 2009 is her return to the table.
        Phone.poll("bob", "2007?u=amy");
        Phone.poll("bob", "2009?u=amy");
        Phone.waitFor(GameScreen.class, "");
    }
}
