/**
 * The game's names for GameUtil's services.
 */
public final class Platform extends GameUtil {

    public static void addSoftkey(int command, int position) {
        postEvent(command, position);
    }

    public static void clearSoftkeys() {
        clearKeys();
    }

    public static byte[] loadRecord(String name) {
        return loadBytes(name);
    }

    public static void saveRecord(String name, byte[] data, int flags) {
        saveBytes(name, data, flags);
    }

    public static int softkeyBarHeight() {
        return getBarHeight();
    }

    public static int toNumberKey(int code) {
        return getKeyCode(code);
    }

    /**
     * Picks the bitmap font for the next painter; -1 is the system font, the only one here.
     */
    public static void prepareFont(int id) {
    }
}
