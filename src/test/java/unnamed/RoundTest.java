/*
 * Plays two rounds against bob's scripted channel: dice bob clears push amy's board until she
 * loses, then after a restart bob reports his own loss; both results must reach the win counters
 * and the win and loss columns of amy's row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RoundTest {

    /**
     * Counts occupied cells among the first 60 of DiceBoard.cells, so a changed count shows a shot
     * has landed.
     */
    static int dice() {
        int n = 0;
        for (int i = 0; i < 60; i++) {
            n += DiceBoard.cells[i] > 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void playRoundsAgainstTheOtherBoard() throws Exception {
        Phone.startGame("amy");
        Phone.startRound();
        int before = dice();
        Phone.action(Canvas.LEFT);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        Phone.until("the shot lands", new Phone.Condition() {
            public boolean holds() {
                return dice() != before;
            }
        });

        // cleared dice from the other board push rows until one reaches the last row
        for (int i = 0; i < 10 && GameScreen.screenMode == 1; i++) {
            Phone.channel("bob", "99992002?n=12&l=4");
            Thread.sleep(2500);
        }
        // amy's loss reaches bob as 2006 with p=1, her seat; winCounts[1] then holds the
        // opponent's win.
        Phone.poll("bob", "2006?p=1");
        assertEquals(3, GameScreen.screenMode);
        assertEquals(1, GameScreen.winCounts[1]);

        // bob's 2004 asks for a new round; amy's 确认 answers 2005 with r=1, which HallServer relays
        // to bob and which sets the table's round flag.
        Phone.channel("bob", "10412004?");
        Phone.press("确认");
        Phone.poll("bob", "2005?r=1");
        Phone.until("play", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.screenMode == 1;
            }
        });
        // bob reports his own loss; loseRound relays 2006?p=2 to amy and sends both players' rows
        // to the room as 9024.
        Phone.channel("bob", "99992006?p=2");
        Phone.until("the round is won", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.winCounts[0] == 1 && GameScreen.screenMode == 3;
            }
        });
        // the stand-in counted both results: one win and one loss
        Phone.until("the record", new Phone.Condition() {
            public boolean holds() {
                // Values 3 and 4 of a row are wins and losses, in HallServer's row() order.
                String[] me = (String[]) GameClient.playerTable.get("amy");
                return me[3].equals("1") && me[4].equals("1");
            }
        });
    }
}
