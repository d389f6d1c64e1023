/*
 * Static registry for the active game screen. TABLE lists known games by name; findIndex turns a
 * name into a row, and switchTo makes that row current, cleans up the old screen, creates a
 * GameScreen by class name and binds it to the context and MIDlet that setup stored. setup must
 * run first so bind gets non-null references. getTableType and getCurrentName need currentIndex to
 * be a valid row; at -1 they throw ArrayIndexOutOfBoundsException.
 */
package unnamed;

import main.Main;

public class ScreenManager {

    public static GameClient context;
    public static Main midlet;
    /**
     * Column 0 is the name findIndex matches and column 3 is what getTableType returns. Columns 1
     * and 2 are not read in this class.
     */
    public static final String TABLE[][] = new String[][]{

                new String[]{
                    "Popo",
                    "泡泡龙",
                    "b",
                    "Table2"
                },
   
    };
    public static int currentIndex = -1;
    public static BaseCanvas currentScreen = null;

    public final static void setup(GameClient ctx, Main mid) {

        context = ctx;
        midlet = mid;

    }

    public final static String getTableType() {

        return TABLE[currentIndex][3];

    }

    public final static String getCurrentName() {
        System.err.println(TABLE[currentIndex][0]);
        return TABLE[currentIndex][0];
    }

    public final static BaseCanvas getCurrentScreen() {
        return currentScreen;
    }

    public final static int findIndex(String name) {

        for (int i = 0; i < TABLE.length; i++) {
            if (TABLE[i][0].equals(name)) {
                return i;
            }
        }

        return -1;

    }

    public final static void switchTo(int index) {

        // Switching to the index already current keeps the existing screen.
        if (currentIndex == index) {
            return;
        }

        currentIndex = index;

        if (currentScreen != null) {

            currentScreen.cleanup();
           currentScreen=null;

        }

        // GameScreen is created whatever the index. Any creation error is swallowed and leaves
        // currentScreen null.
        try {
            currentScreen = (BaseCanvas) Class.forName("unnamed.GameScreen").newInstance();
            currentScreen.bind(context, midlet);
        } catch (Exception ex) {
        }


    }
}
