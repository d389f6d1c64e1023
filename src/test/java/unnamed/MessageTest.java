/*
 * Works private messages from the room hall: composing with emoticons, refusing empty or bad text,
 * sending to the wire user, sending a suggestion, reading two incoming messages in turn and
 * replying, and catching a message that arrives while a compose screen is open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import main.Main;

import org.junit.Test;

public class MessageTest {

    /**
     * Waiting for a text box that offers the send command makes sure it types into a compose
     * screen, not some other text box.
     */
    static void write(String text) throws Exception {
        ((TextBox) Phone.waitFor(TextBox.class, "[发送]")).setString(text);
        Phone.press("发送");
    }

    /** Picks an item of the emoticon picker with its keys; returns the key it put in the text. */
    static String emoticon(int item) throws Exception {
        Phone.press("插入表情");
        EmojiPicker picker = (EmojiPicker) Phone.waitFor(EmojiPicker.class, "");
        // The cursor goes back to 1 first, UP while it is past picker.w and LEFT after that, so
        // the walks below always start from the same place.
        while (picker.cursor > 1) {
            Phone.action(picker.cursor > picker.w ? Canvas.UP : Canvas.LEFT);
        }
        // DOWN runs while cursor + picker.w stays at most item, then RIGHT until the cursor equals
        // item.
        while (picker.cursor + picker.w <= item) {
            Phone.action(Canvas.DOWN);
        }
        while (picker.cursor < item) {
            Phone.action(Canvas.RIGHT);
        }
        Phone.action(Canvas.FIRE);
        String text = ((TextBox) Phone.waitFor(TextBox.class, "[发送]")).getString();
        // The key is taken as the last two characters of the text, which lookupCode must map back
        // to the picked item, as the asserts below check.
        return text.substring(text.length() - 2);
    }

    @Test
    public void sendReadAndReplyToMessages() throws Exception {
        Phone.enterRoom("amy");
        Phone.wireUser("bob", "Bob");
        Phone.press("在线用户");
        Phone.choose("Bob");
        Phone.press("发送短信");
        Phone.waitFor("发送短信给bob");
        assertEquals(26, EmojiPicker.lookupCode(emoticon(26)));
        assertEquals(30, EmojiPicker.lookupCode(emoticon(30)));
        write("");
        Phone.waitFor("不能为空或者存在不合法的字符！");
        write("it's");
        Phone.waitFor("不能为空或者存在不合法的字符！");
        write("你好");
        Phone.waitFor("消息发送成功！");
        Phone.poll("bob", "2012?f=amy&n=amy&m=你好_0&q=0");

        Phone.waitFor(javax.microedition.lcdui.Form.class, "用户名:bob");
        Phone.press("返回");
        Phone.waitFor("所有在线用户");
        Phone.press("返回");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        Phone.press("投诉和建议");
        Phone.waitFor("请填写建议");
        write("好游戏");
        Phone.waitFor("消息发送成功！");

        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        Phone.channel("bob", "10202012?t=amy&m=来玩吧_0&q=0~10212012?t=amy&m=在吗_0&q=0");
        long end = System.currentTimeMillis() + Phone.WAIT;
        // Waits, at most Phone.WAIT, until both incoming messages count as unread, so the pound
        // key opens a reader that has both.
        while (GameClient.unreadMessages.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Phone.key(Canvas.KEY_POUND);
        Phone.waitFor(ScrollCanvas.class, "[下一条]");
        assertEquals("来玩吧", ScrollCanvas.text);
        Phone.press("下一条");
        Phone.waitFor(ScrollCanvas.class, "[取消]");
        assertEquals("在吗", ScrollCanvas.text);
        Phone.press("回复");
        Phone.waitFor("发送短信给bob");

        Phone.channel("bob", "10222012?t=amy&m=快来_0&q=1");
        end = System.currentTimeMillis() + Phone.WAIT;
        // Waits for the last message to reach Main.messageText; its sender is then named by nick,
        // Bob, not by user name.
        while (!":快来_0".equals(Main.messageText) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("Bob", Main.messageName);
    }
}
