/*
 * Walks the room, server and game menus: bob registers, connects and enters room 102, whose max is
 * 1, so amy is refused there and goes to 新手房, then changes room, server and game in turn.
 */
package unnamed;

import org.junit.Test;

public class RoomTest {

    @Test
    public void enterARoomAndMoveBetweenRoomsServersAndGames() throws Exception {
        Phone.lobby("5030?u=bob&p=pw&n=Bob&s=1&h=0&");
        Phone.channel("bob", "10005004?u=bob&p=9001~10015005r=102~10025009?r=102");
        Phone.login("amy");
        Phone.choose("泡泡龙");
        Phone.choose("一区");
        Phone.choose("高手房");
        Phone.waitFor("此房间人数已满");
        Phone.press("OK");
        Phone.choose("新手房");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        Phone.press("更换房间");
        Phone.choose("新手房");
        Phone.waitFor(SeatCanvas.class, "[更换服务器]");
        Phone.press("更换服务器");
        Phone.waitFor("服务器列表");
        Phone.choose("一区");
        Phone.choose("新手房");
        Phone.press("更换游戏");
        Phone.waitFor("游戏列表");
    }
}
