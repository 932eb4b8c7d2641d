/*
 * Keeps an ordered list of rows that the add methods build, wrapping each row's text to the panel
 * width as it is stored and again whenever the painters or size change. Key presses move a focus
 * index over the rows that can take it and store at most one pending command, which update() hands
 * out once and then clears. paintAt first draws a box growing from the centre for the first 150 ms
 * after open(), then stacks the rows top to bottom, scrolling so that the focused row stays
 * visible, and draws the soft-key labels last.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel of rows: labels, entries, option entries with values, text, images, sprites and
 * animations, with up to two soft-key items. Entries of kind 0 and options can take the focus;
 * kind 1 is plain text. update() hands out a chosen command as {entry id, command}, where
 * command 0 is "select" of the focused entry.
 */
public class TextWrapper {
    static final int LABEL = 0;
    static final int ENTRY = 1;
    static final int OPTION = 2;
    static final int LINE = 3;
    static final int TABLE = 4;
    private static final int GROW_TIME = 150;

    /**
     * Public so callers can read which backdrop to draw behind the panel; setLayout sets it.
     */
    public int backdropMode;
    final Vector rows = new Vector();
    /**
     * Left and right soft-key commands, -1 meaning no command on that side.
     */
    private final int[] items = {-1, -1};
    /**
     * Index 0 paints labels, 1 paints entries, 2 paints rows of kind 1.
     */
    private TextPainter[] painters = {Fonts.defaultFont, Fonts.defaultFont, Fonts.defaultFont};
    private int align = 1;
    private int padding = 2;
    /**
     * Extra pixels added below every row, the last one included.
     */
    int spacing;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Index into rows of the focused row, or -1 when no row can take the focus.
     */
    private int focus = -1;
    /**
     * Starts at GROW_TIME so a panel that is never opened paints at full size straight away.
     */
    private int growTime = GROW_TIME;
    private boolean closing;
    /**
     * Pending {entry id, command}; a second choice before update() replaces the first.
     */
    private int[] chosen;

    /** One row: its kind, id, text and pictures. */
    static final class Row {
        int type;
        int id;
        int kind;
        String text;
        String[] lines;
        Image[] images;
        Sprite sprite;
        Animation animation;
        String[] options;
        int value;
        boolean disabled;
        int[] positions;
        String[] cells;
    }

    /**
     * Begins the panel's layout: the rows it held go. align 1 centres the rows, 0 puts them left;
     * padding is the margin in px; backdrop is the backdrop mode drawn behind the panel.
     */
    public void setLayout(int align, int padding, int backdrop) {
        // The soft-key items and the grow state are kept; only the rows and the focus are reset.
        rows.removeAllElements();
        focus = -1;
        this.align = align;
        this.padding = padding;
        this.backdropMode = backdrop;
    }

    public void setPainters(TextPainter title, TextPainter entry, TextPainter text) {
        if (title != null) {
            painters[0] = title;
        }
        if (entry != null) {
            painters[1] = entry;
        }
        if (text != null) {
            painters[2] = text;
        }
        for (int i = 0; i < rows.size(); i++) {
            wrapRow((Row) rows.elementAt(i));
        }
    }

    Row put(int type, int id, int kind, String text) {
        Row row = null;
        // Labels and lines never reuse a row; any other type takes over the last row with the same
        // id, so setting an entry again replaces it in place. Fields that put does not set, such
        // as images or sprite, keep their earlier values.
        for (int i = 0; i < rows.size() && type != LABEL && type != LINE; i++) {
            Row r = (Row) rows.elementAt(i);
            if (r.id == id && r.type != LABEL && r.type != LINE) {
                row = r;
            }
        }
        if (row == null) {
            row = new Row();
            rows.addElement(row);
        }
        row.type = type;
        row.id = id;
        row.kind = kind;
        row.text = text;
        wrapRow(row);
        // The first row that can take the focus gets it, so a fresh panel opens with that entry
        // highlighted.
        if (focus == -1 && isSelectable(row)) {
            focus = rows.indexOf(row);
        }
        return row;
    }

    private void wrapRow(Row row) {
        if (row.text != null && row.type != TABLE) {
            // Width left for text: the panel width, or the screen width while none is set, less
            // both paddings and 8 px. A 240 px screen with padding 2 gives 240 - 4 - 8 = 228.
            int w = (width > 0 ? width : GameUtil.getWidth()) - (padding << 1) - 8;
            // The painter is chosen exactly as paintRow chooses it, so the breaks match what is
            // drawn.
            row.lines = wrap(row.text, painters[row.type == LABEL ? 0 : row.kind == 1 ? 2 : 1], w);
        } else {
            // Tables and rows without text get no lines; tables draw their cells instead.
            row.lines = new String[0];
        }
    }

    public void addLabel(String text, Image image, int align) {
        put(LABEL, -1, align, text).images = image == null ? null : new Image[]{image};
    }

    public void addSpriteLabel(String text, Sprite sprite, int align) {
        put(LABEL, -1, align, text).sprite = sprite;
    }

    public void addEntry(int id, int kind, String text, Image[] images, int value) {
        Row row = put(ENTRY, id, kind, text);
        row.images = images;
        row.value = value;
    }

    public void addSpriteEntry(int id, int kind, String text, Sprite sprite, int value) {
        put(ENTRY, id, kind, text).sprite = sprite;
    }

    /**
     * An option entry: a label and the values it steps through.
     */
    public void addDualEntry(int id, String text, Image[] images, String[] options, Image[] optionImages, int value) {
        Row row = put(OPTION, id, 0, text);
        row.images = images;
        row.options = options;
        // Negative start values become 0; paintRow takes the value modulo the option count.
        row.value = Math.max(0, value);
    }

    public void addSpriteDualEntry(int id, String text, Sprite sprite, String[] options, Sprite optionSprite, int value) {
        addDualEntry(id, text, null, options, null, value);
        find(id).sprite = sprite;
    }

    /**
     * A separator line of the given thickness.
     */
    public void addPairLine(int thickness) {
        put(LINE, -1, thickness, null);
    }

    /**
     * A soft-key item, placed as GameUtil.addSoftkey places commands.
     */
    public void addItem(int command, int position) {
        GameUtil.place(items, command, position);
    }

    Row find(int id) {
        for (int i = 0; i < rows.size(); i++) {
            Row row = (Row) rows.elementAt(i);
            if (row.id == id && row.type != LABEL && row.type != LINE) {
                return row;
            }
        }
        return null;
    }

    private static boolean isSelectable(Row row) {
        // Entries of kind 0 and options take the focus unless disabled; labels, lines, tables and
        // kind-1 entries never do.
        return (row.type == ENTRY && row.kind == 0 || row.type == OPTION) && !row.disabled;
    }

    /**
     * Focuses the entry with this id when it can take the focus.
     */
    public void setFocus(int id) {
        Row row = find(id);
        if (row != null && isSelectable(row)) {
            focus = rows.indexOf(row);
        }
    }

    /**
     * State 1 disables an entry, 0 enables it again.
     */
    public void setItemState(int id, int state) {
        Row row = find(id);
        if (row != null) {
            row.disabled = state == 1;
            if (row.disabled && focus == rows.indexOf(row)) {
                // Moves the focus forward, wrapping round, to the next row that can take it.
                moveFocus(1);
            }
        }
    }

    public void setOption(int id, int value) {
        Row row = find(id);
        if (row != null) {
            row.value = value;
        }
    }

    public int getSelection(int id) {
        Row row = find(id);
        return row == null ? 0 : row.value;
    }

    /**
     * The position of the focused entry among the entries that can take the focus, or -1.
     */
    public int getSelectedIndex() {
        // Counts the focusable rows above the focused one. With a label, an entry and an option
        // and the focus on the option, the result is 1. A focus of -1 never matches, so the loop
        // ends and -1 is returned.
        int index = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (i == focus) {
                return index;
            }
            if (isSelectable((Row) rows.elementAt(i))) {
                index++;
            }
        }
        return -1;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        for (int i = 0; i < rows.size(); i++) {
            wrapRow((Row) rows.elementAt(i));
        }
    }

    public void open() {
        growTime = 0;
        closing = false;
    }

    public void close() {
        closing = true;
    }

    private void moveFocus(int direction) {
        int n = rows.size();
        for (int step = 1; step <= n; step++) {
            // The modulo runs before the addition, so the step is kept inside -n..n and the extra
            // n keeps the sum non-negative. With n 3, focus 0 and direction -1, step 1 gives (0 -
            // 1 + 3) % 3 = 2. The last step returns to the start row; with no rows the loop does
            // not run and the focus stays.
            int i = ((focus < 0 ? 0 : focus) + direction * step % n + n) % n;
            if (isSelectable((Row) rows.elementAt(i))) {
                focus = i;
                return;
            }
        }
    }

    private void choose(int command) {
        // A select with nothing focused is dropped; soft-key commands are still stored with id -1.
        if (command == 0 && focus < 0) {
            return;
        }
        chosen = new int[]{focus >= 0 ? ((Row) rows.elementAt(focus)).id : -1, command};
    }

    /**
     * Key presses (type 0) move the focus, step option values and choose; the soft keys -6 and
     * -7 choose their items.
     */
    public void handleKey(int code, int type) {
        // Only presses count, and a closing panel ignores every key.
        if (type != 0 || closing) {
            return;
        }
        if (code == -6 || code == -7) {
            int command = items[code == -6 ? 0 : 1];
            if (command != -1) {
                choose(command);
            }
            return;
        }
        Row row = focus >= 0 ? (Row) rows.elementAt(focus) : null;
        switch (GameUtil.toNumberKey(code)) {
            case Canvas.KEY_NUM2:
                moveFocus(-1);
                break;
            case Canvas.KEY_NUM8:
                moveFocus(1);
                break;
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
                if (row != null && row.type == OPTION) {
                    int n = row.options.length;
                    // Adding n - 1 steps back by one without a negative remainder: value 0 with 3
                    // options gives (0 + 2) % 3 = 2. The change is then reported as a select so
                    // the caller sees the new value.
                    row.value = (row.value + (GameUtil.toNumberKey(code) == Canvas.KEY_NUM6 ? 1 : n - 1)) % n;
                    choose(0);
                }
                break;
            case Canvas.KEY_NUM5:
                if (row != null) {
                    if (row.type == OPTION) {
                        row.value = (row.value + 1) % row.options.length;
                    }
                    choose(0);
                } else if (items[0] != -1) {
                    choose(items[0]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the grow or shrink and returns the command chosen since the last call, or null.
     */
    public int[] update(int delta) {
        // Capped at GROW_TIME so paintAt's grow branch ends and growTime cannot overflow.
        growTime = Math.min(GROW_TIME, growTime + delta);
        int[] result = chosen;
        chosen = null;
        return result;
    }

    public void paint(Graphics graphics) {
        paintAt(graphics, x, y);
    }

    public void paintAt(Graphics graphics, int px, int py) {
        if (closing) {
            return;
        }
        int w = width > 0 ? width : GameUtil.getWidth();
        int h = height > 0 ? height : GameUtil.getHeight();
        // A panel smaller than the screen in either direction gets a bordered box behind it.
        boolean framed = w < GameUtil.getWidth() || h < GameUtil.getHeight();
        if (growTime < GROW_TIME) {
            // The box scales with elapsed time: a 200 px wide panel at 75 ms is 100 px wide, inset
            // by 50 px on each side.
            int gw = w * growTime / GROW_TIME;
            int gh = h * growTime / GROW_TIME;
            GameCanvas.drawBorderedBox(graphics, px + (w - gw >> 1), py + (h - gh >> 1), gw, gh);
            return;
        }
        if (framed) {
            GameCanvas.drawBorderedBox(graphics, px, py, w, h);
        }
        int total = 0;
        int focusTop = 0;
        int focusBottom = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (i == focus) {
                focusTop = total;
            }
            // total ends as the height of all rows with their spacing; focusBottom is the running
            // total just past the focused row.
            total += rowHeight((Row) rows.elementAt(i)) + spacing;
            if (i == focus) {
                focusBottom = total;
            }
        }
        int inner = h - (padding << 1);
        // Rows that fit are centred vertically inside the padding; when they overflow the shift is
        // 0 and they start at the top.
        int top = py + padding + Math.max(0, inner - total >> 1);
        if (total > inner && focusBottom > inner) {
            // Moves the rows up just enough for the focused row's bottom to meet the inner bottom
            // edge. With inner 100, total 150 and focusBottom 130, the rows rise by 30 px.
            top -= focusBottom - inner;
        }
        graphics.setClip(px, py, w, h);
        for (int i = 0; i < rows.size(); i++) {
            Row row = (Row) rows.elementAt(i);
            int rh = rowHeight(row);
            paintRow(graphics, row, i == focus, px + padding, top, w - (padding << 1), rh);
            top += rh + spacing;
        }
        // The clip is widened back to the whole screen so the soft-key bar below the panel is not
        // cut off.
        graphics.setClip(0, 0, GameUtil.getWidth(), GameUtil.getHeight());
        paintSoftkeys(graphics, items);
    }

    /**
     * The labels of the soft-key commands, left and right, at the bottom of the screen.
     */
    static void paintSoftkeys(Graphics graphics, int[] commands) {
        int bar = GameUtil.softkeyBarHeight();
        int top = GameUtil.getHeight() - bar;
        for (int side = 0; side < 2; side++) {
            if (commands[side] != -1) {
                String label = GameUtil.getLabel(commands[side]);
                // Each label gets 4 px of margin on both sides; the right label is placed flush
                // against the right screen edge.
                int w = Fonts.defaultFont.measure(label) + 8;
                int x = side == 0 ? 0 : GameUtil.getWidth() - w;
                graphics.setColor(0x202838);
                graphics.fillRect(x, top, w, bar);
                // The baseline sits at the middle of the bar.
                Fonts.defaultFont.drawText(graphics, label, x + 4, top + (bar >> 1), Graphics.BASELINE | Graphics.LEFT);
            }
        }
    }

    private int rowHeight(Row row) {
        // Every row is measured with the entry painter's line height, whichever painter draws it.
        int lineHeight = painters[1].getLineHeight();
        int h = row.lines.length * lineHeight;
        if (row.type == LINE) {
            // The thickness plus 2 px above and below, matching the line that paintRow draws 2 px
            // down.
            return 4 + row.kind;
        }
        if (row.type == OPTION || row.type == TABLE) {
            // Options and tables take exactly one line, whatever their wrapped text.
            h = lineHeight;
        }
        if (row.images != null) {
            int ih = 0;
            for (int i = 0; i < row.images.length; i++) {
                ih = Math.max(ih, row.images[i].getHeight());
            }
            // Images sit side by side, so only the tallest adds height; sprites and animations
            // stack above the text and add their full height.
            h += ih;
        }
        if (row.sprite != null) {
            h += row.sprite.height();
        }
        if (row.animation != null) {
            h += 16;
        }
        return h;
    }

    private void paintRow(Graphics graphics, Row row, boolean focused, int left, int top, int w, int h) {
        TextPainter painter = painters[row.type == LABEL ? 0 : row.kind == 1 ? 2 : 1];
        int lineHeight = painter.getLineHeight();
        int center = left + (w >> 1);
        int textX = align == 1 ? center : left + 4;
        // Anchor bits as in MIDP Graphics: 1 centres horizontally, 4 anchors left, 8 anchors
        // right, 16 anchors at the top.
        int anchor = (align == 1 ? 1 : 4) | 16;
        if (row.type == LINE) {
            graphics.setColor(0x808080);
            graphics.fillRect(left + 8, top + 2, w - 16, row.kind);
            return;
        }
        if (focused) {
            graphics.setColor(0xf0d060);
            // The highlight covers the whole row height from rowHeight, pictures included.
            graphics.fillRect(left, top, w, h);
        }
        if (row.type == TABLE) {
            for (int c = 0; c < row.cells.length; c++) {
                if (row.cells[c] != null) {
                    int p = row.positions[c];
                    // Position 0 is left-aligned 4 px from the left edge, 4 is right-aligned 4 px
                    // from the right edge, and any other value is centred.
                    int cx = p == 0 ? left + 4 : p == 4 ? left + w - 4 : center;
                    painters[2].drawText(graphics, row.cells[c], cx, top, (p == 0 ? 4 : p == 4 ? 8 : 1) | 16);
                }
            }
            return;
        }
        if (row.sprite != null) {
            // Sprites draw centred on a point, so they are placed half their height below the
            // current top.
            row.sprite.draw(graphics, center, top + (row.sprite.height() >> 1));
            top += row.sprite.height();
        }
        if (row.animation != null) {
            row.animation.draw(graphics, center, top + 8);
            top += 16;
        }
        if (row.images != null) {
            int iw = 0;
            int ih = 0;
            for (int i = 0; i < row.images.length; i++) {
                iw += row.images[i].getWidth();
                ih = Math.max(ih, row.images[i].getHeight());
            }
            int ix = center - (iw >> 1);
            for (int i = 0; i < row.images.length; i++) {
                graphics.drawImage(row.images[i], ix, top, Graphics.TOP | Graphics.LEFT);
                ix += row.images[i].getWidth();
            }
            top += ih;
        }
        if (row.type == OPTION) {
            // The modulo guards a stored value that is past the end of the options.
            String value = row.options.length > 0 ? row.options[row.value % row.options.length] : "";
            painter.drawText(graphics, row.text == null ? "< " + value + " >" : row.text + ": < " + value + " >", textX, top, anchor);
            return;
        }
        for (int i = 0; i < row.lines.length; i++) {
            // Disabled rows skip the painter and draw grey in the system default font.
            if (row.disabled) {
                graphics.setColor(0x909090);
                graphics.setFont(Font.getDefaultFont());
                graphics.drawString(row.lines[i], textX, top, anchor);
            } else {
                painter.drawText(graphics, row.lines[i], textX, top, anchor);
            }
            top += lineHeight;
        }
    }

    /**
     * Splits a text into lines that fit the width. The two characters backslash and n break a
     * line.
     */
    public static String[] wrap(String text, TextPainter painter, int width) {
        Vector lines = new Vector();
        int start = 0;
        // The loop runs while start equals the length as well, so an empty text gives one empty
        // line and a text that ends in a break gives an empty last line.
        while (start <= text.length()) {
            int end = text.indexOf("\\n", start);
            if (end < 0) {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            String line = "";
            int i = 0;
            while (i < paragraph.length()) {
                // The search starts after i, so each word but the first keeps its leading space.
                // For "ab cd" the words are "ab" and " cd".
                int space = paragraph.indexOf(' ', i + 1);
                if (space < 0) {
                    space = paragraph.length();
                }
                String word = paragraph.substring(i, space);
                // A word that would overflow starts a new line with its leading space trimmed. A
                // first word wider than the limit is still kept whole on its own line.
                if (line.length() > 0 && painter.measure(line + word) > width) {
                    lines.addElement(line);
                    line = word.trim();
                } else {
                    line += word;
                }
                i = space;
            }
            lines.addElement(line);
            // Skips both characters of the break marker; once end is the text length, this ends
            // the loop.
            start = end + 2;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
