/*
 * Opens the in-game menu with the star key and checks three of its entries: the user list shows
 * the wire user's details, chat sends a flash message the wire user hears, and leaving the game
 * confirms first during a round but leaves at once between rounds.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class GameMenuTest {

    @Test
    public void userListChatAndLeavingTheGame() throws Exception {
        Phone.startGame("amy");
        Phone.key(Canvas.KEY_STAR);
        Phone.choose("用户列表");
        Phone.waitFor("玩家情况");
        Phone.choose("Bob");
        Phone.waitFor("用户名:bob");
        Phone.press("返回");
        Phone.waitFor("玩家情况");
        Phone.press("返回");
        // An empty text matches any screen of the class, so this only waits for the game screen to
        // come back.
        Phone.waitFor(GameScreen.class, "");

        Phone.key(Canvas.KEY_STAR);
        Phone.choose("聊天");
        Phone.waitFor("发送给|Bob");
        Phone.press("确定");
        ((TextBox) Phone.waitFor(TextBox.class, "发送闪信给bob;")).setString("加油");
        Phone.press("发送");
        Phone.poll("bob", "2012?f=amy&n=amy&m=加油_0&q=1");
        Phone.waitFor("消息发送成功");

        // during a round leaving asks first and loses the round
        Phone.waitFor(GameScreen.class, "");
        Phone.startRound();
        Phone.key(Canvas.KEY_STAR);
        Phone.choose("离开游戏");
        Phone.waitFor("游戏尚未结束");
        Phone.press("是");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        Phone.poll("bob", "2006?p=1");

        // between rounds it leaves at once
        Phone.playWithBob();
        Phone.key(Canvas.KEY_STAR);
        Phone.choose("离开游戏");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        Phone.poll("bob", "'1'0''bob'");
    }
}
