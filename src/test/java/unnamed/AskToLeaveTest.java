/*
 * Seats the phone's user at table 1 beside a wire user and asks that user to leave through the
 * table view and its confirmation. It then checks the expected line on the wire user's channel and
 * that the hall offers the seat again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AskToLeaveTest {

    @Test
    public void theOtherPlayerIsToldAndLosesTheSeat() throws Exception {
        Phone.enterRoom("amy");
        Phone.wireUser("bob", "Bob");
        Phone.sit(1);
        Phone.channel("bob", "10105011r=101&t=1&p=2&c=1&~10115061?r=101&t=1");
        Phone.action(Canvas.RIGHT);
        Phone.press("请离开");
        Phone.waitFor("请对方离开此桌？");
        Phone.press("是");
        Phone.poll("bob", "9035?u=amy");
        Phone.waitFor(SeatCanvas.class, "[坐下]");
    }
}
