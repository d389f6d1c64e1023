/*
 * Static tables of numeric codes, grouped as pairs and item lists. ITEM_CODES_EXTENDED is exactly
 * the union of every other list here, and each of its codes is a key that
 * ImageCache.initSpriteRects registers.
 */
package unnamed;

public class IdLists {

    static public final int PAIR_CODES_X[] = {229, 10};
    static public final int PAIR_CODES_Y[] = {229, 10};
    static public final int ITEM_CODES_MAIN[] = {11, 150, 151, 1, 210, 192};
    static public final int ITEM_CODES_SUB[] = {150, 151, 1, 210, 192};
    static public final int ITEM_CODES_ALT[] = {11, 819, 210};
    static public final int ITEM_CODE_GROUPS[][] = new int[][]{
                new int[]{900, 902, 903, 909, 929}
            };
    static public final int ITEM_CODES_ALL[] = {900,902,903,909,929,819};


    static public final int ITEM_CODES_EXTENDED[] = {1, 10, 11, 229, 150, 151, 210, 900,
        902, 903, 909, 929, 192, 819};
}
