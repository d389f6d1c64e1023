/*
 * Runs one seat's side of a two-seat dice match on a canvas. Key presses move an aim index and
 * fire. A background thread (run) steps the board through aiming, die flight, group removal,
 * clearing and the next turn, and paint draws the board, marker rows, win tallies and an overlay
 * chosen by screenMode. Most state is static and shared between the event thread, the game thread,
 * the key-repeat TickThread and the CommandTask timers that scheduleCommand starts. Dice counts go
 * to the other seat as 2002 messages, and handleResponse applies incoming 2002, 2006, 2010 and
 * 2011 messages. bind must run first, because paint, the key handlers and the network handlers all
 * read gameData and mainApp; startRound then prepares a round and startLoop starts the single game
 * thread.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import main.Main;

public class GameScreen extends BaseCanvas implements Runnable, SelectionListener, DataListener {
    /**
     * Session object set by bind. Seat records come from its tables and playerTable. Its gameState
     * 6 gives a view in which the game actions, the start menu item and the thread's play loop are
     * all off.
     */
    private static GameClient gameData;
    public static boolean paused = false;
    public static boolean initialized = false;
    /**
     * False asks the next paint for a full frame: background, both avatars, the counters and a
     * board redraw. Paint sets it back to true only once gameState has left 0.
     */
    public static boolean painted = false;
    /**
     * Set whenever counters or tallies change. Paint redraws the marker rows and two-digit
     * tallies, then clears it. It is not cleared during a blink, so the real counts are redrawn
     * right after the blink ends.
     */
    public static boolean scoreDirty = false;
    /**
     * Number of paints left in the flashing of the left marker rows. It is set to 5 when lineCount
     * reaches 12; 0 or less means no blink.
     */
    public static int blinkLeft = -1;
    /**
     * Same as blinkLeft for the right marker rows. It is set to 5 when a 2002 message brings
     * garbageCount to 12.
     */
    public static int blinkRight = -1;
    /**
     * Receives the action of each pressed key and has it cleared on release; onKeyRepeat handles
     * the repeated action. bind sets its timing and starts it.
     */
    private final TickThread keyRepeater = new TickThread(this);
    /**
     * Per seat, true for the winner of the last finished round. Paint uses it for the result text
     * and for the winner mark on the score sheet.
     */
    public static final boolean[] winFlags = { false, false };
    /**
     * Round wins per seat for the whole match. resetGame leaves them alone, and a 2010 message
     * overwrites both.
     */
    public static final int[] winCounts = { 0, 0 };
    public static final int[] limitsD = { 0, 0 };
    /**
     * Maps each gameMenu list index to an action code: 0 start, 1 user list, 2 chat, 3 leave.
     * onEnter fills it to match the items it inserts.
     */
    public static final byte[] menuActions = new byte[10];
    public static final int[] capsC = { 0, 0 };
    /**
     * Per seat, the number of scoring events in this round (a shot that removed dice, or a 2002
     * from the other seat). scores holds the matching dice totals.
     */
    public static final int[] comboCounts = { 0, 0 };
    public static final int[] scores = { 0, 0 };
    /**
     * Point that drawAim adds the aimOffsets pairs to, with 8 taken off each axis.
     */
    public static int originX = 39;
    public static int originY = 108;
    /**
     * Turn phase that run steps through: 0 fresh board, 1 aiming, 2 die moving, 3 group removal, 4
     * clearing, 5 shot count and level, 6 next turn. The gray-out uses -1, and -2 follows it.
     */
    private int gameState;
    /**
     * Aim index from 0 to 42, reset to 21. It indexes both aimOffsets tables and DiceBoard's
     * per-cursor coordinate arrays, which is why every key path clamps it to that range.
     */
    private static int cursorX;
    /**
     * Shots since the last periodic reshuffle. State 5 compares it with the level threshold, and
     * drawBoard starts shaking the board as it gets close.
     */
    private static int shotCount;
    /**
     * Holds two bits per level, read as pattern >> level * 2 & 3. They give the threshold used for
     * periodic reshuffles and for the board shake.
     */
    private static int pattern;
    /**
     * Number of level rises in this round. It picks the restart level once level passes 9.
     */
    private static int totalLines;
    /**
     * Current level from 0 to 9. It is passed to DiceBoard.reshuffle and selects which pattern
     * bits apply.
     */
    private static int level;
    /**
     * Dice removed or cleared since the last level rise. Each 47 of them raise the level once.
     */
    private static int pendingLines;
    /**
     * Shake frame counter. drawBoard advances it only while the board shakes, and it wraps to 0
     * after 240.
     */
    private static int animFrame;
    private static int reserved;
    private static int tickCount;
    /**
     * True while the round is live; resetBoard sets it. A die found in row 9 (cells 54 to 59) or a
     * stopLoop call clears it, which ends run's inner loop and starts the gray-out.
     */
    private static boolean running;
    /**
     * Set by drawBoard when any die is drawn in rows 6 to 9 outside the gray-out.
     */
    private static boolean danger;
    private static DiceBoard board;
    /**
     * Zero-based seat index of this view. resetGame sets opponentIndex to the other of 0 and 1.
     */
    public static int myIndex;
    public static int opponentIndex;
    /**
     * Dice removed in state 3, held until state 4 adds the cleared dice to form pendingScore.
     */
    public static int pendingDrop = 0;
    /**
     * Dice total of the last shot. State 4 sets it, and the next loop turn adds it to this seat's
     * score and sends it to the other seat.
     */
    public static int pendingScore = 0;
    /**
     * Left marker count, kept from 0 to 11 by wrapping. Each shot's pendingScore adds to it;
     * reaching 12 takes 12 off and starts a blink.
     */
    public static int lineCount = 0;
    /**
     * Right marker count, fed by the other seat's 2002 messages. Reaching 12 takes 12 off and
     * reshuffles this board.
     */
    public static int garbageCount = 0;
    /**
     * Loop turns since the last timed reshuffle. At tickLimit the board is reshuffled and row 9 is
     * checked.
     */
    public static int tickTimer = 0;
    public static int tickLimit = 80;
    /**
     * Last l value from a 2002 message, reset to 3 by resetGame.
     */
    public static int opponentRow = 3;
    /**
     * 43 x/y offset pairs, one for each cursorX value from 0 to 42. drawAim adds a pair to originX
     * and originY, less 8, to end a side line. aimOffsetsB is used the same way for the other side
     * line.
     */
    private static final byte[][] aimOffsetsA = { new byte[] { -6, 5 }, new byte[] { -6, 4 }, new byte[] { -6, 3 }, new byte[] { -5, 2 }, new byte[] { -4, 2 }, new byte[] { -4, 0 }, new byte[] { -3, 0 }, new byte[] { -3, -2 }, new byte[] { -2, -2 }, new byte[] { -1, -2 }, new byte[] { -1, -3 }, new byte[] { 0, -4 }, new byte[] { 1, -4 }, new byte[] { 2, -5 }, new byte[] { 3, -6 }, new byte[] { 4, -6 }, new byte[] { 5, -7 }, new byte[] { 6, -7 }, new byte[] { 7, -7 }, new byte[] { 8, -6 }, new byte[] { 9, -6 }, new byte[] { 10, -7 }, new byte[] { 11, -6 }, new byte[] { 12, -6 }, new byte[] { 13, -6 }, new byte[] { 14, -5 }, new byte[] { 14, -5 }, new byte[] { 15, -4 }, new byte[] { 16, -4 }, new byte[] { 17, -3 }, new byte[] { 18, -2 }, new byte[] { 19, -2 }, new byte[] { 19, -1 }, new byte[] { 19, 0 }, new byte[] { 20, 1 }, new byte[] { 21, 2 }, new byte[] { 21, 3 }, new byte[] { 22, 3 }, new byte[] { 22, 5 }, new byte[] { 23, 6 }, new byte[] { 23, 7 }, new byte[] { 22, 8 }, new byte[] { 22, 9 } };
    private static final byte[][] aimOffsetsB = { new byte[] { -6, 9 }, new byte[] { -6, 8 }, new byte[] { -7, 7 }, new byte[] { -7, 6 }, new byte[] { -6, 5 }, new byte[] { -6, 3 }, new byte[] { -5, 3 }, new byte[] { -5, 2 }, new byte[] { -4, 1 }, new byte[] { -3, 0 }, new byte[] { -3, -1 }, new byte[] { -3, -2 }, new byte[] { -2, -2 }, new byte[] { -1, -3 }, new byte[] { 0, -4 }, new byte[] { 1, -4 }, new byte[] { 2, -5 }, new byte[] { 2, -5 }, new byte[] { 3, -6 }, new byte[] { 4, -6 }, new byte[] { 5, -6 }, new byte[] { 6, -7 }, new byte[] { 7, -6 }, new byte[] { 8, -6 }, new byte[] { 9, -7 }, new byte[] { 10, -7 }, new byte[] { 11, -7 }, new byte[] { 12, -6 }, new byte[] { 13, -6 }, new byte[] { 14, -5 }, new byte[] { 15, -4 }, new byte[] { 16, -4 }, new byte[] { 17, -3 }, new byte[] { 17, -2 }, new byte[] { 18, -2 }, new byte[] { 19, -1 }, new byte[] { 19, 0 }, new byte[] { 20, 0 }, new byte[] { 20, 2 }, new byte[] { 21, 2 }, new byte[] { 22, 3 }, new byte[] { 22, 4 }, new byte[] { 22, 5 } };
    /**
     * Left x of each of the 6 board columns; rowY holds the top y of each of the 10 rows. onEnter
     * fills both from cellSize.
     */
    public static final int[] columnX = new int[6];
    public static final int[] rowY = new int[10];
    /**
     * Cell pitch in pixels, set to 11 by resetBoard. onEnter and drawSidebar read it.
     */
    private static int cellSize;
    public static Main mainApp;
    public static Command backCommand;
    private static boolean stopped = false;
    /**
     * resetGame holds stateLock, onResult holds timerLock and keyPressed holds keyLock. Each lock
     * only serializes calls to its own method.
     */
    public static final Object stateLock = new Object();
    public static final Object timerLock = new Object();
    public static final Object keyLock = new Object();
    public static int spawnMode = 3;
    public static long startTime = 0L;
    /**
     * Overlay and play mode: -1 while init data is requested, -2 waiting for the other seat, 0
     * score sheet, 1 playing, 3 round result. setScreenMode may set any number a message carries.
     */
    public static int screenMode = -1;
    /**
     * True from startLoop until stopLoop. It keeps a second game thread from starting, and through
     * isStopped it turns paint and handleResponse into no-ops.
     */
    public static boolean threadActive = false;
    public static int effectIndex = -1;

    public final void setScreenId(int mode) {
    }

    /**
     * Parses s as the new mode only from modes -1, -2, 3 and 0, so a message cannot switch away
     * from play (1). A non-numeric s makes Integer.parseInt throw NumberFormatException.
     */
    public final void setScreenMode(String s) {
        if (screenMode == -1 || screenMode == -2 || screenMode == 3 || screenMode == 0) {
            screenMode = Integer.parseInt(s);
            painted = false;
            repaint();
        }
    }

    /**
     * Moves to the score sheet (0) from either waiting screen or the result screen, and asks for a
     * full repaint.
     */
    public final void showScoreSheet() {
        if (screenMode == -1 || screenMode == -2 || screenMode == 3) {
            screenMode = 0;
            painted = false;
            repaint();
        }
    }

    /**
     * Draws in layers: full-frame items when painted is false, then the marker rows and tallies,
     * then the board if effectIndex asks for it, then the aim lines, the mode overlay, the message
     * icon and the message bar. Nothing is drawn while the game view is hidden or isStopped is
     * true.
     */
    public final void paint(Graphics g) {
        if (!mainApp.isGameShowing()) {
            return;
        }
        if (isStopped()) {
            return;
        }
        try {
            // Seats are looked up as index + 1, since the table's seats are 1-based here. The
            // avatar frame is field 11 of the player record plus 1, and frame 1 is used when the
            // player is not in playerTable.
            if (!painted) {
                ImageCache.drawSprite(g, 900, -1, 0, 0, 20);
                String[] gameRecord = gameData.tables.getSeat(Integer.parseInt(gameData.tableId), myIndex + 1);
                String[] menuRecord = gameData.tables.getSeat(Integer.parseInt(gameData.tableId), opponentIndex + 1);
                if (gameRecord != null) {
                    String[] avatarRecord;
                    if ((avatarRecord = (String[]) gameData.playerTable.get(gameRecord[0])) != null) {
                        ImageCache.drawSprite(g, 11, Integer.parseInt(avatarRecord[11]) + 1, 82, 4, 20);
                    } else {
                        ImageCache.drawSprite(g, 11, 1, 82, 4, 20);
                    }
                }
                if (menuRecord != null) {
                    String[] avatarRecord;
                    if ((avatarRecord = (String[]) gameData.playerTable.get(menuRecord[0])) != null) {
                        ImageCache.drawSprite(g, 11, Integer.parseInt(avatarRecord[11]) + 1, 82, 41, 20);
                    } else {
                        ImageCache.drawSprite(g, 11, 1, 82, 41, 20);
                    }
                }
                // The first full frame of a fresh board moves the round from state 0 to aiming
                // (1), and only then can FIRE act.
                if (gameState == 0) {
                    gameState = 1;
                }
            }
            String scoreStr;
            String rightScoreStr;
            // While a blink runs it takes over the marker redraw. Each paint takes one off the
            // count, clears the 46 x 14 marker area, and draws all 12 markers only on even counts.
            // Starting from 5, the markers show at 4, 2 and 0 and are blank at 3 and 1.
            if (blinkLeft > 0 || blinkRight > 0) {
                if (blinkLeft > 0) {
                    blinkLeft--;
                    g.setClip(79, 22, 46, 14);
                    ImageCache.drawSprite(g, 900, -1, 0, 0, 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                    if (blinkLeft % 2 == 0) {
                        for (int i = 0; i < 6; i++) {
                            ImageCache.drawSprite(g, 903, -1, 80 + i * 8, 23, 20);
                        }
                        for (int i = 6; i < 12; i++) {
                            ImageCache.drawSprite(g, 903, -1, 80 + (i - 6) * 8, 31, 20);
                        }
                    }
                }
                if (blinkRight > 0) {
                    blinkRight--;
                    g.setClip(79, 59, 46, 14);
                    ImageCache.drawSprite(g, 900, -1, 0, 0, 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                    if (blinkRight % 2 == 0) {
                        for (int i = 0; i < 6; i++) {
                            ImageCache.drawSprite(g, 903, -1, 80 + i * 8, 60, 20);
                        }
                        for (int i = 6; i < 12; i++) {
                            ImageCache.drawSprite(g, 903, -1, 80 + (i - 6) * 8, 68, 20);
                        }
                    }
                }
            } else if (scoreDirty || !painted) {
                // Clears both marker areas and the tally strip. It then draws lineCount markers on
                // the left and garbageCount on the right, six per row at 8 px spacing; lineCount 8
                // gives six markers in the first row and two in the second.
                g.setClip(79, 22, 46, 14);
                ImageCache.drawSprite(g, 900, -1, 0, 0, 20);
                g.setClip(79, 59, 46, 14);
                ImageCache.drawSprite(g, 900, -1, 0, 0, 20);
                g.setClip(84, 84, 40, 10);
                ImageCache.drawSprite(g, 900, -1, 0, 0, 20);
                g.setClip(0, 0, getWidth(), getHeight());
                for (int i = 0; i < lineCount && i < 6; i++) {
                    ImageCache.drawSprite(g, 903, -1, 80 + i * 8, 23, 20);
                }
                for (int i = 6; i < lineCount; i++) {
                    ImageCache.drawSprite(g, 903, -1, 80 + (i - 6) * 8, 31, 20);
                }
                for (int i = 0; i < garbageCount && i < 6; i++) {
                    ImageCache.drawSprite(g, 903, -1, 80 + i * 8, 60, 20);
                }
                for (int i = 6; i < garbageCount; i++) {
                    ImageCache.drawSprite(g, 903, -1, 80 + (i - 6) * 8, 68, 20);
                }
                // Each tally is padded to two digits. Every digit is sprite 819 at frame digit +
                // 1, right-aligned to end at x 98 (left tally) or x 119 (right tally): "07" puts
                // the 0 at x 86 and the 7 at x 92.
                scoreStr = Integer.toString(winCounts[myIndex]);
                if (scoreStr.length() == 1) {
                    scoreStr = "0".concat(scoreStr);
                }
                rightScoreStr = Integer.toString(winCounts[opponentIndex]);
                if (rightScoreStr.length() == 1) {
                    rightScoreStr = "0".concat(rightScoreStr);
                }
                if (scoreStr != null && !scoreStr.equals("")) for (int i = 0; i < scoreStr.length(); ++i) {
                    ImageCache.drawSprite(g, 819, scoreStr.charAt(i) - '0' + 1, 98 - (scoreStr.length() - i) * 6, 85, 20);
                }
                if (rightScoreStr != null && !rightScoreStr.equals("")) for (int i = 0; i < rightScoreStr.length(); ++i) {
                    ImageCache.drawSprite(g, 819, rightScoreStr.charAt(i) - '0' + 1, 119 - (rightScoreStr.length() - i) * 6, 85, 20);
                }
                scoreDirty = false;
            }
            if (!painted) {
                effectIndex = 0;
            }
            // effectIndex 0 or more asks for one board redraw from that gray row. Setting it back
            // to -1 leaves the board alone on later paints. The marker of the opponent's lowest
            // filled row moves 11 px down per row.
            if (effectIndex >= 0) {
                drawBoard(g, effectIndex);
                ImageCache.drawSprite(g, 902, -1, 66, 3 + opponentRow * 11, 20);
                effectIndex = -1;
            }
            // The aim lines are drawn on every paint, over whatever the board redraw left.
            drawAim(g);
            // Mode overlay: 3 shows the round result, -2 and -1 show a waiting label, 0 shows the
            // score sheet, and 1 (play) adds nothing.
            switch (screenMode) {
                case 3: {
                    drawRoundFrame(g, Main.imageWidth, Main.imageHeight);
                    String[] myRecord = gameData.tables.getSeat(Integer.parseInt(gameData.tableId), myIndex + 1);
                    String[] opponentRecord = gameData.tables.getSeat(Integer.parseInt(gameData.tableId), opponentIndex + 1);
                    // In the gameState 6 view, the text names the winning seat using field 0 of
                    // its seat record. Otherwise it is one of two fixed messages for this seat.
                    if (winFlags[myIndex]) {
                        if (gameData.gameState == 6) {
                            g.drawString(new StringBuffer().append(myRecord[0]).append(" \u8d62\u4e86\uff01").toString(), Main.imageWidth / 2, (Main.imageHeight - 55) / 2 + 16, 17);
                        } else {
                            g.drawString("\u606d\u559c\uff01\u4f60\u8d62\u4e86\uff01", Main.imageWidth / 2, (Main.imageHeight - 55) / 2 + 16, 17);
                        }
                    } else {
                        if (gameData.gameState == 6) {
                            g.drawString(new StringBuffer().append(opponentRecord[0]).append(" \u8d62\u4e86\uff01").toString(), Main.imageWidth / 2, (Main.imageHeight - 55) / 2 + 16, 17);
                        } else {
                            g.drawString("\u62b1\u6b49\uff01\u4f60\u8f93\u4e86\uff01", Main.imageWidth / 2, (Main.imageHeight - 55) / 2 + 16, 17);
                        }
                    }
                    break;
                }
                case -2: {
                    drawLabel(g, "..\u7b49\u5f85\u5bf9\u65b9\u5f00\u59cb..", Main.imageWidth / 2, Main.imageHeight / 2);
                    break;
                }
                case -1: {
                    drawLabel(g, "..\u8bf7\u7a0d\u5019..", Main.imageWidth / 2, Main.imageHeight / 2);
                    break;
                }
                case 1: {
                    break;
                }
                case 0: {
                    drawRoundFrame(g, Main.imageWidth, Main.imageHeight);
                    if (winCounts[myIndex] + winCounts[opponentIndex] != 0) {
                        // marks the winner of the last round
                        if (winFlags[myIndex]) {
                            fillBlackRect(Main.imageWidth / 4 + 6, 13, 6, 6, g);
                        } else {
                            fillBlackRect(Main.imageWidth * 3 / 4 - 12, 13, 6, 6, g);
                        }
                    }
                    // Player records come from playerTable, keyed by field 0 of the seat record.
                    // Without tables, both columns show the fixed fallback name and zeros.
                    String[] myInfo = null;
                    String[] opponentInfo = null;
                    if (gameData.tables != null) {
                        String[] myRecord = gameData.tables.getSeat(Integer.parseInt(gameData.tableId), myIndex + 1);
                        String[] opponentRecord = gameData.tables.getSeat(Integer.parseInt(gameData.tableId), opponentIndex + 1);
                        myInfo = (String[]) gameData.playerTable.get(myRecord[0]);
                        opponentInfo = (String[]) gameData.playerTable.get(opponentRecord[0]);
                    }
                    g.setColor(0, 0, 0);
                    // When field 7 equals "5", that player's column is drawn in gray. Fields 0, 6
                    // and 2 fill the first three lines.
                    if (myInfo != null && myInfo[7].equals("5")) {
                        g.setColor(128, 128, 128);
                    }
                    g.drawString(myInfo == null ? "\u672a\u77e5" : myInfo[0], 36, 23, 17);
                    g.drawString(new StringBuffer().append(myInfo == null ? "0" : myInfo[6]).append("\u7ea7").toString(), 36, 34, 17);
                    g.drawString(new StringBuffer().append(myInfo == null ? "0" : myInfo[2]).append("\u5206").toString(), 36, 45, 17);
                    g.drawString(new StringBuffer().append("\u80dc:").append(winCounts[myIndex]).toString(), 36, 56, 17);
                    g.drawString(new StringBuffer().append("\u6d88\u6b21:").append(comboCounts[myIndex]).toString(), 36, 67, 17);
                    g.drawString(new StringBuffer().append("\u6d88:").append(scores[myIndex]).toString(), 36, 78, 17);
                    g.setColor(0, 0, 0);
                    if (opponentInfo != null && opponentInfo[7].equals("5")) {
                        g.setColor(128, 128, 128);
                    }
                    g.drawString(opponentInfo == null ? "\u672a\u77e5" : opponentInfo[0], 82, 23, 17);
                    g.drawString(new StringBuffer().append(opponentInfo == null ? "0" : opponentInfo[6]).append("\u7ea7").toString(), 82, 34, 17);
                    g.drawString(new StringBuffer().append(opponentInfo == null ? "0" : opponentInfo[2]).append("\u5206").toString(), 82, 45, 17);
                    g.drawString(new StringBuffer().append("\u80dc:").append(winCounts[opponentIndex]).toString(), 82, 56, 17);
                    g.drawString(new StringBuffer().append("\u6d88\u6b21:").append(comboCounts[opponentIndex]).toString(), 82, 67, 17);
                    g.drawString(new StringBuffer().append("\u6d88:").append(scores[opponentIndex]).toString(), 82, 78, 17);
                    break;
                }
            }
            // A message icon appears at the lower left while unread messages are waiting.
            if (gameData.unreadMessages.size() > 0) {
                ImageCache.drawSprite(g, 210, -1, 3, Main.imageHeight - 3, 36);
            }
            mainApp.paintMessageBar(this, g);
            // A round reset while this frame was drawn leaves state 0 and painted false, so the
            // next frame is full and moves the round to aiming.
            if (!painted && gameState != 0) {
                painted = true;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * fillRect gets width - 1 and height - 1, so a 6 x 6 request fills 5 x 5 pixels.
     */
    private final void fillBlackRect(int x, int y, int width, int height, Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x, y, width - 1, height - 1);
    }

    /**
     * The # key and the * or -7 key work in every mode. The game actions act only during play
     * (screenMode 1) outside the gameState 6 view; in every other case the method returns before
     * the repaint and before arming the key repeat.
     */
    protected final void keyPressed(int keyCode) {
        synchronized (keyLock) {
            if (keyCode == KEY_POUND) {
                mainApp.processNextMessage();
            }
            if (keyCode == KEY_STAR || keyCode == -7) {
                mainApp.showGameMenu();
            }
            if (gameData.gameState == 6 || screenMode != 1) {
                return;
            }
            switch (getGameAction(keyCode)) {
                case FIRE: {
                    // Fires only from aiming (1) on a live board. State 2 hands the flight to the
                    // run loop, which starts from the current cursorX passed as
                    // DiceBoard.stepIndex. The shot counts toward the reshuffle threshold.
                    if (!running || gameState != 1) break;
                    System.gc();
                    synchronized (this) {
                        gameState = 2;
                    }
                    DiceBoard.stepIndex = cursorX;
                    ++shotCount;
                    break;
                }
                case UP: {
                    if (!running) break;
                    synchronized (this) {
                        // UP recenters the aim at index 21.
                        cursorX = 21;
                    }
                    break;
                }
                case LEFT: {
                    // A single press moves one step and stops at 0 or 42, the last index of the
                    // aimOffsets tables.
                    if (cursorX <= 0) break;
                    --cursorX;
                    break;
                }
                case RIGHT: {
                    if (cursorX >= 42) break;
                    ++cursorX;
                }
            }
        }
        repaint();
        serviceRepaints();
        // Arms the repeat with this key's action; keyReleased clears it.
        keyRepeater.setPending(getGameAction(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        keyRepeater.clearPending(getGameAction(keyCode));
    }

    protected final void hideNotify() {
    }

    protected final void showNotify() {
    }

    public GameScreen() {
        backCommand = new Command("\u8fd4\u56de", Command.SCREEN, 1);
    }

    /**
     * Rebuilds gameMenu for the current view and refreshes the grid. Deleting index 0 size times
     * empties the list whatever its length. The gameState 6 view has no start item, so its three
     * items map to actions 1 to 3, while the normal menu maps its four items to 0 to 3.
     */
    public final void onEnter() {
        int size = mainApp.gameMenu.size();
        for (int i = 0; i < size; i++) {
            mainApp.gameMenu.delete(0);
        }
        if (gameData.gameState == 6) {
            mainApp.gameMenu.insert(0, "\u7528\u6237\u5217\u8868", null);
            mainApp.gameMenu.insert(1, "\u804a\u5929", null);
            mainApp.gameMenu.insert(2, "\u79bb\u5f00\u6e38\u620f", null);
            menuActions[0] = 1;
            menuActions[1] = 2;
            menuActions[2] = 3;
        } else {
            mainApp.gameMenu.insert(0, "\u5f00\u59cb", null);
            mainApp.gameMenu.insert(1, "\u7528\u6237\u5217\u8868", null);
            mainApp.gameMenu.insert(2, "\u804a\u5929", null);
            mainApp.gameMenu.insert(3, "\u79bb\u5f00\u6e38\u620f", null);
            menuActions[0] = 0;
            menuActions[1] = 1;
            menuActions[2] = 2;
            menuActions[3] = 3;
        }
        mainApp.gameMenu.removeCommand(backCommand);
        mainApp.gameMenu.addCommand(backCommand);
        // Grid positions depend on cellSize, which resetBoard sets. With 11, columns start at x 6,
        // 17, ... 61 and rows at y 3, 14, ... 102.
        for (int i = 0; i < 6; i++) {
            columnX[i] = i * cellSize + 6;
        }
        for (int i = 0; i <= 9; i++) {
            rowY[i] = i * cellSize + 3;
        }
    }

    public final void sendRequest(String s, boolean b) {
    }

    /**
     * Acts on gameMenu selections through menuActions, and on the back command. The page name
     * check keeps list selections from other pages out.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND && Main.currentPage.equals("gamemenu")) {
            int selectedIndex = mainApp.gameMenu.getSelectedIndex();
            // Leave (3) is ignored on the waiting screens. Between rounds, while paused, or in the
            // gameState 6 view, it leaves at once: code 103 sends the leave request on a timer and
            // stopLoop ends the game thread. During a round it first asks for confirmation through
            // an alert tagged leavegame.
            if (menuActions[selectedIndex] == 3 && !isLoadingScreen()) {
                if (isMenuState() || gameData.gameState == 6) {
                    mainApp.progressCanvas.showText("..\u6b63\u5728\u9000\u51fa\u6e38\u620f..");
                    scheduleCommand(103);
                    stopLoop();
                } else {
                    mainApp.showAlertWithTimer("\u786e\u8ba4", "\u6e38\u620f\u5c1a\u672a\u7ed3\u675f\n\u5c06\u4f1a\u88ab\u53cc\u500d\u6263\u5206\n\u662f\u5426\u5f3a\u884c\u9000\u51fa\u6e38\u620f", "\u662f", "\u5426", "leavegame", false, 10);
                }
            }
            // From screen 0 or 3 when not paused, code 105 asks the other to start (101) and
            // switches to the waiting screen.
            if (menuActions[selectedIndex] == 0) {
                if (isBetweenRounds()) {
                    scheduleCommand(105);
                }
                mainApp.showGameScreen();
            }
            // Action 1 opens the table user list and action 2 the chat recipients; Main.isWhisper
            // is set to false or true to match.
            if (menuActions[selectedIndex] == 1) {
                Main.isWhisper = false;
                mainApp.showTableUserList();
            }
            if (menuActions[selectedIndex] == 2) {
                Main.isWhisper = true;
                mainApp.showSendToUsers();
                mainApp.showSendToList();
            }
        }
        // Back returns to the game view and forces a full frame, since the menu covered the
        // screen.
        if (command == backCommand) {
            invalidate();
            mainApp.showGameScreen();
        }
    }

    /**
     * Must run before the screen is shown or any key arrives, because most methods read gameData
     * and mainApp. It also sets TickThread's static timing to 20 ms ticks and 6 repeat ticks, then
     * starts the repeater.
     */
    public final void bind(GameClient gameData, Main mainApp) {
        GameScreen.gameData = gameData;
        GameScreen.mainApp = mainApp;
        painted = false;
        TickThread.TICK_TIME = 20L;
        TickThread.REPEAT_TICKS = 6;
        keyRepeater.start();
    }

    /**
     * Held LEFT and RIGHT move two steps per repeat and clamp to the range 0 to 42: from 41, a
     * RIGHT repeat gives 43, which is clamped to 42. Unlike keyPressed, it does not check
     * screenMode.
     */
    public final void onKeyRepeat(int action) {
        if (gameData.gameState == 6) {
            return;
        }
        switch (action) {
            case LEFT: {
                if (cursorX > 0) {
                    cursorX -= 2;
                }
                if (cursorX < 0) {
                    cursorX = 0;
                }
                break;
            }
            case RIGHT: {
                if (cursorX < 42) {
                    cursorX += 2;
                }
                if (cursorX <= 42) break;
                cursorX = 42;
            }
        }
        repaint();
        serviceRepaints();
    }

    /**
     * seatNumber holds the 1-based seat. When gameState is 6, the view is always from seat 0. If
     * seatNumber is null or empty, the previous indices stay.
     */
    public final void resetGame() {
        // Clears the board and the per-round counters but keeps winCounts and winFlags, so the
        // match tally carries across rounds.
        synchronized (stateLock) {
            if (gameData.seatNumber != null && !gameData.seatNumber.equals("")) {
                if (gameData.gameState == 6) {
                    myIndex = 0;
                } else {
                    myIndex = Integer.parseInt(gameData.seatNumber) - 1;
                }
                if (myIndex == 0) {
                    opponentIndex = 1;
                } else {
                    opponentIndex = 0;
                }
            }
            tickTimer = 0;
            resetBoard();
            opponentRow = 3;
            comboCounts[opponentIndex] = 0;
            comboCounts[myIndex] = 0;
            scores[opponentIndex] = 0;
            scores[myIndex] = 0;
            lineCount = 0;
            garbageCount = 0;
            painted = false;
        }
    }

    /**
     * The threadActive check keeps a second call from starting another game thread while one is
     * running.
     */
    public final void startLoop() {
        if (!threadActive) {
            threadActive = true;
            new Thread(this).start();
        }
    }

    /**
     * Clearing running ends the current round's inner loop, and clearing threadActive ends run's
     * outer loop. isStopped turns true at once, so paint and handleResponse stop doing anything.
     */
    public final void stopLoop() {
        threadActive = false;
        running = false;
    }

    /**
     * Shows the please-wait screen (-1) and asks GameClient for init data. startRound ignores
     * calls while mode -1 holds.
     */
    public final void requestGameInit() {
        screenMode = -1;
        gameData.handleCommand("gameinidata", null, null);
    }

    /**
     * Runs the code on a new Timer after 1 ms, so onResult runs off the caller's thread. Each call
     * creates its own Timer, which ends once the code has run.
     */
    public final void scheduleCommand(int command) {
        new CommandTask(this, CommandTask.MODE_CODE, "" + command, null).runOnce(1L);
    }

    /**
     * True when the client is disconnected or the game thread has been told to stop.
     */
    public final boolean isStopped() {
        return !GameClient.connected || !threadActive;
    }

    /**
     * Results are handled one at a time on timerLock. Codes: below 100 cleared dice, 101 ask to
     * start, 102 lost round and end data, 103 leave the game, 104 end data, 105 waiting screen.
     */
    public final void onResult(int mode, String s, Hashtable hashtable) {
        if (mode == CommandTask.MODE_CODE) {
            int code = Integer.parseInt(s);
            synchronized (timerLock) {
                // Counts below 100 are sent only during play, so a count whose timer fires after
                // the round left mode 1 is dropped.
                if (code < 100) {
                    if (screenMode == 1) {
                        sendCleared(code);
                    }
                } else if (code == 101) {
                    gameData.sendAskToStart();
                } else if (code == 102) {
                    gameData.sendLost();
                    gameData.handleCommand("gameenddata", null, null);
                } else if (code == 103) {
                    gameData.sendLeaveGame(true);
                } else if (code == 104) {
                    gameData.handleCommand("gameenddata", null, null);
                } else if (code == 105) {
                    askToStart();
                }
            }
        }
    }

    /**
     * The receiver's 2002 case reads n as received lines and l as the sender's lowest filled row.
     */
    public final void sendCleared(int lines) {
        // For 3 dice with the lowest filled row at 7, the line is 2002?n=3&l=7 plus a newline,
        // sent with code 9999.
        final String status = "2002?n=" + lines + "&l=" + DiceBoard.lowestFilledRow + "\n";
        gameData.sendWithCode(status, 9999);
    }

    /**
     * Game thread. While enabled, not stopped and active, it plays a round whenever screenMode is
     * 1 outside the gameState 6 view, and otherwise repaints every 500 ms. A round runs until
     * running turns false; then the board grays out, and a loss is reported if the thread is still
     * active.
     */
    public void run() {
        while (GameClient.enabled && !stopped && threadActive) {
            if (screenMode == 1 && gameData.gameState != 6) {
                int removed = 0;
                int cleared = 0;
                while (running) {
                    // Books the score from the previous turn's state 4: one combo, the dice added
                    // to this seat's score, and scheduleCommand with the count, which onResult
                    // sends as a 2002 message.
                    if (pendingScore > 0) {
                        comboCounts[myIndex]++;
                        scores[myIndex] += pendingScore;
                        scheduleCommand(pendingScore);
                        pendingScore = 0;
                    }
                    try {
                        if (screenMode == 1) {
                            // Timed pressure: each loop turn adds one, and each aiming turn sleeps
                            // 100 ms, so 80 turns spent aiming take at least 8 s. At the limit the
                            // board is reshuffled for the level, and a die in any row-9 cell (54
                            // to 59) ends the round.
                            tickTimer++;
                            if (tickTimer >= tickLimit) {
                                tickTimer = 0;
                                DiceBoard.reshuffle(level);
                                for (int i = 59; i >= 54; i--) {
                                    if (DiceBoard.cells[i] <= 0) continue;
                                    running = false;
                                }
                            }
                            Thread.yield();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // The sleep per state sets the pace: 100 ms while aiming or clearing, 200
                        // ms in state 5, and 25 ms otherwise, which includes the flight.
                        if (gameState == 1) {
                            Thread.sleep(100L);
                        } else if (gameState == 4) {
                            Thread.sleep(100L);
                        } else if (gameState == 5) {
                            Thread.sleep(200L);
                        } else {
                            Thread.sleep(25L);
                        }
                    } catch (Exception e) {
                    }
                    if (gameState == 2) {
                        // Flight: moveBy(3) runs at most twice per turn. A result of 2 or more
                        // allows the second step, 1 stops stepping until the next turn, and 0 ends
                        // the flight and moves on to group removal.
                        for (int i = 0; i < 2; i++) {
                            int destination;
                            if ((destination = DiceBoard.moveBy(3)) >= 2) continue;
                            if (destination == 0) {
                                gameState = 3;
                            }
                            break;
                        }
                    } else if (gameState == 3) {
                        // Removed dice go both to pendingDrop, for this shot's score, and to
                        // pendingLines, for the level count.
                        if ((removed = DiceBoard.removeGroup()) > 0) {
                            pendingDrop = removed;
                            pendingLines+=removed;
                            gameState = 4;
                        } else {
                            gameState = 5;
                        }
                    } else if (gameState == 4) {
                        // Cleared dice join the removed ones in pendingScore, which the next loop
                        // turn books and sends. lineCount 10 plus a score of 3 gives 13, so it
                        // drops to 1 and the left markers blink.
                        cleared = DiceBoard.clearMarked();
                        pendingScore = pendingDrop + cleared;
                        pendingDrop = 0;
                        if ((lineCount += pendingScore) >= 12) {
                            lineCount -= 12;
                            blinkLeft = 5;
                        }
                        scoreDirty = true;
                        if (cleared > 0) {
                            pendingLines+=cleared;
                            if (cleared > 12) {
                                cleared = 12;
                            }
                        }
                        gameState = 5;
                    } else if (gameState == 5) {
                        // Every few shots the board is reshuffled. The limit is the level's two
                        // pattern bits plus 3, so bits of 2 trigger a reshuffle on the fifth shot,
                        // and shotCount restarts at 0.
                        if (shotCount >= (pattern >> level * 2 & 3) + 3) {
                            shotCount = 0;
                            DiceBoard.reshuffle(level);
                        }
                        // The level rises once per 47 removed dice, and only while shotCount is
                        // 0. Past level 9 it restarts at totalLines mod 10, so totalLines 13 gives
                        // level 3.
                        if (pendingLines >= 47 && shotCount == 0) {
                            totalLines++;
                            if (++level > 9) {
                                level = 0;
                                if ((level += totalLines - totalLines / 10 * 10) == 10) {
                                    level = 0;
                                }
                            }
                            pendingLines -= 47;
                        }
                        gameState = 6;
                    } else if (gameState == 6) {
                        // A die left in row 9 ends the round. startTurn then readies the next die
                        // and aiming resumes.
                        for (int i = 59; i >= 54; i--) {
                            if (DiceBoard.cells[i] <= 0) continue;
                            running = false;
                        }
                        DiceBoard.startTurn();
                        gameState = 1;
                    }
                    // Every state above 0 asks for a board redraw on this repaint.
                    if (gameState > 0) {
                        effectIndex = 0;
                    }
                    repaint();
                    serviceRepaints();
                }
                // Gray-out: effectIndex runs from 8 down to 0, 10 ms apart, and each step grays
                // the rows from that index on. On the last step, if the thread is still active,
                // the opponent gets the round and code 102 reports the lost round and asks for
                // end data.
                gameState = -1;
                for (int i = 8; i >= 0; i--) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {
                    }
                    effectIndex = i;
                    repaint();
                    serviceRepaints();
                    if (i != 0 || !threadActive) continue;
                    screenMode = 3;
                    winFlags[myIndex] = false;
                    winFlags[opponentIndex] = true;
                    winCounts[opponentIndex]++;
                    scoreDirty = true;
                    scheduleCommand(102);
                    repaint();
                    serviceRepaints();
                }
                // When the loss was reported, screenMode is now 3, so the outer loop switches to
                // idle repaints until startRound sets mode 1 and running again.
                gameState = -2;
                continue;
            }
            // Outside play the thread only repaints twice a second, which keeps blinks and
            // overlays advancing.
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(500L);
                continue;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Applies messages from the server or the other seat. Nothing happens once isStopped is true.
     */
    public final void handleResponse(int i, QueryString queryString) {
        if (isStopped()) {
            return;
        }
        switch (i) {
            case 2002: {
                if (screenMode != 1) break;
                // The other seat's count raises its combo and score and fills this seat's right
                // markers. l is stored for the opponent row marker.
                int lines = Integer.parseInt(queryString.getParam("n"));
                opponentRow = Integer.parseInt(queryString.getParam("l"));
                comboCounts[opponentIndex]++;
                scores[opponentIndex] += lines;
                garbageCount += lines;
                // Each 12 received dice reshuffle this board once, and a die then found in row 9
                // ends the round. garbageCount 10 plus 4 gives 14, which drops to 2 and blinks the
                // right markers. The full frame that follows redraws the opponent row marker.
                if (garbageCount >= 12) {
                    garbageCount -= 12;
                    DiceBoard.reshuffle(level);
                    for (int i2 = 59; i2 >= 54; i2--) {
                        if (DiceBoard.cells[i2] > 0) {
                            running = false;
                        }
                        blinkRight = 5;
                    }
                }
                painted = false;
                scoreDirty = true;
                repaint();
                serviceRepaints();
                break;
            }
            case 2006: {
                int winner = 0;
                // p is the 1-based seat that lost and the other index wins, so p=1 makes seat
                // index 1 the winner and p=2 makes index 0 the winner. Code 104 then asks for end
                // data on a timer.
                int loser = Integer.parseInt(queryString.getParam("p")) - 1;
                if (loser == 0) {
                    winner = 1;
                }
                winCounts[winner]++;
                scoreDirty = true;
                screenMode = 3;
                winFlags[winner] = true;
                winFlags[loser] = false;
                scheduleCommand(104);
                repaint();
                serviceRepaints();
                break;
            }
            case 2010: {
                String state = queryString.getParam("s");
                // A missing s becomes mode 0. setScreenMode applies it only from modes -1, -2, 3
                // and 0.
                if (state == null || state.equals("")) {
                    state = "0";
                }
                setScreenMode(state);
                // w1 and w2 replace both tallies, indexed by seat rather than by myIndex.
                winCounts[0] = Integer.parseInt(queryString.getParam("w1"));
                winCounts[1] = Integer.parseInt(queryString.getParam("w2"));
                scoreDirty = true;
                break;
            }
            case 2011: {
                // Stores the per-seat d and c values, with index 0 for seat 1.
                limitsD[0] = Integer.parseInt(queryString.getParam("d1"));
                limitsD[1] = Integer.parseInt(queryString.getParam("d2"));
                capsC[0] = Integer.parseInt(queryString.getParam("c1"));
                capsC[1] = Integer.parseInt(queryString.getParam("c2"));
                break;
            }
            default: {
            }
        }
    }

    public final void invalidate() {
        painted = false;
    }

    /**
     * Pausing drops the current round: the board is reset and init data is requested. While
     * paused, start does not send 105, but leave goes through without confirmation.
     */
    public final void onPause() {
        paused = true;
        resetGame();
        requestGameInit();
    }

    /**
     * Only clears paused and asks for a full frame; onPause has already reset the round.
     */
    public final void onResume() {
        painted = false;
        paused = false;
        repaint();
    }

    public final boolean isLoadingScreen() {
        return screenMode == -1 || screenMode == -2;
    }

    /**
     * Differs from isMenuState only on paused. A paused screen counts as a menu state, where leave
     * needs no confirmation, but not as between rounds, where start sends 105.
     */
    public final boolean isBetweenRounds() {
        return (screenMode == 0 || screenMode == 3) && !paused;
    }

    public final boolean isMenuState() {
        return screenMode == 0 || screenMode == 3 || paused;
    }

    /**
     * Reached through code 105. It sends 101 on a further timer and shows the waiting screen (-2)
     * until setScreenMode or startRound changes the mode.
     */
    public final void askToStart() {
        scheduleCommand(101);
        screenMode = -2;
        painted = false;
        repaint();
    }

    /**
     * Same as onPause, without setting the paused flag.
     */
    public final void onStart() {
        resetGame();
        requestGameInit();
    }

    /**
     * Ignored while init data is pending (-1), during play (1) or in mode 2. Otherwise it resets
     * the round and switches to play, which the game thread picks up on its next pass.
     */
    public final void startRound() {
        if (screenMode == -1 || screenMode == 1 || screenMode == 2) {
            return;
        }
        resetGame();
        screenMode = 1;
        painted = false;
        repaint();
        serviceRepaints();
    }

    /**
     * Ends run's outer loop at its next check, whatever the value of threadActive.
     */
    public final void cleanup() {
        stopped = true;
    }

    /**
     * Sets every per-round field to its start value, creates the DiceBoard only once, starts a new
     * game with a die ready, and asks for a board redraw. gameState 0 waits for the next full
     * paint to become aiming, and running true lets the run loop play.
     */
    public final void resetBoard() {
        gameState = 0;
        totalLines = 0;
        level = 0;
        pendingLines = 0;
        shotCount = 0;
        animFrame = 0;
        pattern = 768865;
        cursorX = 21;
        reserved = 0;
        tickCount = 0;
        danger = false;
        cellSize = 11;
        if (board == null) {
            board = new DiceBoard();
        }
        DiceBoard.newGame();
        DiceBoard.startTurn();
        effectIndex = 0;
        running = true;
    }

    /**
     * Redraws the board area and the sidebar dice, and picks a one-pixel shake from how close the
     * board is to its limit.
     */
    private final void drawBoard(Graphics g, int grayFromRow) {
        // vertical shake offset, set when the stack is close to the limit
        int bounce = 0;
        // Shake: garbageLevel counts right markers in threes and is compared with the level's
        // pattern bits t. At t + 1 the board shakes on one frame in four (low bits equal to 3),
        // and above that on every other frame; otherwise, shotCount at t + 2 or more shakes it the
        // same way. For t = 1 and garbageCount 6, garbageLevel 2 equals t + 1, so the board shakes
        // one frame in four.
        int garbageLevel = garbageCount / 3;
        int frame = animFrame & 255;
        int threshold = pattern >> level * 2 & 3;
        if (garbageLevel >= threshold + 1) {
            if (garbageLevel == threshold + 1) {
                if ((frame & 3) == 3) {
                    bounce = 1;
                }
            } else if ((frame & 1) == 1) {
                bounce = 1;
            }
            if (frame >= 240) {
                animFrame = 0;
            } else {
                animFrame+=1;
            }
        } else {
            int shots = shotCount;
            int lockFrame = animFrame & 255;
            if (shots >= threshold + 2) {
                if (shots == threshold + 2) {
                    if ((lockFrame & 3) == 3) {
                        bounce = 1;
                    }
                } else if ((lockFrame & 1) == 1) {
                    bounce = 1;
                }
                if (lockFrame >= 240) {
                    animFrame = 0;
                } else {
                    animFrame+=1;
                }
            }
        }
        // The clip limits the redraw to the 77 x 124 board area at the origin, so the score area
        // is left as it is.
        g.setClip(0, 0, 77, 124);
        ImageCache.drawSprite(g, 900, -1, 0, 0, 20);
        drawSidebar(g);
        danger = false;
        for (int i = 9; i >= 0; i--) {
            // rows ending in -1 are drawn shifted by half a cell
            int rowShift = 0;
            if (DiceBoard.cells[5 + 6 * i] == -1) {
                rowShift = 5;
            }
            for (int j = 0; j < 6; j++) {
                // Cells are row-major, six per row: row 2, column 3 is cell 15. Values of 0 or
                // less are empty.
                int cellIndex = j + i * 6;
                int cell = DiceBoard.cells[cellIndex];
                if (cell <= 0) continue;
                // Bit 16 marks a die being removed. It is drawn once, with sprite 929 in state 4
                // or otherwise frame cell & 15 five pixels lower, then cleared from the board so
                // later frames skip it.
                if ((cell & 16) == 16) {
                    if (gameState == 4) {
                        ImageCache.drawSprite(g, 929, cell & 15, columnX[j] + rowShift - 3, rowY[i] - 3, 20);
                    } else {
                        ImageCache.drawSprite(g, 909, cell & 15, columnX[j] + rowShift, rowY[i] + 5, 20);
                    }
                    DiceBoard.clearCell(cellIndex);
                    continue;
                }
                int die = cell & 15;
                // During the gray-out, rows with index grayFromRow and above use frame 8 and the
                // other rows keep their dice, with no shake; effectIndex 8 grays rows 8 and 9.
                if (gameState == -1) {
                    if (i >= grayFromRow) {
                        ImageCache.drawSprite(g, 909, 8, columnX[j] + rowShift, rowY[i], 20);
                        continue;
                    }
                    ImageCache.drawSprite(g, 909, die, columnX[j] + rowShift, rowY[i], 20);
                    continue;
                }
                // A normal die is drawn with the shake offset, and any die in rows 6 to 9 sets
                // danger.
                ImageCache.drawSprite(g, 909, die, columnX[j] + rowShift, rowY[i] + bounce, 20);
                if (i <= 5) continue;
                danger = true;
            }
        }
    }

    /**
     * The next die sits at a fixed spot, (61, 113) with cellSize 11. The current die is drawn 5 px
     * up and left of DiceBoard.posX, posY while aiming or in flight, and on a fresh board.
     */
    public final void drawSidebar(Graphics graphics) {
        ImageCache.drawSprite(graphics, 909, DiceBoard.nextDie, 66 - cellSize + 6, 121 - cellSize + 3, 20);
        if (running && gameState < 3) {
            ImageCache.drawSprite(graphics, 909, DiceBoard.lastDie, DiceBoard.posX - 5, DiceBoard.posY - 5, 20);
        } else if (gameState == 0) {
            ImageCache.drawSprite(graphics, 909, DiceBoard.lastDie, DiceBoard.posX - 5, DiceBoard.posY - 5, 20);
        }
    }

    /**
     * Draws the yellow aim: a line between DiceBoard's two points for cursorX, plus two lines from
     * the first point to ends taken from aimOffsetsA and aimOffsetsB. Each end is originX + dx -
     * 8, originY + dy - 8, so a pair (0, 0) would land at (31, 100).
     */
    public static final void drawAim(Graphics g) {
        final int startX = DiceBoard.leftXs[cursorX];
        final int startY = DiceBoard.upYs[cursorX];
        final int endX = DiceBoard.rightXs[cursorX];
        final int endY = DiceBoard.downYs[cursorX];
        g.setColor(255, 255, 0);
        g.drawLine(startX, startY, endX, endY);
        g.drawLine(startX, startY, GameScreen.originX + GameScreen.aimOffsetsA[GameScreen.cursorX][0] - 8, GameScreen.originY + GameScreen.aimOffsetsA[GameScreen.cursorX][1] - 8);
        g.drawLine(startX, startY, GameScreen.originX + GameScreen.aimOffsetsB[GameScreen.cursorX][0] - 8, GameScreen.originY + GameScreen.aimOffsetsB[GameScreen.cursorX][1] - 8);
    }
}
