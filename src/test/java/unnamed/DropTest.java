/*
 * Stops the wire user's keep-alive polls mid-round, so the phone asks whether to keep waiting;
 * after a yes the user reconnects over the wire and the phone reports its return.
 */
package unnamed;

import org.junit.Test;

public class DropTest {

    @Test
    public void theOtherPlayerDropsAndComesBack() throws Exception {
        Phone.startGame("amy");
        Phone.startRound();
        Phone.heard.remove("bob");
        Phone.waitFor("对方已经断线，是否继续等待？");
        Phone.press("是");
        Phone.channel("bob", "10705018?u=bob&p=9001");
        Phone.channel("bob", "10712009?u=bob");
        Phone.waitFor("bob已经重新进入");
    }
}
