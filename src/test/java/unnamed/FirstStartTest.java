/*
 * Checks the first-start prompt for the image pack: declining ends the program, while accepting
 * stores every image in IdLists.ITEM_CODES_EXTENDED, frees the HTTP link and leads to login. A
 * later start in the same JVM skips the prompt and goes straight to login.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FirstStartTest {

    @Test
    public void firstStartAsksForTheImagePack() throws Exception {
        Phone.start();
        Phone.waitFor("第一次使用");
        Phone.press("稍候再试");
        Thread.sleep(500);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof main.Main);

        Phone.start();
        Phone.press("立即下载");
        Phone.waitFor("用户登录");
        for (int i = 0; i < IdLists.ITEM_CODES_EXTENDED.length; i++) {
            assertNotNull("image " + IdLists.ITEM_CODES_EXTENDED[i], RecordStoreUtil.readImage("" + IdLists.ITEM_CODES_EXTENDED[i]));
        }
        assertFalse("the download left the link busy", GameClient.httpBusy);
        Phone.press("退出");
        Phone.start();
        Phone.waitFor("用户登录");
    }
}
