/*
 * Exercises the star key in the room hall, which searches for a table matching the seat-finding
 * setting. A wire user sits at the table ending the second row; with the one-person setting the
 * search lands there on seat 2, with the empty-seat setting on the next table, and from table 50
 * on it wraps round and scrolls the page back to show that table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FindSeatTest {

    @Test
    public void starJumpsToTheKindOfTableTheSettingAsksFor() throws Exception {
        Phone.enterRoom("amy");
        Phone.wireUser("bob", "Bob");
        // a table at the end of a row
        int table = 2 * SeatCanvas.columns;
        // 2 * columns is the last table of the second row, so table + 1 starts the next row.
        Phone.channel("bob", "10105011r=101&t=" + table + "&p=1&c=1&~10115061?r=101&t=" + table);
        Phone.key(Canvas.KEY_STAR);
        Phone.waitFor("找座位设置");
        Phone.select("查找有一个人的座位");
        Phone.press("保存");
        Phone.waitFor("设置保存成功");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        Thread.sleep(5000);
        Phone.key(Canvas.KEY_STAR);
        assertEquals(table, SeatCanvas.selected);
        assertEquals(2, BaseTable.selectedSeat);

        Phone.press("找座位设置");
        Phone.select("查找空座位");
        Phone.press("保存");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        Phone.key(Canvas.KEY_STAR);
        assertEquals(table + 1, SeatCanvas.selected);

        // from the last table the search goes round to bob's, above the page, and shows it
        Phone.press("找座位设置");
        Phone.select("查找有一个人的座位");
        Phone.press("保存");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        while (SeatCanvas.selected < 50) {
            Phone.action(Canvas.DOWN);
        }
        Phone.key(Canvas.KEY_STAR);
        assertEquals(table, SeatCanvas.selected);
        assertTrue((SeatCanvas.page - 1) * SeatCanvas.columns < table);
        Phone.press("找座位设置");
        Phone.waitFor("找座位设置");
        Phone.press("返回");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
    }
}
