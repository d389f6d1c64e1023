/*
 * Sits at table 1 and stands up, then asks for a seat at table 2 that bob takes first, and sits in
 * the free seat beside it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SitTest {

    @Test
    public void sitDownStandUpAndATakenSeat() throws Exception {
        Phone.enterRoom("amy");
        Phone.wireUser("bob", "Bob");
        Phone.sit(1);
        // bob's row from HallServer's tables(): table 1, flag 0 for no game, amy in seat 1, seat 2
        // empty, amy's state 2 and none for seat 2.
        Phone.poll("bob", "'1'0'amy''2''");
        Phone.press("站起");
        Phone.waitFor(SeatCanvas.class, "[坐下]");
        // With nobody seated the flag is empty too, so all but the table number are blank.
        Phone.poll("bob", "'1''''''");

        Phone.press("返回");
        Phone.openTable(2);
        // bob takes table 2, seat 1, the seat amy's 坐下 asks for, so HallServer answers 9016 with
        // the taken-seat text.
        Phone.channel("bob", "10105011r=101&t=2&p=1&c=1&~10115061?r=101&t=2");
        Phone.press("坐下");
        Phone.waitFor("座位已经被占用");
        Phone.waitFor(SeatCanvas.class, "[返回]");
        Phone.waitGone("[坐下]");
        assertEquals("", GameClient.currentCommand);
        Phone.action(Canvas.RIGHT);
        Phone.press("坐下");
        Phone.waitFor(SeatCanvas.class, "[站起]");
    }
}
