/*
 * Checks what Phone.startGame leaves behind: GameClient.gameState at 4 and the phone's user at
 * index 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HandTest {

    @Test
    public void bothRaiseHandsAndTheGameStartsWithTheScoreSheet() throws Exception {
        Phone.startGame("amy");
        assertEquals(4, GameClient.gameState);
        assertEquals(0, GameScreen.myIndex);
    }
}
