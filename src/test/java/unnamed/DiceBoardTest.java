package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The board rules a round rests on. */
public class DiceBoardTest {

    @Before
    public void emptyBoard() {
        new DiceBoard();
        DiceBoard.newGame();
        for (int i = 0; i < 60; i++) {
            DiceBoard.cells[i] = i % 12 == 11 ? -1 : 0;
        }
    }

    /** Shoots the die straight up from the launcher until it sticks. */
    static void shoot(int face) {
        DiceBoard.startTurn();
        DiceBoard.lastDie = face;
        DiceBoard.stepIndex = 21;
        for (int i = 0; i < 200 && DiceBoard.moveBy(3) != 0; i++) {
        }
    }

    @Test
    public void threeOrMoreEqualDiceGoFewerStay() {
        int[] top = { 1, 2, 1, 2, 1, 2 };
        for (int i = 0; i < 6; i++) {
            DiceBoard.cells[i] = top[i];
        }
        shoot(1);
        assertEquals("a pair stays", 0, DiceBoard.removeGroup());
        emptyBoard();
        for (int i = 0; i < 6; i++) {
            DiceBoard.cells[i] = 1;
        }
        shoot(1);
        assertEquals(7, DiceBoard.removeGroup());
    }

    @Test
    public void diceNotHeldFromTheTopFall() {
        DiceBoard.cells[0] = 1;
        DiceBoard.cells[26] = 2;
        assertEquals(1, DiceBoard.clearMarked());
        assertTrue((DiceBoard.cells[26] & 0x10) != 0);
        assertEquals(0, DiceBoard.cells[0] & 0x10);
    }

    @Test
    public void reshufflePushesANewTopRow() {
        int[] top = { 1, 2, 3, 1, 2, 3 };
        for (int i = 0; i < 6; i++) {
            DiceBoard.cells[i] = top[i];
        }
        DiceBoard.reshuffle(0);
        for (int i = 0; i < 6; i++) {
            assertEquals(top[i], DiceBoard.cells[6 + i] & 0x0f);
        }
        for (int i = 0; i < 5; i++) {
            assertTrue((DiceBoard.cells[i] & 0x0f) >= 1 && (DiceBoard.cells[i] & 0x0f) <= 3);
        }
        assertEquals(-1, DiceBoard.cells[5]);
    }
}
