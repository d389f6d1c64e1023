/*
 * Drives DiceBoard's static state directly: each test starts from an empty 60-cell board, writes
 * dice into cells, runs one step of a turn and checks the board or the count returned. The tests
 * read the low four bits of a cell as its colour and -1 as a cell no die can take. shoot() is the
 * shared way to launch a die and run it until it stops.
 */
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
        // Cells 11, 23, 35, 47 and 59 become -1, closing every second row, so the top row is a
        // full one (0 to 5) and the next row holds 6 to 10.
        for (int i = 0; i < 60; i++) {
            DiceBoard.cells[i] = i % 12 == 11 ? -1 : 0;
        }
    }

    /** Shoots the die straight up from the launcher until it sticks. */
    static void shoot(int face) {
        DiceBoard.startTurn();
        DiceBoard.lastDie = face;
        DiceBoard.stepIndex = 21;
        // The 200-step cap keeps a die that never stops from hanging the test; moveBy returning 0
        // ends the flight.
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
        // With a top row of 1,2,1,2,1,2 a shot 1 joins at most two of a colour, so 0 are removed;
        // with six 1s on top the same shot removes the six plus itself, 7.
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
        // Cell 0 sits in the top row and stays; cell 26 touches no held die, so clearMarked counts
        // 1 and sets bit 0x10 on it alone.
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
        // reshuffle(0) moves the old top row down by six, to 6 to 11, fills 0 to 4 with colours 1
        // to 3 and leaves 5 at -1, so the new top row is a short one.
        DiceBoard.reshuffle(0);
        for (int i = 0; i < 6; i++) {
            assertEquals(top[i], DiceBoard.cells[6 + i] & 0x0f);
        }
        for (int i = 0; i < 5; i++) {
            assertTrue((DiceBoard.cells[i] & 0x0f) >= 1 && (DiceBoard.cells[i] & 0x0f) <= 3);
        }
        assertEquals(-1, DiceBoard.cells[5]);
    }

    @Test
    public void aDieOnTwoHeldDiceIsKeptOnce() {
        // held from the top through 5, 10 and 16 to 15 and 14; 8 rests on 14 and 15 alone
        int[] dice = { 5, 10, 16, 15, 14, 8 };
        // Colours alternate 1 and 2, so no three equal dice touch and a shot 3 removes nothing;
        // clearMarked returning 0 means die 8 still counts as held.
        for (int i = 0; i < dice.length; i++) {
            DiceBoard.cells[dice[i]] = 1 + i % 2;
        }
        shoot(3);
        assertEquals(0, DiceBoard.clearMarked());
    }

    @Test
    public void clearingADieUnlinksItsOwnNeighbours() {
        DiceBoard.cells[2] = 1;
        // the new short top row holds the die, now at 8, through 1 and 2
        DiceBoard.reshuffle(0);
        // With 1 and 2 cleared, the die now at 8 has nothing holding it to the top row and is the
        // one that falls.
        DiceBoard.clearCell(1);
        DiceBoard.clearCell(2);
        assertEquals(1, DiceBoard.clearMarked());
        // A die at 57 with its mark bit set and no neighbours must clear to exactly 0, mark
        // included.
        DiceBoard.cells[57] = 1 | 0x10;
        DiceBoard.clearCell(57);
        assertEquals(0, DiceBoard.cells[57]);
    }

    /**
     * The timeout turns a startTurn that never settles on a next die into a failure instead of a
     * hang; with only a 7 on the board, nextDie must come out as 1.
     */
    @Test(timeout = 5000)
    public void aLoneSevenStillGivesANextDie() {
        DiceBoard.cells[0] = 7;
        DiceBoard.startTurn();
        assertEquals(1, DiceBoard.nextDie);
    }

    @Test
    public void theBlockedEndOfAShortTopRowTakesNoDie() {
        for (int i = 0; i < 60; i++) {
            DiceBoard.cells[i] = i % 12 == 5 ? -1 : 0;
        }
        DiceBoard.startTurn();
        DiceBoard.lastDie = 1;
        // Blocked cells now sit at 5, 17, 29, 41 and 53, so the top row is a short one; launched
        // from step 24, the die must stop in cell 4 and leave 5 at -1.
        DiceBoard.stepIndex = 24;
        for (int i = 0; i < 200 && DiceBoard.moveBy(3) != 0; i++) {
        }
        assertEquals(-1, DiceBoard.cells[5]);
        assertEquals(1, DiceBoard.cells[4] & 0x0f);
    }
}
