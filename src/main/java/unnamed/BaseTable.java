package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Main;

public abstract class BaseTable extends java.util.Hashtable {
   // Used to create appropriate table object when viewing Table2
   public static String tableType = "";
   public static int selectedSeat = 1;
   public static int tableWidth = 30;
   public static String markedTable = "";
   public static int markedSeat = -1;
   public Hashtable players;
   public static int tableHeight = 21;
   public static Main mainApp;

   protected abstract void nextSeat();

   protected abstract void previousSeat();

   public static final void markSeat(String table, int seat) {
      markedTable = table;
      markedSeat = seat;
   }

   public static final void clearMark() {
      markedTable = "";
      markedSeat = -1;
   }

   public static final boolean isMarked(String table, int seat) {
      return markedTable.equals(table) && markedSeat == seat;
   }

   /**
    * Sets the table type and the main app.
    * 
    * @param category
    *           The category type
    * @param mainApp
    *           The main app
    */
   public static final void init(String category, Main mainApp) {
      tableType = category;
      BaseTable.mainApp = mainApp;
   }

   /**
    * Uses the table type to set the table before populating it with the
    * table rows.
    * 
    * @param tableData
    *           The table data
    * @param players
    *           The room's player rows
    * @param existingTable
    *           Table to reuse, or null to create a new one
    * @return The table
    */
   public static final BaseTable createTable(QueryString tableData,
         Hashtable players, BaseTable existingTable) {
      BaseTable table = null;
      // A new table is created only when tableType is "Table2".
      if (existingTable == null) {
         if (tableType.equals("Table2")) { // Standard table
            table = new PlayerSlotPanel(players, mainApp);
         }
      } else { // Use existing table
         table = existingTable;
      }
      // This shares players itself, so the row edits below are also seen through table.players.
      table.players = players;

      // Reset column 7 of every row to "1"
      for (Enumeration e = players.elements(); e.hasMoreElements();) {
         String[] row = (String[]) e.nextElement();
         row[7] = "1";
      }
      // Now apply the table rows
      Vector tableRows = tableData.parseQuoted(6);
      for (int i = 0; i < tableRows.size(); i++) {
         // Each table row needs at least six non-null entries; player rows need at least thirteen.
         String[] tableRow = (String[]) tableRows.elementAt(i);
         // Remove any previous row of this table
         table.remove(tableRow[0]);
         // Add only if the value is not empty
         if (!tableRow[1].equals("")) {
            table.put(tableRow[0], tableRow);
         }
         // Apply the first referenced row
         if (!tableRow[2].equals("") && !tableRow[4].equals("")) {
            // When several table rows reference the same row, the last one in tableData order sets
            // its column 7 and column 12.
            String[] row = (String[]) players.get(tableRow[2]);
            if (row != null) {
               row[7] = tableRow[4];
               row[12] = tableRow[0];
            }
         }
         // Apply the second referenced row
         if (!tableRow[3].equals("") && !tableRow[5].equals("")) {
            String[] row = (String[]) players.get(tableRow[3]);
            if (row != null) {
               row[7] = tableRow[5];
               row[12] = tableRow[0];
            }
         }

      }

      return table;
   }

   public abstract int seatCount();

   public abstract Vector getPlayers(int table);

   public abstract String[] getSeat(int table, int seat);

   public abstract void drawTable(Graphics g, String table, int x, int y,
         int anchor);

   public abstract void drawTableDetail(Graphics g, String table, int x, int y,
         int anchor);

   public abstract int[] findTable(int kind, int itemCount, int offset);

}
