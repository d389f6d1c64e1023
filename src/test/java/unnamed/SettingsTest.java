/*
 * Picks two opponent conditions, one of which asks for a points limit, saves them, and checks that
 * the next room entry brings the saved settings back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import main.Main;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest {

    @Test
    public void opponentConditionsAreSavedAndComeBackInTheNextRoom() throws Exception {
        Phone.enterRoom("amy");
        Phone.press("对手条件设置");
        Form form = (Form) Phone.waitFor(Form.class, "[保存设置]");
        ChoiceGroup group = (ChoiceGroup) form.get(0);
        // MIDP does not call the ItemStateListener for changes the application makes, so the
        // listener is called by hand after both selections to bring up the points prompt.
        group.setSelectedIndex(0, true);
        group.setSelectedIndex(4, true);
        ((Main) MIDletBridge.getCurrentMIDlet()).itemStateListener.itemStateChanged(group);
        ((TextBox) Phone.waitFor(TextBox.class, "积分小于")).setString("50");
        Phone.press("确定");
        Phone.waitFor(Form.class, "[保存设置]");
        // The entered 50 is written into option 4's label.
        assertEquals("不和积分小于50的用户同桌", group.getString(4));
        Phone.press("保存设置");
        Phone.waitFor("成功保存");

        Phone.waitFor(SeatCanvas.class, "[更换房间]");
        Phone.press("更换房间");
        Phone.choose("新手房");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        // HallServer keeps the 5021 command's tail behind 9034 and returns it for 5022, so the new
        // room gets back what was sent.
        assertTrue(Main.lastSettingsString, Main.lastSettingsString.startsWith("9034?nyq=1&nnW=0&fOk=0&nSS=50"));
    }
}
