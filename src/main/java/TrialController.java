/*
 * Runs an optional trial gate set up from settings 10, 11 and 12: a link or "nolink", a time limit
 * in seconds, and a maximum number of plays counted across runs in the "pc" record. It builds
 * three message screens: index 0 while plays remain, index 1 once the count is exceeded or time
 * runs out, and index 2 after handleCommand(4). update opens the selected screen and polls it for
 * a command. It returns 4 when the player continues, 2 when no link setting exists, and otherwise
 * 0. Choosing the link or exit sets exiting and asks the engine to destroy the app.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrialController implements Runnable {

    private TextWrapper current;

    private TextWrapper[] screens;

    /**
     * Setting 10: its presence enables the trial, and the value "nolink" turns off the link item.
     */
    private String link;

    /**
     * Index into screens of the screen to show.
     */
    private int screenIndex = 0;

    /**
     * Milliseconds counted by advanceTimer, and only while timing is set.
     */
    private int elapsed;

    /**
     * Time limit in milliseconds; 0 turns the timer off.
     */
    private int timeLimit;

    private boolean timing;

    /**
     * Number of starts, including this one.
     */
    private int playCount;

    private int maxPlays;

    private boolean hasLink;

    private boolean enabled;

    /**
     * Once set, update returns 0, and paint and handleKey do nothing.
     */
    private boolean exiting;

    public TrialController() {
        this.link = GameUtil.getSetting(10);
        this.enabled = this.link != null;
        this.hasLink = !"nolink".equals(this.link);
        String str = GameUtil.getSetting(11);
        if (str != null) {
            // The setting is in seconds, so "60" gives 60000.
            this.timeLimit = Integer.parseInt(str) * 1000;
        }
        String str2 = GameUtil.getSetting(12);
        if (str2 != null) {
            this.maxPlays = Integer.parseInt(str2);
            // A limit of 0 skips the play counter entirely.
            if (this.maxPlays == 0) {
                return;
            }
            // The number of plays so far is kept in the "pc" record.
            byte[] loadBytes = GameUtil.loadBytes("pc");
            if (loadBytes != null) {
                this.playCount = loadBytes[0];
            } else {
                loadBytes = new byte[1];
            }
            // Each construction counts one play. With a limit of 3, the fourth start gives 4,
            // which is above 3, so screen 1 is shown.
            this.playCount++;
            loadBytes[0] = (byte) this.playCount;
            GameUtil.saveBytes("pc", loadBytes, 1);
            if (this.playCount > this.maxPlays) {
                this.screenIndex = 1;
            }
        }
    }

    /**
     * Ignored when disabled. Command 2 unpauses and picks screen 0 or 1 by play count, and command
     * 4 stops timing and picks screen 2. Any other command returns false.
     */
    public final boolean handleCommand(int i) {
        if (!this.enabled) {
            return false;
        }
        if (i == 2) {
            GameUtil.setPaused(false);
            if (this.playCount > this.maxPlays) {
                this.screenIndex = 1;
            } else {
                this.screenIndex = 0;
            }
            return true;
        }
        if (i == 4) {
            this.timing = false;
            this.screenIndex = 2;
            return true;
        }
        return false;
    }

    public final void buildScreens() {
        String status;
        String text = GameUtil.getText(249);
        if (this.maxPlays > 0) {
            // The remaining plays are maxPlays - playCount + 1, so a limit of 3 on the first play
            // shows 3.
            text = new StringBuffer().append(text).append("\\n").append(GameUtil.format(GameUtil.getText(250), new String[]{new StringBuffer().append("").append((this.maxPlays - this.playCount) + 1).toString()})).toString();
            status = this.playCount > this.maxPlays ? GameUtil.getText(251) : GameUtil.getText(252);
        } else {
            status = GameUtil.getText(252);
        }
        String str = null;
        String str2 = null;
        if (this.hasLink) {
            GameUtil.showPrompt(24, 253, null, 0);
            str = new StringBuffer().append(status).append("\\n").append(GameUtil.getText(254)).toString();
            str2 = GameUtil.getText(255);
        } else {
            str2 = GameUtil.getText(256);
            str = new StringBuffer().append(status).append("\\n").append(str2).toString();
        }
        this.screens = new TextWrapper[3];
        String text2 = GameUtil.getText(257);
        this.screens[0] = new TextWrapper();
        this.screens[0].setLayout(1, 2, 0);
        this.screens[0].addLabel(text2, (Image) null, 1);
        // Screen 0 carries the trial text and item 1, the continue choice.
        this.screens[0].addEntry(1, 1, text, (Image[]) null, 0);
        this.screens[0].addItem(1, 0);
        this.screens[0].setSize(GameUtil.getWidth(), GameUtil.getHeight());
        this.screens[1] = new TextWrapper();
        this.screens[1].setLayout(1, 2, 0);
        this.screens[1].addLabel(text2, (Image) null, 1);
        this.screens[1].addEntry(1, 1, str, (Image[]) null, 0);
        // Screen 1 offers the link, when there is one, and item 6, which exits.
        if (this.hasLink) {
            this.screens[1].addItem(24, 0);
        }
        this.screens[1].addItem(6, 1);
        this.screens[1].setSize(GameUtil.getWidth(), GameUtil.getHeight());
        this.screens[2] = new TextWrapper();
        this.screens[2].setLayout(1, 2, 0);
        this.screens[2].addLabel(text2, (Image) null, 1);
        this.screens[2].addEntry(1, 1, str2, (Image[]) null, 0);
        if (this.hasLink) {
            this.screens[2].addItem(24, 0);
        }
        // Screen 2 exits when the plays are used up and otherwise offers item 5, which continues.
        if (this.playCount > this.maxPlays) {
            this.screens[2].addItem(6, 1);
        } else {
            this.screens[2].addItem(5, 1);
        }
        this.screens[2].setSize(GameUtil.getWidth(), GameUtil.getHeight());
    }

    public final void advanceTimer(int i) {
        // With a 60000 ms limit and 100 ms steps, the limit is passed on the 601st step. Screen 1
        // is then selected and the engine goes to state 5.
        if (this.timing && this.timeLimit != 0) {
            this.elapsed += i;
            if (this.elapsed > this.timeLimit) {
                this.screenIndex = 1;
                this.timing = false;
                Engine.getInstance().gotoState(5);
            }
        }
    }

    public final int update(int i) {
        if (!this.enabled) {
            return 2;
        }
        if (this.exiting) {
            return 0;
        }
        int result = 0;
        if (this.screens == null) {
            buildScreens();
        }
        // A newly selected screen is only opened on this frame; its commands are read from the
        // next frame on.
        if (this.current == null || this.current != this.screens[this.screenIndex]) {
            this.current = this.screens[this.screenIndex];
            this.current.open();
        } else {
            int[] command = this.current.update(i);
            if (command != null) {
                // Commands 1 and 5 continue and start the timer, 24 opens the link and then exits,
                // and 6 exits.
                if (command[1] == 1) {
                    result = 4;
                    this.timing = true;
                } else if (command[1] == 24) {
                    Engine.openLink(this.link);
                    this.exiting = true;
                } else if (command[1] == 5) {
                    result = 4;
                    this.timing = true;
                } else if (command[1] == 6) {
                    this.exiting = true;
                }
            }
        }
        // On continue, the screens are dropped and screenIndex goes back to 0, so the next use
        // rebuilds them.
        if (result != 0) {
            this.screenIndex = 0;
            GameUtil.clearState();
            this.current = null;
            this.screens = null;
        }
        if (this.exiting) {
            try {
                Engine.getInstance().destroyApp(false);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public final void paint(Graphics graphics) {
        if (!this.enabled || this.exiting) {
            return;
        }
        if (this.current != null) {
            this.current.paintAt(graphics, 0, 0);
        }
    }

    public final void handleKey(int i, int i2) {
        if (!this.enabled || this.exiting) {
            return;
        }
        if (this.current != null) {
            this.current.handleKey(i, i2);
        }
    }

    public final void run() {
    }

    /**
     * Null while disabled, which hides item 0 of the main menu.
     */
    public final String getMenuLabel() {
        if (!this.enabled) {
            return null;
        }
        return GameUtil.getText(45);
    }

    public final int getStartState() {
        if (!this.enabled) {
            return 2;
        }
        return 4;
    }
}
