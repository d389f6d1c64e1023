/*
 * bob and carl sit at table 4 and raise hands, which starts a game; amy watches it (5028 puts her
 * in state 6) and leaves through the star-key menu, which returns her to the hall without touching
 * the seats.
 */
package unnamed;

import org.junit.Test;

public class WatchTest {

    @Test
    public void watchARunningGameThenLeaveIt() throws Exception {
        Phone.enterRoom("amy");
        Phone.wireUser("bob", "Bob");
        Phone.wireUser("carl", "Carl");
        Phone.channel("bob", "10105011r=101&t=4&p=1&c=1&~10115013?");
        Phone.channel("carl", "10105011r=101&t=4&p=2&c=1&~10115013?");
        Phone.openTable(4);
        Phone.press("观战");
        Phone.waitFor(GameScreen.class, "");
        Phone.key(javax.microedition.lcdui.Canvas.KEY_STAR);
        Phone.choose("离开游戏");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
    }
}
