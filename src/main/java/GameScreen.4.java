import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase implements Thresholds {

    private static Display display;
    private static int currentState;
    private static int mode;
    private static boolean hasScript;
    private static boolean paused;
    public static int frameCount;
    public static int cursorY2;
    static int canvasHeight;
    static int designWidth;
    static int bonusCount;
    static int lives2;
    static int frameCount2;
    public static int levelX;
    public static int levelY;
    private static int eventFlags;
    static Actor activeSprite;
    static int[] counters = new int[4];
    private static int lastEvent;
    private static int movePhase = -1;
    private static int currentLevel = -1;
    private static int gameTimer;
    private static int bonusTimer;
    private static int[] groupSizes = {
        0, 100
    };
    private static int pendingAction = -1;
    private static boolean pendingLoop;
    private static int stage;
    private static int menuStep;
    private static int lives;
    private static int bombs;
    private static int cursorX = -1;
    private static int cursorY = -1;
    private static boolean flashing = false;
    private static int[] levelScores = new int[10];
    private static int tabIndex;
    private static int actionType;
    private static boolean canContinue = false;
    private static int difficulty2 = 0;
    private static int groupEnd = -1;
    private static int[] iconIds = {
        143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153
    };
    private static int[] soundMenuItems = {
        164, 165, 167
    };
    private static int[][] allCodes = {
        GameScreen.tableA, GameScreen.soundMenuItems, GameScreen.tableB, GameScreen.tableC
    };
    private static boolean flagA = false;
    private static boolean actionLatched = false;
    private static int gameMode;
    private static int choice;
    private static boolean isNewGame;
    private static int messageWidth;
    private static int levelScore = 0;
    private static int killCount = 0;
    private static int hitCount = 0;
    private static int bonusScore = 0;
    public static int coinCount = 0;
    public static int deathCount = 0;
    public static int bonusFlags;
    // Five high-score entries per level
    private static int[] codeStates = new int[55];
    private int[] animIds = {
        167, 168, 169, 170, 242, 243, 244, 245
    };
    private static boolean blinking = false;
    private static boolean overlayShown = false;
    private static Actor activeScreen;
    public static final int[][] itemSlots = {
        {-1}, {17}, {-1}, {20}, {-1}, {23}, {-1}, {26}, {-1}, {29}, {32, 35}
    };
    private static int[] indexTable = {
        18, 21, 24, 27, 30, 33, 36
    };
    private static int menuPhase;
    private static int pendingItem;
    private static int cursorPos;
    private static boolean resourcesReady;
    public static Animation[] sprites;
    /**
     * codeStates holds five times per level (index level * 5 + row); the score screen and
     * insertHighScore both use that layout, so its size bounds the valid level range to 0..10.
     */
    private static Animation[] layers;
    public static Animation[] fonts;
    private static Animation bannerSprite;
    private static Animation backgroundSprite;
    private static Animation titleSprite;
    private static String labelText;
    private static int colSpan;
    private static long fadeLevel2;
    private boolean initialized = false;
    private static boolean dirty = false;
    private static byte[] levelData;
    // Low byte: tile type; 0x100, 0x200, 0x400: property flags
    private static int[] pairTable = {
        0, 256, 0, 1025, 1, 513, 3, 259, 2, 258, 514
    };
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static byte[] bufferC;
    private static byte[] bufferD;
    private static byte[] bufferE;
    private static byte[] bufferF;
    public static Actor[] levelActors;
    public static int levelActorCount;
    public static Actor[] activeActors = new Actor[400];
    public static int activeCount;
    private static Actor[] actors2 = new Actor[200];
    private static int actorCount;
    private static int removedCount;
    private static short[] removedIds = new short[1500];
    private static boolean actorsDirty;
    private static byte[] tileData;
    static int heldKeys;
    static int pressedKeys;
    private static int blinkTime;
    private static int blinkCount;
    private static byte[] extraData;
    static boolean canFire;
    private static int ballY;
    private static boolean cameraMoving = false;
    private static Actor bossObject = null;
    private static int bossAnimFrame = 0;
    private static boolean aimed = false;
    private static int chargeCounter = 0;
    private static int chargeMax = 0;
    private static int fadeTarget;
    private static int fadeMode;
    private static int fadeLevel3;
    static boolean debugOn = false;
    private static int laneA;

    private void runLevelMode(int step) {
        if (step == 0) {
            setIcons(41, 39, false);
            colSpan = 1;
            fadeLevel2 = 0;
            blinking = true;
            // bonusTimer becomes the last slot up to gameTimer whose required flag bit is set;
            // slots with -1 impose no requirement, and the first unset flag stops the scan.
            for (int i = 0; i <= gameTimer; i++) {
                if (itemSlots[i][0] < 0) continue;
                if (((bonusFlags >> ((itemSlots[i][0] - 17) / 3)) & 0x01) == 0) break;
                bonusTimer = i;
            }
            if (currentLevel < 0) currentLevel = 0;
            // The selected level is clamped to 0..bonusTimer, so only unlocked levels can be
            // chosen.
            if (bonusTimer < currentLevel) currentLevel = bonusTimer;
            difficulty2 = getGroupIndex(currentLevel);
            levelScores[9] = getGroupOffset(currentLevel);
            groupEnd = getGroupIndex(bonusTimer);
            GameScreen.refreshMenu();
            dirty = true;
        }
        if (step == 1) {
            GameScreen.handleMenuInput();
            if (GameScreen.hasKey(49184, false) && canContinue) {
                currentLevel = getTabOffset(tabIndex);
                actionType = 4;
                lives = 26;
            }
            if (GameScreen.hasKey(65536, false)) {
                GameScreen.setMode(6);
                blinking = false;
                if (bombs == 27) {
                    playSample(0, 0, true);
                }
            }
            GameScreen.updateFade(true);
        }
        if (step == 2 && (dirty || GameBase.forceRedraw)) {
            GameScreen.drawBackground();
            GameScreen.paintTabs();
            setClip(0, 0, getScreenWidth(), getScreenHeight());
        }
    }

    private static void runScoreMode(int step) {
        if (step == 0) {
            setIcons(41, 43, false);
            GameScreen.loadTitleImage();
            GameScreen.dirty = true;
        }
        if (step == 1) {
            if (GameScreen.hasKey(49184, false)) {
                GameScreen.actionType = 1;
                GameScreen.lives = 13;
                GameScreen.menuStep = 1;
            } else if (GameScreen.hasKey(65536, false)) {
                GameScreen.actionType = 4;
                GameScreen.lives = 21;
            }
            GameScreen.updateFade(true);
        }
        if (step == 2 && (dirty || GameBase.forceRedraw)) {
            GameScreen.drawBackground();
            backgroundSprite.paintFrame(graphics, 0, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0, 0, 0x0);
            bannerSprite.paintFrame(graphics, 12, 0, 7, 7, 0, 0, 0x0);
            fonts[0].drawString(GameBase.graphics, getString(iconIds[currentLevel]), 10 + getScreenWidth() >> 1, 11, Graphics.HCENTER | Graphics.VCENTER);
            int rowY = 52;
            fonts[0].setPalette(0x4);
            fonts[0].drawString(GameBase.graphics, getString(212), getScreenWidth() >> 1, rowY, Graphics.HCENTER | Graphics.VCENTER);
            rowY += 30;
            for (int row = 0; row < 5; row++) {
                fonts[0].setPalette(0x1);
                backgroundSprite.paintFrame(graphics, 20, 0, (getScreenWidth() >> 1), rowY - 13, 0, 0, 0x0);
                fonts[0].drawString(GameBase.graphics, getString(213 + row), (getScreenWidth() >> 1) - 50, rowY, Graphics.HCENTER | Graphics.VCENTER);
                fonts[0].drawString(GameBase.graphics, formatTimeOrPlaceholder((long) codeStates[currentLevel * 5 + row]), (getScreenWidth() >> 1) + 30, rowY, Graphics.HCENTER | Graphics.VCENTER);
                rowY += 40;
            }
        }
	}

    /**
     * Inserts score into the current level's five-entry table, where lower is better and a value
     * of 0 or less means empty; returns the rank 0..4, or -1 if not placed.
     */
    private static int insertHighScore(long score) {
        if (score <= 0) return -1;
        int[] ranked = new int[5];
        int insertAt = -1;
        int src = 0;
        for (int dst = 0; dst < 5; dst++) {
            // The new score goes before the first entry that is worse or empty; entries after it
            // shift down one place, and the last one drops off.
            if ((codeStates[currentLevel * 5 + src] > score || codeStates[currentLevel * 5 + src] <= 0) && insertAt < 0) {
                ranked[dst] = (int) score;
                insertAt = dst;
            } else {
                ranked[dst] = codeStates[currentLevel * 5 + src];
                src++;
            }
        }
        for (int dst = 0; dst < 5; dst++) {
            codeStates[currentLevel * 5 + dst] = ranked[dst];
        }
        return insertAt;
    }

    /**
     * Maps a level index to the group whose cumulative length covers it; for example, with group
     * lengths 11, 3, ... level 12 gives group 1. Past all four groups it returns 4.
     */
    private static int getGroupIndex(int level) {
        int remaining = 0;
        int rest = level;
        for (int group = 0; group < 4; group++) {
            if ((rest -= allCodes[group].length) < 0) return remaining;
            remaining = group + 1;
        }
        return 4;
    }

    /**
     * Returns the level's offset within group difficulty2, so difficulty2 must already be set from
     * getGroupIndex for the same level.
     */
    private static int getGroupOffset(int level) {
        int offset = level;
        for (int group = 0; group < difficulty2; group++) {
            offset -= allCodes[group].length;
        }
        return offset;
    }

    private void runMenuMode(int step) {
        if (step == 0) {
            GameScreen.loadTitleImage();
            setIcons(-1, 43, false);
            if (activeScreen == null) {
                activeScreen = new Actor();
                if (sprites[6] != null) {
                    activeScreen.animation = sprites[6];
                }
            }
            menuPhase = 3;
            GameScreen.dirty = true;
        }
        if (step == 3) {
            activeScreen = null;
        }
        if (step == 1) {
            if (GameScreen.hasKey(49184, false) && menuPhase != 2 && menuPhase != 4) {
                // Confirm skips the unlock animation and sets every flag this slot grants at once.
                for (int i = 0; i < itemSlots[movePhase].length; i++) {
                    // Each item id 17, 20, 23, ... maps to bit (id - 17) / 3; for example, 29
                    // gives bit 4.
                    if (((bonusFlags >> ((itemSlots[movePhase][i] - 17) / 3)) & 0x01) == 0) {
                        bonusFlags |= 1 << ((itemSlots[movePhase][i] - 17) / 3);
                    }
                }
                menuPhase = 2;
                return;
            }
            switch(menuPhase) {
                case 0:
                    // Each animation phase only moves on once the current action reaches its last
                    // frame.
                    if (activeScreen.getFrame() == activeScreen.getFrameCount() - 1) {
                        activeScreen.setAction(pendingItem, 0);
                        menuPhase = 1;
                        for (int i = 0; i < indexTable.length; i++) {
                            cursorPos = 48 + i * 24;
                            if (indexTable[i] == pendingItem) break;
                        }
                    }
                    break;
                case 1:
                    if (activeScreen.getFrame() == activeScreen.getFrameCount() - 1) {
                        // pendingItem is the slot id plus one, so subtracting 1 recovers the id
                        // before the bit is computed.
                        bonusFlags |= 1 << ((pendingItem - 1 - 17) / 3);
                        menuPhase = 3;
                    }
                    break;
                case 2:
                    if (GameScreen.hasKey(49184, false)) {
                        if (bonusFlags == 1) {
                            labelText = getString(204);
                            labelText = fonts[0].wrapText(labelText, 160);
                        } else {
                            labelText = getString(225);
                            labelText = fonts[0].wrapText(labelText, 160);
                        }
                        menuPhase = 4;
                    }
                    break;
                case 3:
                    // Phase 3 plays the next item this slot grants whose flag is still unset; once
                    // all are set it shows the summary in phase 2.
                    for (int i = 0; i < itemSlots[movePhase].length; i++) {
                        if (((bonusFlags >> ((itemSlots[movePhase][i] - 17) / 3)) & 0x01) == 0) {
                            menuPhase = 0;
                            activeScreen.setAction(itemSlots[movePhase][i], 0);
                            pendingItem = itemSlots[movePhase][i] + 1;
                            return;
                        }
                    }
                    menuPhase = 2;
                    break;
                case 4:
                    if (GameScreen.hasKey(49184, false)) {
                        advanceLevel();
                    }
                    break;
                default:
                    break;
            }
            activeScreen.tick(frameTime);
            updateFade(true);
        }
        if (step == 2) {
            GameScreen.drawBackground();
            fillPixelBuffer(0x80ffffff);
            GameScreen.fillTiles(0, 53, GameBase.getScreenWidth(), 200 + 2);
            backgroundSprite.paintFrame(graphics, 2, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0, 0, 0x0);
            backgroundSprite.paintFrame(graphics, 3, 0, GameBase.getScreenWidth() >> 1, GameBase.getScreenHeight() >> 1, 0, 0, 0x0);
            bannerSprite.paintFrame(graphics, 12, 0, 5, 43, 0, 0, 0x0);
            fonts[0].setPalette(0x4);
            fonts[0].drawString(GameBase.graphics, GameBase.getString(200), getScreenWidth() >> 1, 48, Graphics.HCENTER | Graphics.VCENTER);
            if (menuPhase != 4) {
                for (int i = 0; i < indexTable.length; i++) {
                    int rowY = 48 + i * 24;
                    // A locked item shows frame 38 instead of its own icon.
                    if (((bonusFlags >> i) & 0x01) == 0) {
                        sprites[6].paintFrame(graphics, 38, 0, rowY, 220, 0, 0, 0x0);
                        continue;
                    }
                    sprites[6].paintFrame(graphics, indexTable[i], 0, rowY, 220, 0, 0, 0x0);
                }
            }
            if (menuPhase == 0) {
                activeScreen.setPosition(getScreenWidth() >> 1, getScreenHeight() >> 1);
                activeScreen.paint();
            } else if (menuPhase == 1) {
                activeScreen.setPosition(cursorPos, 220);
                activeScreen.paint();
            } else if (menuPhase == 2) {
                String suffix = GameBase.getString(202);
                if (itemSlots[movePhase].length > 1) {
                    suffix = GameBase.getString(203);
                }
                fonts[0].drawWrapped(GameBase.graphics, GameBase.getString(201) + suffix, getScreenWidth() >> 1, getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else if (menuPhase == 4) {
                if (labelText != null) {
                    fonts[0].drawWrapped(GameBase.graphics, labelText, getScreenWidth() >> 1, getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    GameScreen(Object object, Object object2) {
        super(object, object2);
        GameBase.mapKey(false, 50, 8);
        GameBase.mapKey(false, 52, 10);
        GameBase.mapKey(false, 54, 12);
        GameBase.mapKey(false, 56, 14);
        GameBase.mapKey(false, 53, 11);
        display = Display.getDisplay(GloftSOUN.instance);
        GameScreen.mode = -1;
        GameScreen.hasScript = false;
        GameScreen.paused = true;
        GameScreen.frameCount = 0;
        GameScreen.cursorY2 = 0;
        GameScreen.currentState = 1;
    }

    final void update() {
        GameScreen _lthis   = this;
        // pressedKeys keeps only bits that are down this frame but were not down last frame; this
        // must run before heldKeys is overwritten with the new state.
        GameScreen.pressedKeys = ~GameScreen.heldKeys & GameScreen.blinkTime;
        GameScreen.heldKeys   =  GameScreen.blinkTime;
        if (GameScreen.currentState == 13) {
            // A held 0x4020 key counts up chargeCounter while the camera is moving; when it
            // reaches chargeMax the aim is cleared, and the key bits are consumed either way so
            // later code does not see them.
            if (GameScreen.cameraMoving && canFire && (bossAnimFrame >= 16 || bossObject == null) && GameScreen.hasKey(0x4020, false)) {
                if (++chargeCounter >= chargeMax) {
                    GameScreen.ballY = 0;
                    GameScreen.cameraMoving = false;
                    GameScreen.aimed = false;
                }
                GameScreen.blinkTime &= ~0x4020;
            }
            // While PlayerUnit.pendingCount is above zero, the keys in pendingIndex are masked out
            // each frame, so the player cannot act on them until the count runs out.
            if (PlayerUnit.pendingCount > 0) PlayerUnit.pendingCount--;
            if (PlayerUnit.pendingCount != 0) {
                heldKeys &= ~PlayerUnit.pendingIndex;
                pressedKeys &= ~PlayerUnit.pendingIndex;
            }
        }
        // Delayed sample start, ten frames after it was queued
        if (pendingAction != -1 && frameCount - laneA == 10) {
            // Samples never start in states 11 and 13; laneA is still reset, so the queued action
            // stays pending but no longer matches the ten-frame test.
            if (currentState != 11
                    && currentState != 13) {
                try {
                    if (pendingAction >= 0) {
                        playSample(0, pendingAction, pendingLoop);
                        pendingAction = -1;
                    }
                } catch (Exception e) {
                }
            }
            laneA = 0;
        }
        // paused is set after every state switch, so the new state gets its step 0 setup exactly
        // once, with frame counters reset, before any step 1 update.
        if (GameScreen.paused) {
            GameScreen.paused = false;
            GameScreen.frameCount = 0;
            GameScreen.cursorY2 = 0;
            pendingAction = -1;
            _lthis.runState(0);
        }
        // While flagA is set, a modal dialog takes the keys; the state's own update (step 1) only
        // runs after the dialog clears flagA, with all key bits zeroed so the closing press does
        // not carry into the state.
        if (flagA) {
            if (gameMode == 1 && !actionLatched
                && (GameScreen.hasKey(2304, false)
                    || GameScreen.hasKey(1028, false))) {
                // Left or right toggles between the two options, 0 and 1, so the modulo keeps
                // choice in that range.
                choice = (choice + 1) % 2;
                dirty = true;
            }
            if (GameScreen.hasKey(49184, false)) {
                actionType = 3;
                actionLatched = true;
            }
            if (gameMode == 1 && isNewGame && GameScreen.hasKey(65536, false)) {
                actionLatched = true;
                actionType = 3;
                choice = 0;
            }
            GameScreen.updateFade(true);
            if (dirty) {
                _lthis.runState(2);
                if (flagA) {
                    Graphics gfx = graphics;
                    // The dialog clip opens from the centre as fadeLevel2 grows; for example, at
                    // fadeLevel2 150 on a 240-wide screen the clip is 120 pixels wide, starting at
                    // x 60.
                    int barWidth = (int)(GameScreen.fadeLevel2 * GameBase.getScreenWidth() / 300);
                    setClip((GameBase.getScreenWidth() - barWidth) >> 1, 0, barWidth, getScreenHeight());
                    {
                        {
                            int panelH = messageWidth + 40;
                            if (gameMode == 0) {
                                fillPixelBuffer(0x80ffffff);
                                fillTiles(0, 160 - (panelH >> 1), 240, panelH);
                                setColor(0xffffffff);
                                drawRect(0, 160 - (panelH >> 1), 240, panelH);
                                fonts[0].drawWrapped(gfx, labelText, getScreenWidth() >> 1, 160, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (gameMode == 1) {
                                // The yes/no variant adds room for two 46-pixel option rows below
                                // the message.
                                panelH += 46 * 2;
                                fillPixelBuffer(0x80ffffff);
                                fillTiles(0, 160 - (panelH >> 1), 240, panelH);
                                setColor(0xffffffff);
                                drawRect(0, 160 - (panelH >> 1), 240, panelH);
                                backgroundSprite.paintFrame(gfx, 18, 0, getScreenWidth() >> 1, 160 - (panelH >> 1) - 20, 0, 0, 0);
                                fonts[0].setPalette(0x4);
                                int textY = 160 - (panelH >> 1) + 20 + (messageWidth >> 1);
                                fonts[0].drawWrapped(gfx, labelText, getScreenWidth() >> 1, textY, Graphics.HCENTER | Graphics.VCENTER);
                                int optionY = textY + ((messageWidth >> 1) + 16 + 30);
                                fonts[0].prepareText(getString(45));
                                int blinkA = 0;
                                int blinkB = 0;
                                if (actionType == 3 && frameCount % 2 == 1) {
                                    if (choice == 1) blinkA = 1; else blinkB = 1;
                                }
                                backgroundSprite.paintFrame(gfx, choice == 1 ? 15 : 16, blinkA, getScreenWidth() >> 1, optionY - 13, 0, 0, 0);
                                fonts[0].setPalette(choice == 1 ? 1 : 0);
                                fonts[0].drawString(gfx, getString(45), getScreenWidth() >> 1, optionY, Graphics.HCENTER | Graphics.VCENTER);
                                optionY += 30;
                                backgroundSprite.paintFrame(gfx, choice == 0 ? 15 : 16, blinkB, getScreenWidth() >> 1, optionY - 13, 0, 0, 0);
                                fonts[0].setPalette(choice == 0 ? 1 : 0);
                                fonts[0].drawString(gfx, getString(46), getScreenWidth() >> 1, optionY, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                    }
                    Graphics gfx2 = graphics;
                    // The dialog swaps in its own soft-key icons for painting, then restores the
                    // icons the state had set, so the state underneath keeps its icons.
                    int savedY = cursorY;
                    int savedX = cursorX;
                    boolean savedFlashing = flashing;
                    if (GameScreen.gameMode == 1) {
                        if (GameScreen.isNewGame) {
                            GameScreen.setIcons(41, 39, true);
                        } else {
                            GameScreen.setIcons(-1, 39, true);
                        }
                    } else {
                        GameScreen.setIcons(-1, 40, true);
                    }
                    GameScreen.paintIcons(gfx2);
                    GameScreen.setIcons(savedY, savedX, savedFlashing);
                }
            }
            if (!flagA) {
                GameScreen.heldKeys = 0;
                GameScreen.pressedKeys = 0;
                GameScreen.blinkTime = 0;
                _lthis.runState(1);
            }
        } else {
            _lthis.runState(1);
            if (!flagA) {
                _lthis.runState(2);
                GameScreen.paintIcons(graphics);
            }
        }
        // A requested mode change is applied at the end of the frame: the old state gets step 3
        // for teardown, then the next frame starts the new state via paused.
        if (GameScreen.hasScript) {
            _lthis.runState(3);
            GameScreen.hasScript = false;
            GameScreen.paused = true;
            GameScreen.currentState = GameScreen.mode;
            GameScreen.mode = -1;
        }
        GameScreen.frameCount++;
        GameScreen.cursorY2 += frameTime;
        AudioTileManager.processQueue();
        // If blinkCount was set during this frame, the raw key state is cleared so the keys are
        // not seen as held on the next frame.
        if (blinkCount != 0) GameScreen.blinkTime = 0;
        blinkCount = 0;
    }

    private static void initSprites() {
        if (GameScreen.sprites == null) {
            GameScreen.sprites = new Animation[64];
            for (int i = 0; i < GameScreen.sprites.length; i++) {
                GameScreen.sprites[i] = new Animation();
            }
        } else {
            for (int i = 0; i < GameScreen.sprites.length; i++) {
                // Sprites 0, 2, 3 and 19 survive a reset; every other slot is replaced by a new,
                // empty Animation.
                if (i == 0 || i == 3 || i == 2
                    || i == 19) {
                    continue;
                }
                GameScreen.sprites[i] = null;
                GameScreen.sprites[i] = new Animation();
            }
        }
    }

    private static void loadTitleImage() {
        if (titleSprite == null) {
            GameBase.openResource("/5");
            titleSprite = loadSprite(1, 3, false, false);
            GameBase.closeResource();
        }
    }

    private static void drawBackground() {
        if (titleSprite != null
            && GameScreen.menuStep != 0) {
            titleSprite.paintFrame(
                GameBase.graphics, 1, 0, 120, 160,
                0, 0, 0);
        } else {
            GameBase.setColor(0);
            GameBase.fillRect(0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight());
        }
    }

    private static void releaseResources() {
        switch (GameScreen.stage) {
        case 1: {
            levelData = null;
            clearSavedState();
            extraData = null;
            clearLevelState();
            PlayerUnit.suspended = false;
            break;
        }
        case 2: {
            // New arrays, not cleared ones, so references still held elsewhere keep their old
            // contents.
            GameScreen.activeActors = new Actor[400];
            GameScreen.activeCount = 0;
            GameScreen.actors2 = new Actor[200];
            GameScreen.actorCount = 0;
            GameScreen.levelActors = null;
            GameScreen.levelActorCount = 0;
            Actor.resetAll();
            PlayerUnit.resetState();
            GameScreen.releaseActiveSprite();
            GameScreen.levelScore = 0;
            GameScreen.killCount = 0;
            GameScreen.hitCount = 0;
            GameScreen.coinCount = 0;
            GameScreen.deathCount = 0;
            GameScreen.bonusScore = 0;
            GameScreen.fadeMode = 0;
            GameScreen.fadeLevel3 = 0;
            GameScreen.fadeTarget = 0;
            GameScreen.debugOn = false;
            break;
        }
        case 3: {
            GameScreen.initSprites();
            if (lives == 6) {
                GameBase.openResource("/7");
                sprites[30] = loadSpriteInto(sprites[30], 30, 1, false, false);
                GameBase.closeResource();
            }
            break;
        }
        case 4: {
            bufferA = null;
            bufferB = null;
            bufferC = null;
            bufferD = null;
            bufferE = null;
            bufferF = null;
            tileData = null;
            AudioTileManager.activateLayer(0);
            AudioTileManager.activateLayer(1);
            layers = null;
            break;
        }
        default:
            break;
        }
    }

    private static int getTileType(int index) {
        return pairTable[index] & 0xFF;
    }

    private static boolean isPassableTile(int index) {
        if ((pairTable[index] & 0x400) != 0) return true;
        return false;
    }

    static boolean isVisibleTile(int index) {
        if (Actor.current == null) {
            if ((pairTable[index] & 0x100) != 0) return true;
            return false;
        } else {
            if (PlayerUnit.hasActionFlag(2)) return false;
            return true;
        }
    }

    private static boolean isTileOne(int index) {
        if ((pairTable[index] & 0xFF) != 1) return false;
        return true;
    }

    private static boolean isTileTwo(int index) {
        if ((pairTable[index] & 0xFF) != 2) return false;
        return true;
    }

    static boolean isSpecialTile(int index) {
        if ((pairTable[index] & 0x200) != 0) return true;
        return false;
    }

    private static boolean isTileThree(int index) {
        if ((pairTable[index] & 0xFF) != 3) return false;
        return true;
    }

    static boolean isSolidSpecial(int index) {
        if ((pairTable[index] & 0x02) != 0 && (pairTable[index] & 0x200) != 0)
            return true;
        return false;
    }

    static void addActor(Actor actor) {
        // A full list drops the actor after a console message, so the actor never enters the
        // level.
        if (GameScreen.levelActorCount < 1500) {
            GameScreen.levelActors[GameScreen.levelActorCount] = actor;
            GameScreen.levelActorCount++;
        } else {
            System.out.println("Actors number overstep MAX_LEVEL_ACTOR!");
        }
    }

    // Marks the actor for removal; compactActors() drops it later
    static void removeActor(Actor actor) {
        if (actor != null) {
            if (actor.id != -1 && GameScreen.removedCount < GameScreen.removedIds.length)
                GameScreen.removedIds[GameScreen.removedCount++] = (short) actor.id;
            ((AudioTileManager) actor).flags |= 0x40000;
            // The removed flag and actorsDirty defer the list change to compactActors, so the
            // array is not changed while callers iterate over it.
            GameScreen.actorsDirty = true;
            // Removing the held active sprite, a type 40 actor in state 1, also releases it here
            // so it is not left dangling.
            if (actor.type == 40
                && actor.state == 1 && GameScreen.activeSprite == actor) {
                GameScreen.activeSprite.state = 0;
                GameScreen.activeSprite = null;
                actor.onRelease();
            }
        }
    }

    /**
     * Compacts in place and keeps order: kept is the next free index, and every slot from kept up
     * to the old count ends up null.
     */
    private static void compactActors() {
        if (GameScreen.actorsDirty) {
            int read = 0, written = 0, kept = 0;
            for (int i = 0; i < GameScreen.levelActorCount; i++) {
                if ((((AudioTileManager) GameScreen.levelActors[i]).flags & 0x40000) != 0) {
                    GameScreen.levelActors[i] = null;
                    continue;
                }
                if (kept != i) {
                    GameScreen.levelActors[kept] = GameScreen.levelActors[i];
                    GameScreen.levelActors[i] = null;
                }
                kept++;
            }
            GameScreen.levelActorCount = kept;
        }
        GameScreen.actorsDirty = false;
    }

}
