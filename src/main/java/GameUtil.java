import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Platform services: texts, app settings, records, keys, soft keys, sound and the screen.
 * Sound is a stand-in: no sound exists, so a started sound is only remembered as playing
 * (silence) until it is stopped.
 */
public class GameUtil {
    /** Texts by id: line N of the text resource is text N. */
    private static String[] texts;
    /** The trial controller that createTrial made, whose timer the frame loop advances. */
    static TrialController trial;
    /** The soft-key commands on the left (0) and right (1) key, -1 for none. */
    static final int[] softkeys = {-1, -1};
    /** Label text ids of the soft-key commands by command id. */
    private static final int[] labels = new int[32];
    private static int soundMode;
    private static int musicMode;
    static int playingSound = -1;
    static int soundLoops;

    static {
        for (int i = 0; i < labels.length; i++) {
            labels[i] = 270 + i;
        }
    }

    public static String getText(int id) {
        if (texts == null) {
            String all = readUtf8("/texts.txt");
            int count = 1;
            for (int i = 0; i < all.length(); i++) {
                if (all.charAt(i) == '\n') {
                    count++;
                }
            }
            texts = new String[count];
            int start = 0;
            for (int i = 0; i < count; i++) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                texts[i] = all.substring(start, end);
                start = end + 1;
            }
        }
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /**
     * Fills %0, %1 ... in the template with the values.
     */
    public static String format(String template, String[] values) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c == '%' && i + 1 < template.length() && Character.isDigit(template.charAt(i + 1))
                    && template.charAt(i + 1) - '0' < values.length) {
                buffer.append(values[template.charAt(++i) - '0']);
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Setting n is the app property "Setting-n" (from the JAD), or null when absent.
     */
    public static String getSetting(int n) {
        return Engine.getInstance().getAppProperty("Setting-" + n);
    }

    public static TrialController createTrial() {
        trial = new TrialController();
        return trial;
    }

    public static byte[] loadResource(int id) {
        return loadFile("/" + id + ".bin");
    }

    private static byte[] loadFile(String name) {
        InputStream in = GameUtil.class.getResourceAsStream(name);
        if (in == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
        }
        return out.toByteArray();
    }

    private static String readUtf8(String name) {
        try {
            return new String(loadFile(name), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The record store's first record, or null when there is none.
     */
    public static byte[] loadBytes(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Writes the record store's first record; flags are not used here.
     */
    public static void saveBytes(String name, byte[] data, int flags) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * A number key's character code for a raw key code or a game action: FIRE '5', UP '2', DOWN
     * '8', LEFT '4', RIGHT '6'. Other codes come back unchanged.
     */
    public static int toNumberKey(int code) {
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9 || code == Canvas.KEY_STAR || code == Canvas.KEY_POUND) {
            return code;
        }
        int action = 0;
        try {
            action = Engine.getInstance().canvas.getGameAction(code);
        } catch (RuntimeException e) {
        }
        switch (action) {
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            default:
                return code;
        }
    }

    /**
     * The soft key a command sits on: 0 for the left key, 1 for the right, -1 when not shown.
     */
    public static int softkeySide(int command) {
        return softkeys[0] == command ? 0 : softkeys[1] == command ? 1 : -1;
    }

    public static void clearSoftkeys() {
        softkeys[0] = -1;
        softkeys[1] = -1;
    }

    /**
     * Puts a command on a soft key: position 0 asks for the left key, any other for the right;
     * when that key is taken the command goes on the other.
     */
    public static void addSoftkey(int command, int position) {
        place(softkeys, command, position);
    }

    static void place(int[] keys, int command, int position) {
        if (keys[0] == command || keys[1] == command) {
            return;
        }
        int side = position == 0 ? 0 : 1;
        keys[keys[side] == -1 ? side : 1 - side] = command;
    }

    /**
     * Gives a command the label of a text.
     */
    public static void showPrompt(int command, int textId, Object image, int flags) {
        labels[command] = textId;
    }

    static String getLabel(int command) {
        return command >= 0 && command < labels.length ? getText(labels[command]) : "";
    }

    public static int softkeyBarHeight() {
        return getHeight() >> 3;
    }

    public static int getWidth() {
        return Engine.getInstance().canvas.getWidth();
    }

    public static int getHeight() {
        return Engine.getInstance().canvas.getHeight();
    }

    public static void resetInput() {
        Engine.getInstance().clearInput();
    }

    public static void clearState() {
        resetInput();
    }

    /**
     * Forgets what is on the screen, so the next frame draws it whole.
     */
    public static void resetScreen() {
        resetInput();
        Engine.getInstance().canvas.repaint();
    }

    public static void setPaused(boolean paused) {
        Engine.getInstance().paused = paused;
    }

    /**
     * Starts a sound resource; loops -1 plays it as music for ever, other counts as an effect.
     */
    public static void playSound(int id, int loops) {
        if ((loops == -1 ? musicMode : soundMode) != 0) {
            playingSound = id;
            soundLoops = loops;
        }
    }

    public static void stopSound() {
        playingSound = -1;
    }

    public static void setSoundMode(int mode) {
        soundMode = mode;
    }

    public static void setMusicMode(int mode) {
        musicMode = mode;
        if (mode == 0) {
            stopSound();
        }
    }

    public static int getMusicMode() {
        return musicMode;
    }
}
