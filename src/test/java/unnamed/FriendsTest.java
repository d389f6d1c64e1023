/*
 * Walks the friend list: empty at first, then the wire user is marked a friend from the online
 * users list, after which the list shows it online with its server and room, and its send-message
 * command opens a message addressed to it.
 */
package unnamed;

import org.junit.Test;

public class FriendsTest {

    @Test
    public void friendListShowsWhereFriendsAre() throws Exception {
        Phone.enterRoom("amy");
        Phone.wireUser("bob", "Bob");
        Phone.press("查找好友");
        Phone.waitFor("对不起，你目前没有好友！");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        Phone.press("在线用户");
        Phone.choose("Bob");
        Phone.press("朋友");
        Phone.waitFor("关系：朋友");
        Phone.press("返回");
        Phone.waitFor("所有在线用户");
        Phone.press("返回");
        Phone.waitFor(SeatCanvas.class, "[查找好友]");
        Phone.press("查找好友");
        Phone.choose("Bob 在线");
        Phone.waitFor("所在服务器：一区\n所在房间：新手房");
        Phone.press("OK");
        Phone.waitFor("好友列表");
        Phone.press("返回");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        Phone.press("查找好友");
        Phone.press("发送短信");
        Phone.waitFor("发送短信给bob");
    }
}
