import javax.microedition.lcdui.Graphics;

/**
 * The game's menus: the main menu (screens 0 and 1), level selection (8), the yes/no screen (25),
 * the demo screen (27) and the pause menu (29). GameScreen names the screen to show in `screen`;
 * the menu opens it, moves its cursor with select() and carries out its entries with update().
 */
public final class ImageCache {
    /** An entry is shown while both bits are set; its action and string id stand below them. */
    private static final int SHOWN = 0x03000000;
    private static final int PLAY = 1;
    private static final int BUY = 2;
    private static final int MORE = 3;
    private static final int LEVELS = 4;
    private static final int SOUND = 5;
    private static final int HELP = 6;
    private static final int ABOUT = 7;
    private static final int EXIT = 8;
    private static final int RESUME = 9;
    private static final int QUIT = 10;
    private static final int LATER = 11;
    // string ids of the entries and questions
    private static final int TEXT_PLAY = 250;
    private static final int TEXT_BUY = 251;
    private static final int TEXT_MORE = 252;
    private static final int TEXT_LEVELS = 253;
    private static final int TEXT_SOUND = 254;
    private static final int TEXT_HELP = 255;
    private static final int TEXT_ABOUT = 256;
    private static final int TEXT_EXIT = 257;
    private static final int TEXT_RESUME = 258;
    private static final int TEXT_QUIT = 259;
    private static final int TEXT_LATER = 260;
    private static final int TEXT_ON = 261;
    private static final int TEXT_OFF = 262;
    private static final int TEXT_EXIT_QUESTION = 263;
    private static final int TEXT_QUIT_QUESTION = 264;
    private static final int TEXT_BUY_QUESTION = 265;
    private static final int TEXT_LEVEL = 266;
    private static final int TEXT_LOCKED = 267;

    /** The screen GameScreen wants shown. */
    public static int screen;
    /** The entries of every screen: main menu 0-7, pause menu 8-11, demo screen 12-13. */
    public static int[] allEntries = new int[24];
    /** Frames left before the cursor blinks. */
    public static int blinkTimer;
    /** The text area of the menu panel: the body box of the panel's frame. */
    public static short[] textBox = new short[5];
    /** On level selection: the highlighted level plus 7, as drawOverlay compares it with bestLevel. */
    public static int maxLevel;
    /** The highlighted entry; GameScreen reads the demo screen's answer from it. */
    public static int selection;
    /** The next screen opens on `selection` rather than on its first entry. */
    public static boolean selectionLocked;
    public static boolean selectionChanged;
    /** Levels that the game passes over when the one before ends. */
    public static int[] skippedLevels = new int[0];
    /** The level selection cursor: the level the game last reached. */
    private static int levelCursor;

    /** The screen open now. */
    public int activeScreen = -1;
    /** The panel's opening animation has ended: the menu takes keys. */
    public boolean ready;
    /** The screen is open; GameScreen clears it to have the menu open its screen anew. */
    public boolean active;
    public boolean visible;
    /** The screen shown, read for the soft-key labels. */
    public int state;
    private final GameScreen game;
    private final int[] entries = new int[8];
    private int count;
    /** The screen that level selection or a yes/no question came from, and the question. */
    private int asker;
    private int question;

    public ImageCache(GameScreen game) {
        this.game = game;
    }

    /** Lays out every screen's entries (load step 3). */
    public final void load() {
        // Each entry packs its action into bits 16-23 and its string id into bits 0-15. For
        // example, PLAY << 16 | TEXT_PLAY is 0x100FA. The array position decides the screen: main
        // menu 0-7, pause menu 8-11 and demo screen 12-13. open() copies these index ranges, so
        // reordering the array moves entries between screens.
        int[] main = {BUY << 16 | TEXT_BUY, PLAY << 16 | TEXT_PLAY, MORE << 16 | TEXT_MORE, LEVELS << 16 | TEXT_LEVELS,
            SOUND << 16 | TEXT_SOUND, HELP << 16 | TEXT_HELP, ABOUT << 16 | TEXT_ABOUT, EXIT << 16 | TEXT_EXIT,
            RESUME << 16 | TEXT_RESUME, SOUND << 16 | TEXT_SOUND, HELP << 16 | TEXT_HELP, QUIT << 16 | TEXT_QUIT,
            BUY << 16 | TEXT_BUY, LATER << 16 | TEXT_LATER};
        for (int i = 0; i < main.length; i++) {
            allEntries[i] = SHOWN | main[i];
        }
    }

    /** Closes the open screen and starts the panel's opening animation: the next frame opens `screen`. */
    public final void reset() {
        this.activeScreen = -1;
        this.visible = false;
        this.ready = false;
        this.game.addSprite(0, 1025, 0);
    }

    /** After a level ends: level selection opens on the level reached. */
    public static void updateLevelCursor() {
        levelCursor = GameScreen.currentLevel;
    }

    /** After the settings are saved or loaded: level selection is offered once a level is won. */
    public static void refresh() {
        for (int i = 0; i < allEntries.length; i++) {
            // This matches on the action byte rather than the slot, so every LEVELS entry follows
            // bestLevel, and bestLevel 0 hides them.
            if ((allEntries[i] >> 16 & 0xFF) == LEVELS) {
                // Only the SHOWN bits change. The action and string id stay, so a later refresh
                // can show the entry again.
                allEntries[i] = GameScreen.bestLevel > 0 ? allEntries[i] | SHOWN : allEntries[i] & ~SHOWN;
            }
        }
        levelCursor = GameScreen.currentLevel;
    }

    /** Opens the screen GameScreen asks for and moves the cursor with the up and down keys (action codes 1 and 6). */
    public final void select(int iAction) {
        // A new `screen` from GameScreen, or `active` cleared by it, reopens the screen. That
        // resets the cursor unless selectionLocked is set.
        if (this.activeScreen != screen || !this.active) {
            this.open(screen);
        }
        if (!this.ready) {
            return;
        }
        // On level selection the cursor walks every level in levelPageIds rather than the menu
        // entries, and it is kept in levelCursor rather than selection.
        int items = this.state == 8 ? GameScreen.levelPageIds.length : this.count;
        int cursor = this.state == 8 ? levelCursor : selection;
        // Action codes 1 and 2 move up, 6 and 5 move down. Adding items - 1 before the modulo
        // keeps the result non-negative, so cursor 0 of 8 wraps to 7. With no entries, or any
        // other key, nothing moves and selectionChanged is left as it was.
        if (items > 0 && (iAction == 1 || iAction == 2)) {
            cursor = (cursor + items - 1) % items;
        } else if (items > 0 && (iAction == 6 || iAction == 5)) {
            cursor = (cursor + 1) % items;
        } else {
            return;
        }
        selectionChanged = true;
        if (this.state == 8) {
            levelCursor = cursor;
            maxLevel = levelCursor + 7;
        } else {
            selection = cursor;
        }
    }

    /** Carries out the highlighted entry (fire or the left soft key) or goes back (the right soft key). */
    public final void update(int iAction) {
        // Keys are dropped while the panel animates, or while `screen` names a screen that
        // select() has not opened yet.
        if (!this.ready || this.activeScreen != screen) {
            return;
        }
        // Action codes 8 and 27 both answer yes or choose; 29 goes back.
        boolean yes = iAction == 8 || iAction == 27;
        if (this.state == 25) {
            // Yes to the pause menu's question quits to the main menu; yes to any other question
            // ends the game.
            if (yes && this.asker == 29) {
                // quit to the main menu: GameScreen leaves the pause when the panel has closed
                this.game.textRequested = false;
                this.game.slidePanelsTo(GameScreen.halfHeight, GameScreen.halfHeight, 80, 80);
            } else if (yes) {
                this.game.exitGame();
            } else if (iAction == 29 && this.asker != 29) {
                screen = this.asker;
            }
        } else if (this.state == 8) {
            // Only levels up to bestLevel start; a locked level leaves the menu as it is.
            if (yes && levelCursor <= GameScreen.bestLevel) {
                GameScreen.currentLevel = levelCursor;
                this.play();
            } else if (iAction == 29) {
                screen = this.asker;
            }
        } else if (yes && this.count > 0) {
            this.act(this.entries[selection] >> 16 & 0xFF);
        } else if (iAction == 29 && this.state <= 1) {
            this.ask(TEXT_EXIT_QUESTION);
        } else if (iAction == 29 && this.state == 27) {
            this.act(LATER);
        }
    }

    private void act(int iAction) {
        switch (iAction) {
            case PLAY:
                this.play();
                break;
            case BUY:
                this.game.openUrl(this.game.demoUrl);
                break;
            case MORE:
                this.game.openUrl(this.game.upsellUrl);
                break;
            case LEVELS:
                // This is remembered so that going back from level selection returns here.
                this.asker = this.state;
                screen = 8;
                break;
            case SOUND:
                this.game.controller.setSoundOn(!this.game.controller.isSoundOn());
                break;
            case HELP:
            case ABOUT:
                // GameScreen shows the text once the panel has closed, then comes back to this screen
                this.game.showVersion = iAction == ABOUT;
                this.game.textRequested = true;
                // The text goes back to the pause menu (GameScreen state 102) when it was asked
                // for from there.
                this.game.textFromPause = GameScreen.state == 102;
                this.game.slidePanelsTo(GameScreen.halfHeight, GameScreen.halfHeight, 80, 80);
                break;
            case EXIT:
                this.ask(TEXT_EXIT_QUESTION);
                break;
            case RESUME:
                GameScreen.state = this.game.resumeState;
                this.game.needsRedraw = true;
                this.game.playMusic(0, 1);
                break;
            case QUIT:
                this.ask(TEXT_QUIT_QUESTION);
                break;
            case LATER:
                screen = 0;
                break;
        }
    }

    /** Starts the level currentLevel: GameScreen loads it once the panel has closed. In the demo, a level past its limit opens the demo screen instead. */
    private void play() {
        // A limit of 0 lets the demo play every level. Levels count from 0, so limit 1 allows
        // levels 0 and 1, and currentLevel 2 opens the demo screen.
        if (this.game.demoEnabled && this.game.demoGameLimit > 0 && GameScreen.currentLevel > this.game.demoGameLimit) {
            screen = 27;
            // The cursor starts on the demo screen's second entry, Later (slot 13).
            selection = 1;
            selectionLocked = true;
            return;
        }
        // currentLevel must index levelPageIds.
        this.game.levelPageId = GameScreen.levelPageIds[GameScreen.currentLevel];
        GameScreen.state = 1;
        this.game.slidePanelsTo(GameScreen.halfHeight, GameScreen.halfHeight, 80, 80);
    }

    private void ask(int iQuestion) {
        // The asking screen is kept so that the answer can act on it or return to it.
        this.asker = this.state;
        this.question = iQuestion;
        screen = 25;
    }

    private void open(int iScreen) {
        this.activeScreen = iScreen;
        this.state = iScreen;
        this.active = true;
        this.visible = true;
        this.count = 0;
        // Index ranges into allEntries: the pause menu gets 8-11, the demo screen 12-13, and
        // screens 0 and 1 get 0-7. Any other screen (8, 25) gets no entries, so count stays 0.
        int first = iScreen == 29 ? 8 : iScreen == 27 ? 12 : 0;
        int last = iScreen == 29 ? 12 : iScreen == 27 ? 14 : iScreen <= 1 ? 8 : 0;
        for (int i = first; i < last; i++) {
            // A hidden entry is skipped, and an entry equal to the one before it is listed once.
            // The longest range is 8, which fits `entries`.
            if ((allEntries[i] & SHOWN) == SHOWN && (i == first || allEntries[i] != allEntries[i - 1])) {
                this.entries[this.count++] = allEntries[i];
            }
        }
        // A locked selection beyond the new screen's entries falls back to the first entry. The
        // lock holds for one opening only.
        if (!selectionLocked || selection >= this.count) {
            selection = 0;
        }
        selectionLocked = false;
        selectionChanged = true;
        // Worked out again from levelCursor on every opening.
        maxLevel = levelCursor + 7;
    }

    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        int x = GameScreen.screenWidth >> 1;
        int y = GameScreen.screenHeight >> 1;
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (this.game.menuPanelSprites != null) {
            this.game.drawFrame(g, this.game.menuPanelSprites, 0, x, y, 0);
        }
        int line = GameScreen.lineHeight + 4;
        // When textBox[2] is positive, the rows start textBox[1] below the centre; otherwise they
        // start two rows above it.
        int top = textBox[2] > 0 ? y + textBox[1] : y - line * 2;
        this.game.setGlyphs(this.game.fontGlyphs);
        // Counts 4 down to 0 once per paint, so the highlight is lighter on 3 frames of every 5.
        if (--blinkTimer < 0) {
            blinkTimer = 4;
        }
        if (this.state == 25 || this.state == 8) {
            // These screens show a single line and no entries. Levels are shown counting from 1,
            // and a level past bestLevel gets the locked label.
            String text = this.state == 25 ? this.game.readString(this.question)
                : this.game.readString(TEXT_LEVEL) + " " + (levelCursor + 1)
                    + (levelCursor > GameScreen.bestLevel ? " " + this.game.readString(TEXT_LOCKED) : "");
            this.game.drawString(g, text, x, top + line, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (this.state == 27) {
            this.game.drawString(g, this.game.readString(TEXT_BUY_QUESTION), x, top - line, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < this.count; i++) {
            int action = this.entries[i] >> 16 & 0xFF;
            String text = this.game.readString(this.entries[i] & 0xFFFF);
            if (action == SOUND) {
                text = text + " " + this.game.readString(this.game.controller.isSoundOn() ? TEXT_ON : TEXT_OFF);
            }
            if (i == selection) {
                g.setColor(blinkTimer > 1 ? 0x606060 : 0x404040);
                // A bar 120 pixels wide centred on x, one row high, behind the highlighted entry.
                g.fillRect(x - 60, top + i * line - 1, 120, line);
            }
            this.game.drawString(g, text, x, top + i * line + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
