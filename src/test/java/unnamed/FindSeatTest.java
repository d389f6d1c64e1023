package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FindSeatTest {

    @Test
    public void starJumpsToTheKindOfTableTheSettingAsksFor() throws Exception {
        Phone.enterRoom("amy");
        Phone.wireUser("bob", "Bob");
        Phone.channel("bob", "10105011r=101&t=5&p=1&c=1&~10115061?r=101&t=5");
        Phone.key(Canvas.KEY_STAR);
        Phone.waitFor("找座位设置");
        Phone.select("查找有一个人的座位");
        Phone.press("保存");
        Phone.waitFor("设置保存成功");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        Thread.sleep(5000);
        Phone.key(Canvas.KEY_STAR);
        assertEquals(5, SeatCanvas.selected);
        assertEquals(2, BaseTable.mode);

        Phone.press("找座位设置");
        Phone.select("查找空座位");
        Phone.press("保存");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        Phone.key(Canvas.KEY_STAR);
        assertEquals(6, SeatCanvas.selected);
        Phone.press("找座位设置");
        Phone.waitFor("找座位设置");
        Phone.press("返回");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
    }
}
