/*
 * The first test puts a second user in room 201 so the server list counts it, then checks the full
 * server is turned away and the other lists its rooms. The second feeds parseRows one row and a
 * newline; its timeout turns a parse that never ends into a failure.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LobbyTest {

    @Test
    public void gameListLeadsToServersAndRoomsWithTheirCounts() throws Exception {
        Phone.lobby("5030?u=bob&p=pw&n=Bob&s=1&h=0&");
        Phone.login("amy");
        Phone.channel("bob", "10005004?u=bob&p=9002~10015005r=201~10025009?r=201");
        Phone.choose("泡泡龙");
        Phone.waitFor("服务器列表");
        Phone.waitFor("二区 (1人 满)");
        Phone.choose("二区");
        Phone.waitFor("服务器人数已满");
        Phone.choose("一区");
        Phone.waitFor("房间列表");
        Phone.waitFor("新手房");
        Phone.waitFor("高手房");
    }

    @Test(timeout = 10000)
    public void textAfterTheLastRowEndsTheList() {
        String[] columns = { "r", "o", "m", "s", "dn" };
        assertEquals(1, new QueryString("9006r=101&o=0&m=9&s=1&dn=新手房&\n").parseRows(columns).size());
    }
}
