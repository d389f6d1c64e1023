/*
 * Covers the room hall: bob sits at table 3 and amy's canvas announces him, then table selection,
 * the seat detail view with bob's profile, the online list with its level filters, and bob
 * leaving.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import main.Main;

import org.junit.Test;

public class RoomHallTest {

    @Test
    public void tablesSeatsDetailsAndTheUsersWhoComeAndGo() throws Exception {
        Phone.enterRoom("amy");
        Phone.wireUser("bob", "Bob");
        // Bob sits at table 3, seat 1, then asks for that table's row (5061).
        Phone.channel("bob", "10035011r=101&t=3&p=1&c=1&~10045061?r=101&t=3");
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (!"Bob".equals(Main.messageName) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("上线了_0", Main.messageText);

        // Two moves right from the first table select table 3.
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        assertEquals(3, SeatCanvas.selected);
        Phone.action(Canvas.FIRE);
        assertTrue(SeatCanvas.detailMode);
        // Right moves to seat 2, which is free and offers 坐下; left goes back to bob's seat, where
        // it must vanish.
        Phone.action(Canvas.RIGHT);
        Phone.waitFor("[坐下]");
        Phone.action(Canvas.LEFT);
        Phone.waitGone("[坐下]");
        Phone.action(Canvas.FIRE);
        Phone.waitFor("用户名:bob");
        Phone.press("返回");
        Phone.waitFor(SeatCanvas.class, "[返回]");
        assertTrue(SeatCanvas.detailMode);
        Phone.press("返回");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        // Down until table 50; a further move right must leave the selection at 50, the last
        // table.
        while (SeatCanvas.selected < 50) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.RIGHT);
        assertEquals(50, SeatCanvas.selected);

        Phone.press("在线用户");
        Phone.waitFor("所有在线用户");
        Phone.waitFor("Bob");
        Phone.press("返回");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        Phone.press("用户分类查找");
        Phone.choose("只显示水平高的用户");
        // Both have 0 points, so HallServer's level, 1 + points / 200, is 1 for each: Bob is not
        // higher, but is equal.
        Phone.waitFor("水平高的用户|amy");
        Phone.waitGone("Bob");
        Phone.press("返回");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        Phone.press("用户分类查找");
        Phone.choose("只显示水平相当的用户");
        Phone.waitFor("Bob");

        // bob's logout sends 9030 to the room, which must take him off the list.
        Phone.channel("bob", "99995008?u=bob");
        Phone.waitGone("Bob");
    }
}
