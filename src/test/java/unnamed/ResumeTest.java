/*
 * Checks that logging in while one's game still runs puts the user straight back into it at the
 * same table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResumeTest {

    @Test
    public void loggingInWhileMyGameRunsResumesIt() throws Exception {
        // amy and bob play at table 1; then amy's program is closed
        Phone.wireUser("amy", "Amy");
        Phone.wireUser("bob", "Bob");
        Phone.channel("bob", "10105011r=101&t=1&p=2&c=1&~10115013?");
        Phone.channel("amy", "10105011r=101&t=1&p=1&c=1&~10115013?");
        // A 5008 in state 4 only drops amy (state 5, 2007 to bob), so her seat stays and her next
        // login gets 9026.
        Phone.channel("amy", "99995008?u=amy");
        Phone.heard.remove("amy");
        Phone.poll("bob", "2007?u=amy");

        Phone.start();
        Phone.press("立即下载");
        Phone.type("用户名", "amy");
        Phone.type("密码　", "pw");
        Phone.press("登录");
        Phone.waitFor(GameScreen.class, "");
        Phone.poll("bob", "2009?u=amy");
        assertEquals("1", GameClient.tableId);
    }
}
