/**
 * The game's names for GameUtil's services.
 */
public final class Platform extends GameUtil {

    public static byte[] loadRecord(String name) {
        return loadBytes(name);
    }

    public static void saveRecord(String name, byte[] data, int flags) {
        saveBytes(name, data, flags);
    }

    /**
     * Picks the bitmap font for the next painter; -1 is the system font, the only one here.
     */
    public static void prepareFont(int id) {
    }
}
