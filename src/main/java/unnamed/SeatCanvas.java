/*
 * Shows a room's 50 tables as a scrolling grid, or in detail mode one enlarged table with a chosen
 * seat, painting both through state.tables. All fields are static, so selection, paging and mode
 * are shared by every instance. keyPressed moves selected and scrolls page, while selectTable
 * jumps to a table that findTable found; in detail mode LEFT and RIGHT change the seat.
 * sendSitDown, sendStandUp and requestWatch send the selected table and seat through state, and
 * the first two mark the seat locally before sending.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class SeatCanvas extends Canvas {
    public static GameClient state;
    /**
     * page is the 1-based grid row shown at the top: visible tables run from (page-1)*columns+1 to
     * (page+rows-1)*columns, so with 4 columns and 3 rows, page 2 shows tables 5 to 16.
     */
    public static int page = 1, selected = 1, columns = 1, rows = 1, pageSize = 1;
    public static Main main;
    public static boolean detailMode = false;

    /**
     * Both directions call showRoomHall; only detailMode differs, and paint picks the view from
     * it.
     */
    public void exitDetail() {
        detailMode = false;
        main.showRoomHall();
        repaint();
    }

    public void enterDetail() {
        detailMode = true;
        main.showRoomHall();
        repaint();
    }

    public void paint(Graphics g) {
        if (detailMode) {
            drawDetail(g);
        } else {
            drawGrid(g);
        }
        // The unread-message icon and the message bar are drawn after the view so they stay on
        // top.
        if (state.unreadMessages.size() > 0) {
            ImageCache.drawSprite(g, 210, -1, 3, this.getHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
        main.paintMessageBar(this, g);
    }

    /**
     * Table 0 means findTable found nothing, and the call then changes nothing. Otherwise the
     * page shifts so the table is shown: with 4 columns and 3 rows, table 30 lies past the last
     * visible table, 12, so page becomes 30/4-1 = 6.
     */
    public void selectTable(int table, int seat) {
        if (table != 0) {
            selected = table;
            state.tables.selectedSeat = seat;
            if ((page + rows - 1) * columns < selected) {
                page = selected / columns - 1;
            }
            // A table above the first visible row moves page to that table's own row; for example,
            // table 3 with 4 columns gives page 1.
            if ((page - 1) * columns + 1 > selected) {
                page = (selected - 1) / columns + 1;
            }
        }
    }

    public void drawDetail(Graphics g) {
        int w = this.getWidth();
        int h = this.getHeight();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, w, h);
        g.setColor(255, 255, 255);
        // Centres the enlarged table; the number and seat line below it are placed from
        // tableHeight and the screen height.
        state.tables.drawTableDetail(g, selected + "", w / 2 - state.tables.tableWidth / 2, h / 2 - state.tables.tableHeight / 2, Graphics.LEFT | Graphics.TOP);
        g.setColor(255, 255, 255);
        // The prompt refers to the UP key, which in detail mode sends hand once
        // GameClient.gameState is 2.
        g.drawString("坐下后按'上'键开始", w / 2, 0, Graphics.HCENTER | Graphics.TOP);
        g.setColor(255, 255, 200);
        g.drawString(selected + "", w / 2, h / 2 + state.tables.tableHeight / 2 + 13, Graphics.LEFT
                | Graphics.TOP);
        g.setColor(255, 255, 255);
        drawSeatInfo(g);
    }

    public void drawSeatInfo(Graphics g) {
        // Shows the highlighted seat's player as user[1], then t: user[2] and lv: user[6]. Nothing
        // is drawn for an empty seat or for a player missing from playerTable.
        String[] seat = state.tables.getSeat(selected, state.tables.selectedSeat);
        if (seat != null && !seat[0].equals("")) {
            String[] user = (String[]) state.playerTable.get(seat[0]);
            if (user == null) {
                return;
            }
            String tmp = user[1] + " t:" + user[2] + " lv:" + user[6];
            g.drawString(tmp, this.getWidth() / 2, getHeight() - 15, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void drawGrid(Graphics g) {
        // The table count is fixed at 50, as in keyPressed and the constructor.
        int items = 50;
        int w = this.getWidth();
        int h = this.getHeight();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, w, h);
        g.setColor(255, 255, 255);
        int row = 0, col = 0;
        int start = (page - 1) * columns + 1;
        int end = (page + rows - 1) * columns;
        // Clamping end keeps the last rows from drawing tables past 50.
        if (end > items) {
            end = items;
        }
        for (int i = start; i <= end; i++) {
            // Cells are 26+tableWidth wide and 10+tableHeight high from origin (20, 10); with
            // tableWidth 30, column 2 starts at x = 20+2*56 = 132.
            state.tables.drawTable(g, i + "", 20 + col * (26 + state.tables.tableWidth), 10 + row
                    * (10 + state.tables.tableHeight), Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 200);
            // The number is bottom-centred on the table's right edge, at the bottom of its cell.
            g.drawString(i + "", 20 + col * (26 + state.tables.tableWidth) + state.tables.tableWidth, 10
                    + (row + 1) * (10 + state.tables.tableHeight), Graphics.BOTTOM | Graphics.HCENTER);
            if (selected == i) {
                g.setColor(255, 255, 255);
                g.setStrokeStyle(Graphics.DOTTED);
                int sw = state.tables.tableWidth + 1;
                int sh = state.tables.tableHeight + 4;
                g.drawRect(20 + col * (26 + state.tables.tableWidth) - 1, 10 + row * (10 + state.tables.tableHeight) - 2, sw, sh);
                g.setStrokeStyle(Graphics.SOLID);
            }
            col++;
            // col wraps after columns cells, so rows fill left to right in table-number order.
            if (col > columns - 1) {
                col = 0;
                row++;
            }
        }
    }

    public SeatCanvas(GameClient state, Main m) {
        // state is static, so constructing another canvas replaces it for every instance.
        this.state = state;
        // How many cells of 26+tableWidth by 10+tableHeight fit on the screen.
        columns = this.getWidth() / (26 + state.tables.tableWidth);
        rows = this.getHeight() / (10 + state.tables.tableHeight);
        // Integer division, so 4 columns give 12 and 3 columns give 16.
        pageSize = 50 / columns;
        this.main = m;
    }

    protected void keyPressed(int keyCode) {
        // STAR reads the stored search kind for Main.currentGame; when one is set, it jumps to the
        // next matching table after selected, and otherwise it opens the seat search. STAR and
        // POUND return before the final repaint and repaint on their own where needed.
        if (keyCode == KEY_STAR) {
            String kind = RecordStoreUtil.readString(Main.currentGame);
            if (kind != null && !kind.equals("")) {
                int[] elem = state.tables.findTable(Integer.parseInt(kind), 50, selected);
                selectTable(elem[0], elem[1]);
                repaint();
            } else {
                main.showSeatSearch();
            }
            return;
        } else if (keyCode == KEY_POUND) {
            main.processNextMessage();
            repaint();
            return;
        }
        switch (getGameAction(keyCode)) {
        case UP:
            if (detailMode) {
                // The player's own seat, state.seatNumber, is marked and painted at once with
                // serviceRepaints before hand is sent.
                if (GameClient.gameState == 2) {
                    state.tables.markSeat(selected + "", Integer.parseInt(state.seatNumber));
                    this.repaint();
                    serviceRepaints();
                    state.handleCommand("hand", null, null);
                }
            } else {
                // Moves one row up. From the top row the move is undone, so selected stays put,
                // and if the table rises above the first visible row the grid scrolls up one row.
                selected = selected - columns;
                if (selected <= 0) {
                    selected += columns;
                }
                if ((page - 1) * columns + 1 > selected) {
                    page--;
                }
            }
            break;
        case LEFT:
            if (detailMode) {
                state.tables.previousSeat();
                main.showRoomCommands();
            } else {
                // Left and right stay within the row, so no scrolling is needed: with 4 columns,
                // first-column tables 1, 5, 9 give selected % columns == 1, and last-column tables
                // give 0.
                if (selected % columns != 1) {
                    selected--;
                }
            }
            break;
        case RIGHT:
            if (detailMode) {
                state.tables.nextSeat();
                main.showRoomCommands();
            } else {
                if (selected % columns != 0 && selected < 50) {
                    selected++;
                }
            }
            break;
        case DOWN:
            if (!detailMode) {
                // Moves one row down, clamped to 50; with 4 columns, 3 rows and page 1, going from
                // 11 to 15 passes 12 and scrolls to page 2.
                selected = selected + columns;
                if (selected > 50) {
                    selected = 50;
                }
                if ((page + rows - 1) * columns < selected) {
                    page++;
                }
            }
            break;
        case FIRE:
            if (!detailMode) {
                detailMode = true;
                // Entering detail always starts on seat 1, keeping selectedSeat in the 1 or 2
                // range that nameBounds needs.
                state.tables.selectedSeat = 1;
                main.showRoomHall();
            } else {
                String[] pl = state.tables.getSeat(selected, state.tables.selectedSeat);
                // getSeat gives null for an empty seat, so FIRE there does nothing.
                if (pl != null) {
                    main.showUserDetail(pl[0]);
                    main.openUserDetail();
                }
            }
            break;
        }
        this.repaint();
    }

    public void sendSitDown() {
        // The seat is marked and painted before the command goes out; args carry room r, table t
        // and seat p as strings.
        state.tables.markSeat(selected + "", state.tables.selectedSeat);
        this.repaint();
        serviceRepaints();
        Hashtable args = new Hashtable();
        args.put("r", state.roomId);
        args.put("t", selected + "");
        args.put("p", state.tables.selectedSeat + "");
        state.handleCommand("sitDown", null, args);
    }

    public void sendStandUp() {
        // The same local mark and r, t, p arguments as sendSitDown, sent as standup.
        state.tables.markSeat(selected + "", state.tables.selectedSeat);
        this.repaint();
        serviceRepaints();
        Hashtable args = new Hashtable();
        args.put("r", state.roomId);
        args.put("t", selected + "");
        args.put("p", state.tables.selectedSeat + "");
        state.handleCommand("standup", null, args);
    }

    public void askOtherToLeave() {
        main.showLeaveOtherAlert();
    }

    public void requestWatch() {
        // Sends the selected table number with this user's id.
        state.sendWatch(selected + "", state.userId);
    }
}
