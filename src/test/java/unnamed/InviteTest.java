/*
 * Covers both sides of an invitation: the phone's user, seated at table 1, invites the wire user,
 * who hears it; then the wire user invites from table 7, and accepting moves the phone to that
 * table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InviteTest {

    @Test
    public void inviteAUserAndAcceptAnInvitation() throws Exception {
        Phone.enterRoom("amy");
        Phone.wireUser("bob", "Bob");
        Phone.sit(1);
        Phone.press("返回");
        Phone.press("在线用户");
        Phone.choose("Bob");
        Phone.press("邀请");
        Phone.poll("bob", "5025?r=101&t=1&p=2&u=amy");

        Phone.channel("bob", "10205011r=101&t=7&p=1&c=1&~10215061?r=101&t=7~99995025?u=amy&");
        Phone.waitFor("在7桌的用户bob邀请你游戏！");
        Phone.press("接受");
        Phone.poll("bob", "'7'0'bob'amy'2'2'");
        assertEquals("7", GameClient.tableId);
    }
}
