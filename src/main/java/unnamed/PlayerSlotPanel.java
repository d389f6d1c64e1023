/*
 * Describes two-seat tables for a room screen. Each table's row is fetched with get by its number
 * as a string. Index 1 holds a flag, indexes 2 and 3 hold the seat 1 and seat 2 player ids, and
 * indexes 4 and 5 hold their statuses. getSeat and getPlayers read those rows. drawTable paints a
 * small grid cell, and drawTableDetail paints the enlarged view with a highlight on selectedSeat,
 * which nextSeat and previousSeat move between 1 and 2. findTable scans rows for a free seat and
 * returns the table and seat to pick. Player colours come from index 11 of the player's entry in
 * the session's playerTable.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Main;

public class PlayerSlotPanel extends BaseTable {
    /**
     * Static, so the Main passed to the most recent constructor is the one every instance draws
     * with.
     */
    public static Main main;

    public PlayerSlotPanel(Hashtable players, Main main) {
        this.players = players;
        this.main = main;
    }

    /**
     * Fixed at two, matching the two entries of nameBounds and markerBounds and the seat ids at
     * row indexes 2 and 3.
     */
    public int seatCount() {
        return 2;
    }

    /**
     * selectedSeat cycles 1, 2, 1. nameBounds is indexed by selectedSeat-1, so selectedSeat must
     * stay 1 or 2.
     */
    public void nextSeat() {
        selectedSeat++;
        if (selectedSeat > 2) {
            selectedSeat = 1;
        }
    }

    public void previousSeat() {
        selectedSeat--;
        if (selectedSeat < 1) {
            selectedSeat = 2;
        }
    }

    /**
     * Collects player ids of occupied seats, seat 1 first; a table with no row or no players gives
     * an empty Vector.
     */
    public Vector getPlayers(int tableId) {
        Vector list = new Vector();
        for (int i = 1; i <= 2; i++) {
            String[] tmpRow = getSeat(tableId, i);
            if (tmpRow != null && tmpRow[0] != null && !tmpRow[0].equals("")) {
                list.addElement(tmpRow[0]);
            }
        }
        return list;
    }

    /**
     * Returns {player id, status} for seat 1 or 2, or null for a missing row or an empty player
     * id, so callers can read null as a free seat.
     */
    public String[] getSeat(int tableId, int index) {
        String[] row = (String[]) get(tableId + "");
        if (row == null) {
            return null;
        }
        String[] elem = new String[2];
        // Index 1 reads row[2] and row[4]; index 2 reads row[3] and row[5].
        elem[0] = row[2 + index - 1];
        elem[1] = row[2 + index + 1];
        if (elem[0].equals("")) {
            return null;
        } else {
            return elem;
        }
    }

    /**
     * Name box of each seat relative to the table origin as {x, y, width, height}; row 0 is seat
     * 1, row 1 is seat 2.
     */
    public static final int[][] nameBounds = { { -10, 11, 10, 4 }, { 47, 11, 10, 4 } };
    /**
     * Computed once at class initialisation from tableWidth and tableHeight, so later changes to
     * them are not reflected here.
     */
    public static final int[][] markerBounds = { { -2 * tableWidth / 6, tableHeight * 5 / 12, tableWidth / 6, tableHeight / 6 },
            { tableWidth * 8 / 6, tableHeight * 5 / 12, tableWidth / 6, tableHeight / 6 } };

    /**
     * @see unnamed.BaseTable#drawTable(javax.microedition.lcdui.Graphics, String, int, int, int)
     */
    public void drawTable(Graphics g, String tableId, int x, int y, int anchor) {
        final int w = tableWidth;
        // Sprite 150 is the cell background; everything after is drawn over it.
        ImageCache.drawSprite(g, 150, -1, x, y, anchor);
        String[] player = (String[]) get(tableId);
        if (player != null) {
            // A flag of "1" adds sprite 11 frame 6 above the table, shifted 8 left of centre, so
            // with a 30-wide table it sits at x+7.
            if (player[1].equals("1")) {
                ImageCache.drawSprite(g, 11, 6, x + w / 2 - 8, y - 10, anchor);
            }
            g.setColor(0xffffff);
            if (!player[2].equals("")) {
                String[] user = (String[]) main.session.playerTable.get(player[2]);
                // A player missing from playerTable draws with colour 0. Seat 1 uses frame
                // 2+colour*2 and seat 2 uses 1+colour*2, so colour 1 gives frames 4 and 3.
                int color = 0;
                if (user != null) {
                    color = Integer.parseInt(user[11]);
                }
                ImageCache.drawSprite(g, 1, 2 + color * 2, x + nameBounds[0][0] - 4, y + nameBounds[0][1] + nameBounds[0][3], Graphics.BOTTOM
                        | Graphics.LEFT);
                // Status "3" adds sprite 192 frame 2 just left of the marker box: its x is the
                // box's x minus its width, and its top is the box's bottom.
                if (player[4].equals("3")) {
                    ImageCache.drawSprite(g, 192, 2, x + markerBounds[0][0] - markerBounds[0][2], y + markerBounds[0][1] + markerBounds[0][3], Graphics.TOP | Graphics.LEFT);
                }
            }
            if (!player[3].equals("")) {
                String[] user = (String[]) main.session.playerTable.get(player[3]);
                int color = 0;
                if (user != null) {
                    color = Integer.parseInt(user[11]);
                }
                ImageCache.drawSprite(g, 1, 1 + color * 2, x + nameBounds[1][0] - 18, y + nameBounds[1][1] + nameBounds[1][3], Graphics.BOTTOM
                        | Graphics.LEFT);
                if (player[5].equals("3")) {
                    ImageCache.drawSprite(g, 192, 2, x + markerBounds[1][0] - markerBounds[1][2], y + markerBounds[1][1] + markerBounds[1][3], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * @see unnamed.BaseTable#drawTableDetail(javax.microedition.lcdui.Graphics, String, int, int, int)
     */
    public void drawTableDetail(Graphics g, String tableId, int x, int y, int anchor) {
        ImageCache.drawSprite(g, 151, -1, x, y, anchor);
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor(0xffff53);
        // Highlight behind the seat picked by selectedSeat.
        g.fillRect(x + nameBounds[selectedSeat - 1][0] - 8, y + nameBounds[selectedSeat - 1][1] - 1, nameBounds[selectedSeat - 1][2] + 2,
                nameBounds[selectedSeat - 1][3] + 2);
        g.setStrokeStyle(Graphics.SOLID);
        String[] player = (String[]) get(tableId);
        if (player != null) {
            if (player[1].equals("1")) {
                ImageCache.drawSprite(g, 11, 6, x + 10, y - 17, anchor);
            }
            g.setColor(0xffffff);
            if (!player[2].equals("")) {
                String[] user = (String[]) main.session.playerTable.get(player[2]);
                int color = 0;
                if (user != null) {
                    color = Integer.parseInt(user[11]);
                }
                ImageCache.drawSprite(g, 1, 2 + color * 2, x + nameBounds[0][0] - 10, y + nameBounds[0][1] + nameBounds[0][3], Graphics.BOTTOM
                        | Graphics.LEFT);
                // In the detail view the status markers follow nameBounds rather than
                // markerBounds. With the listed bounds, seat 1's marker sits left of its name box
                // at x-27 and seat 2's sits right of it at x+50.
                if (player[4].equals("3")) {
                    ImageCache.drawSprite(g, 192, 2, x + nameBounds[0][0] - nameBounds[0][2] - 7, y + nameBounds[0][1], Graphics.TOP | Graphics.LEFT);
                }
                // An extra marker is drawn when isMarked holds for this table and seat. An empty
                // seat shows frame 11 instead.
                if (isMarked(tableId, 1)) {
                    ImageCache.drawSprite(g, 192, 1, x + nameBounds[0][0] - nameBounds[0][2] - 7, y, Graphics.BOTTOM | Graphics.LEFT);
                }
            } else if (isMarked(tableId, 1)) {
                ImageCache.drawSprite(g, 1, 11, x + nameBounds[0][0] - 10, y + nameBounds[0][1] + nameBounds[0][3], Graphics.BOTTOM | Graphics.LEFT);
            }
            if (!player[3].equals("")) {
                String[] user = (String[]) main.session.playerTable.get(player[3]);
                int color = 0;
                if (user != null) {
                    color = Integer.parseInt(user[11]);
                }
                ImageCache.drawSprite(g, 1, 1 + color * 2, x + nameBounds[1][0] - 10, y + nameBounds[1][1] + nameBounds[1][3], Graphics.BOTTOM
                        | Graphics.LEFT);
                if (player[5].equals("3")) {
                    ImageCache.drawSprite(g, 192, 2, x + nameBounds[1][0] + nameBounds[1][2] - 7, y + nameBounds[1][1], Graphics.TOP | Graphics.LEFT);
                }
                if (isMarked(tableId, 2)) {
                    ImageCache.drawSprite(g, 192, 1, x + nameBounds[1][0] + nameBounds[1][2] - 7, y, Graphics.BOTTOM | Graphics.LEFT);
                }
            } else if (isMarked(tableId, 2)) {
                ImageCache.drawSprite(g, 1, 11, x + nameBounds[1][0] - 10, y + nameBounds[1][1] + nameBounds[1][3], Graphics.BOTTOM | Graphics.LEFT);
            }
        } else if (markedTable.equals(tableId) && markedSeat == 1) {
            // With no row for the table, the mark is read from markedTable and markedSeat directly
            // and drawn as the empty-seat frame 11.
            ImageCache.drawSprite(g, 1, 11, x + nameBounds[0][0] - 10, y + nameBounds[0][1] + nameBounds[0][3], Graphics.BOTTOM | Graphics.LEFT);
        } else if (markedTable.equals(tableId) && markedSeat == 2) {
            ImageCache.drawSprite(g, 1, 11, x + nameBounds[1][0] - 10, y + nameBounds[1][1] + nameBounds[1][3], Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Searches the tables after offset, wrapping around: kind 0 looks for an
     * empty table, kind 1 for a table with exactly one seat taken.
     */
    public int[] findTable(int kind, int itemCount, int offset) {
        // Stays {0, 0} when nothing matches, and selectTable treats table 0 as no result; any kind
        // other than 0 or 1 always ends here.
        int[] elem = { 0, 0 };
        // Covers itemCount tables starting just after offset: with itemCount 50 and offset 48, n
        // runs 49, 50, 1, ..., 48, so the offset table itself is checked last.
        for (int i = 1 + offset; i <= itemCount + offset; i++) {
            int n = i > itemCount ? i - itemCount : i;
            String[] row = (String[]) get(n + "");
            // Only a missing row counts as an empty table, and kind 1 skips it.
            if (row == null) {
                if (kind == 0) {
                    elem[0] = n;
                    elem[1] = 1;
                    break;
                } else {
                    continue;
                }
            }
            // elem[1] is the free seat: seat 1 taken with seat 2 empty gives 2, and the reverse
            // gives 1. Full rows and rows with both seats empty are passed over.
            if (kind == 1) {
                if (!row[2].equals("") && row[3].equals("")) {
                    elem[0] = n;
                    elem[1] = 2;
                    break;
                } else if (row[2].equals("") && !row[3].equals("")) {
                    elem[0] = n;
                    elem[1] = 1;
                    break;
                }
            }
        }
        return elem;
    }
}
