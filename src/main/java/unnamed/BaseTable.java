package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Main;

public abstract class BaseTable extends java.util.Hashtable {
   // Used to create appropriate table object when viewing Table2
   public static String tableType = "";
   public static int mode = 1;
   public static int itemHeight = 30;
   public static String currentKey = "";
   public static int currentKeyIndex = -1;
   public Hashtable rows;
   public static int lineHeight = 21;
   public static Main mainApp;

   protected abstract void refreshView();

   protected abstract void clearView();

   public static final void setKey(String key, int index) {
      currentKey = key;
      currentKeyIndex = index;
   }

   public static final void clearKey() {
      currentKey = "";
      currentKeyIndex = -1;
   }

   public static final boolean matchesKey(String key, int index) {
      return currentKey.equals(key) && currentKeyIndex == index;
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
    * macros.
    * 
    * @param tableData
    *           The table data
    * @param infoBlock
    *           Information block with general information
    * @param existingTable
    *           Table to reuse, or null to create a new one
    * @return The table
    */
   public static final BaseTable createTable(QueryString tableData,
         Hashtable infoBlock, BaseTable existingTable) {
      BaseTable table = null;
      // A new table is created only when tableType is "Table2".
      if (existingTable == null) {
         if (tableType.equals("Table2")) { // Standard table
            table = new PlayerSlotPanel(infoBlock, mainApp);
         }
      } else { // Use existing table
         table = existingTable;
      }
      // This shares infoBlock itself, so the row edits below are also seen through table.rows.
      table.rows = infoBlock;

      // Reset column 7 of every row to "1"
      for (Enumeration e = infoBlock.elements(); e.hasMoreElements();) {
         String[] row = (String[]) e.nextElement();
         row[7] = "1";
      }
      // Now apply macros
      Vector macros = tableData.parseQuoted(6);
      for (int i = 0; i < macros.size(); i++) {
         // Each macro needs at least six non-null entries; row arrays need at least thirteen.
         String[] macro = (String[]) macros.elementAt(i);
         // Remove any previous macro
         table.remove(macro[0]);
         // Add only if the value is not empty
         if (!macro[1].equals("")) {
            table.put(macro[0], macro);
         }
         // Apply the first referenced row
         if (!macro[2].equals("") && !macro[4].equals("")) {
            // When several macros reference the same row, the last one in tableData order sets its
            // column 7 and column 12.
            String[] row = (String[]) infoBlock.get(macro[2]);
            if (row != null) {
               row[7] = macro[4];
               row[12] = macro[0];
            }
         }
         // Apply the second referenced row
         if (!macro[3].equals("") && !macro[5].equals("")) {
            String[] row = (String[]) infoBlock.get(macro[3]);
            if (row != null) {
               row[7] = macro[5];
               row[12] = macro[0];
            }
         }

      }

      return table;
   }

   public abstract int size();

   public abstract Vector getRows(int emptyRow);

   public abstract String[] getRow(int emptyRow, int index);

   public abstract void drawLabel(Graphics g, String line, int X, int Y,
         int width);

   public abstract void drawCell(Graphics g, String line, int X, int Y,
         int width);

   public abstract int[] getPositions(int bkColor, int width, int left);

}
