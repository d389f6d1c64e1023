/*
 * Opens the ranking with Bob and amy both at 0 points; HallServer's stable sort keeps them in the
 * order they were added, and its last row, the asker's own rank, gives amy's line the star.
 */
package unnamed;

import org.junit.Test;

public class RankingTest {

    @Test
    public void rankingMarksTheOwnLine() throws Exception {
        Phone.wireUser("bob", "Bob");
        Phone.enterRoom("amy");
        Phone.press("火爆排行榜");
        Phone.waitFor("火爆排行榜|[1] Bob 0\n[2*] amy 0");
        Phone.press("返回");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
    }
}
