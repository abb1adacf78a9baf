/*
 * Runs the game's screens as a state machine that update() drives once a frame. runState gives
 * each state four events: 0 on entry, 1 to update, 2 to draw and 3 on exit. setMode only queues
 * the next state, and update() switches to it at the end of the frame. The menu states share one
 * cursor and item list, a sliding panel timed by updateFade, and requested switches carried out by
 * applyPendingAction; an open Yes/No dialog takes the keys until it is answered. Level loading is
 * spread over frames by loadStep, and play (state 13) runs actors, cutscene bytecode, camera and
 * render together. Settings, ranks and best times live in one 275-byte record.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all fields are static, so every GameScreen shares them; only splashTicks, the two tip
 * tables, rewardShown, currentChapter and exiting belong to the instance.
 */
public final class GameScreen extends GameBase implements Thresholds {
    private static Display display;
    /**
     * State number that runState switches on; it only changes at the end of update(), which copies
     * pendingMode into it.
     */
    private static int currentState;
    /**
     * Next state asked for by setMode, or -1 when no switch is queued.
     */
    private static int pendingMode;
    private static boolean modeChangePending;
    /**
     * Set by the constructor and by each state switch, so the next update() first resets the frame
     * counters and runs event 0 of the new state.
     */
    private static boolean paused;
    /**
     * frameCount and elapsedTime both restart at 0 on each state entry; elapsedTime adds up
     * frameTime, so the splash times itself in those units.
     */
    public static int frameCount;
    public static int elapsedTime;
    /**
     * Drawing size used by the camera and the overlays; loadStep copies it from the screen size
     * when a level starts loading.
     */
    static int canvasWidth;
    static int canvasHeight;
    /**
     * Map size in 20-pixel tiles, read from the level's map header; getTile treats it as the
     * bounds of the collision map.
     */
    static int mapWidth;
    static int mapHeight;
    /**
     * Parallax layer size in tiles; its ratio to the map size sets how far layer 0 scrolls for a
     * given camera move.
     */
    static int parallaxWidth;
    static int parallaxHeight;
    /**
     * Top-left corner of the view in pixels; actor positions use 8-bit fixed point, so the camera
     * is shifted left by 8 when compared with them.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Largest camera x and y; for a 100-tile-wide map on a 240-pixel canvas, limitLeft is 100 * 20
     * - 240 = 1760.
     */
    public static int limitLeft;
    public static int limitTop;
    /**
     * Smallest camera x and y, set to 0 at level load and restored from a checkpoint.
     */
    public static int levelX;
    public static int levelY;
    private static int lastIndex;
    private static int eventFlags;
    /**
     * Actor held through activeSprite; releaseActiveSprite stops and releases it, and removeActor
     * clears it when a kind-40 actor in state 1 is removed.
     */
    static Actor activeSprite;
    /**
     * Visible rectangle as left, top, right, bottom in 8-bit fixed point, rebuilt every play frame
     * from cameraX and cameraY.
     */
    static int[] viewBounds = new int[4];
    /**
     * The visible rectangle widened on every side by 70 percent of the canvas width (168 pixels
     * for a 240-wide canvas), also in fixed point.
     */
    static int[] activeBounds = new int[4];
    /**
     * 0 makes play follow the player through updateCamera and 1 follows the script camera camX and
     * camY; script event type 2 sets it, and stopTask puts it back to 0.
     */
    private static int cameraMode;
    /**
     * Story level in play or selected, -1 before a game has been started; it is saved as a signed
     * byte.
     */
    private static int currentLevel = -1;
    /**
     * Level picked in time attack; it also selects which five levelStats entries hold the best
     * times.
     */
    private static int timeAttackLevel = -1;
    private static boolean progressFlag;
    /**
     * Highest story level reached; loadStep raises it when a later level loads, and it limits
     * level select, hasSavedGame and the reset row of the options.
     */
    private static int furthestLevel;
    /**
     * Highest level open in time attack, worked out in runLevelMode from furthestLevel and
     * unlockMask.
     */
    private static int timeAttackLimit;
    public static boolean demoMode = false;
    /**
     * Animated figure shown with the tips on the level loading screen; updatePhase drops it on
     * entering and on leaving that screen.
     */
    private static PlayerUnit loadingUnit;
    /**
     * Sound files read at the splash, one per id; the first byte of each entry is split off into
     * soundFormats.
     */
    private static byte[][] soundData = new byte[23][];
    private static int[] soundFormats = new int[23];
    /**
     * Only volumes[1] is read, as the group value playSample starts from before channels 0 and 1
     * set it to 100.
     */
    private static int[] volumes = {0, 100};
    /**
     * Music id cut off by hideNotify and replayed by update() ten frames after showNotify; -1 when
     * nothing is pending, and any state entry clears it.
     */
    private static int lastMusic = -1;
    /**
     * Last music id started on channel 0, and whether it loops, so it can be resumed after an
     * interruption.
     */
    private static int currentMusic = -1;
    private static boolean currentMusicLoops;
    /**
     * Work of the loading screen: updatePhase copies loadType from menuStep and the splash sets 0;
     * loadProgress counts the steps done, and loadTotal is the count that fills the bar.
     */
    private static int loadType;
    private static int loadProgress;
    private static int loadTotal;
    /**
     * Picks the loading work of state 4 (0 splash, 1 level, 2 back to the menu) and
     * drawBackground's choice; updatePhase sets it to 5 when the loading screen is left.
     */
    private static int menuStep;
    /**
     * State to switch to once the panel or the loading has finished, handed to setMode by
     * applyPendingAction.
     */
    private static int targetScreen;
    /**
     * Where options and help return to: 6 from the main menu, 11 from pause; 27 marks a
     * time-attack select opened from the result screen.
     */
    private static int stateArg;
    private static boolean loadingStarted;
    private static boolean loadComplete;
    private static boolean loadingVisible;
    private static boolean showBackground;
    private static String loadingMessage;
    /**
     * Text ids of the soft-key labels drawn by paintIcons; -1 draws nothing.
     */
    private static int leftSoftLabel = -1;
    private static int rightSoftLabel = -1;
    private static boolean flashing = false;
    /**
     * Remembered cursor rows by menu: slot 0 is the main menu (and the time-attack result menu), 5
     * pause, 8 story level select and 9 time-attack select.
     */
    private static int[] savedCursors = new int[10];
    private static int[] itemIds;
    /**
     * Entries of the menu on screen, up to 20; the low 28 bits of each hold a text id and the high
     * bits are extra flags.
     */
    private static int[] itemFlags = new int[20];
    /**
     * Selected row; menuCount rows exist, menuScroll is how many show at once and colOffset is the
     * first one shown.
     */
    private static int cursor;
    /**
     * Requested switch: 1 via the loading screen, 2 open the dialog, 3 dialog answered and
     * closing, 4 straight to targetScreen, 0 none.
     */
    private static int actionType;
    private static int menuCount;
    private static int menuScroll;
    private static int colOffset;
    /**
     * Whether the level under the level-select cursor is open and may be started.
     */
    private static boolean canContinue = false;
    private static int clipX;
    private static int clipWidth;
    private static int difficulty = 1;
    private static int pageIndex = 0;
    private static Image background = null;
    /**
     * Level group shown in level select, and the last group the player may switch to.
     */
    private static int groupStart = 0;
    private static int groupEnd = -1;
    /**
     * Fill colour of each of the four level-group tabs in paintTabs.
     */
    private static int[] highlightColors = {14835037, 1201877, 16371768, 4249262};
    /**
     * The fourth entries hold text ids 70, 71 and 72 in their low 28 bits with high bits set;
     * state 6 masks them off and sends any of the three to state 20.
     */
    private static int[] menuItems70 = {92, 69, 154, 1879048262, 73, 74, 76, 78};
    private static int[] menuItems71 = {92, 69, 154, 1879048263, 73, 74, 76, 78};
    private static int[] menuItems72 = {92, 69, 154, 1879048264, 73, 74, 76, 78};
    private static int[] menuItemsBasic = {92, 69, 154, 73, 74, 76, 78};
    /**
     * Pause menu entries, matched by text id in state 11.
     */
    private static int[] shortMenuItems = {93, 94, 73, 74, 68, 78};
    /**
     * Title text id per level, 11 entries indexed by level number.
     */
    private static int[] levelNameIds = {143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153};
    /**
     * Menu of the time-attack result screen (state 27).
     */
    private static int[] confirmItems = {219, 218, 220};
    /**
     * Row texts of level select, one per level: three levels per group except the third, which has
     * two, 11 in all; getGroupIndex, getGroupOffset and getTabOffset depend on these sizes.
     */
    private static int[] firstGroup = {164, 165, 166};
    private static int[] secondGroup = {164, 165, 167};
    private static int[] thirdGroup = {164, 165};
    private static int[] fourthGroup = {164, 165, 167};
    private static int[][] levelGroups = {firstGroup, secondGroup, thirdGroup, fourthGroup};
    /**
     * While set, update() gives the keys to the dialog and holds back the state's event 1.
     */
    private static boolean dialogOpen = false;
    /**
     * Set by update() when the dialog gets an answer; the state then checks messageId and choice
     * and clears it.
     */
    private static boolean actionLatched = false;
    /**
     * 0 shows the text only; 1 adds the two buttons whose selection is choice.
     */
    private static int dialogType;
    /**
     * Text id of the open dialog, -1 for hand-built ones that no state answers by id.
     */
    private static int messageId;
    private static String currentText;
    /**
     * 1 selects the first button (text 45) and 0 the second (text 46).
     */
    private static int choice;
    private static boolean messageCancellable;
    private static int messageHeight;
    /**
     * 256 pixels of one ARGB colour, drawn as 16 by 16 blocks by fillTiles for translucent panels.
     */
    private static int[] pixelBuffer;
    /**
     * Parts of the level result computed in state 18 and cleared by releaseResources.
     */
    private static int timeScore = 0;
    private static int itemScore = 0;
    private static int bonusScore = 0;
    private static int totalScore = 0;
    /**
     * 1 to 4, worked out from totalScore and shown as rankLetters[4 - rank].
     */
    private static int rank = 0;
    private static String[] rankLetters = {"S", "A", "B", "C"};
    /**
     * One target time per level, 11 in all, matching bestRanks and levelTypes.
     */
    private static long[] levelTargetTimes = {70000L, 165000L, 100000L, 250000L, 140000L, 200000L, 93000L, 206000L, 120000L,
            170000L, 150000L};
    /**
     * Reset by prepareLevel and by releaseResources; state 18 scores them at 300 and 200 points
     * each.
     */
    public static int coinCount = 0;
    public static int deathCount = 0;
    /**
     * Saved with the settings; playSample and the channel helpers do nothing while soundEnabled is
     * false.
     */
    private static boolean soundEnabled;
    /**
     * Set when level music should start; state 13 calls playStateSound every third frame until
     * channel 0 was free and the music could start.
     */
    private static boolean musicRequested;
    private static boolean vibrationEnabled;
    /**
     * Bit i stands for the item drawn with itemIcons[i]; a requirement value r maps to bit (r -
     * 17) / 3, so 17 gives bit 0 and 35 gives bit 6.
     */
    public static int unlockMask;
    /**
     * Saved flags: newImageHidden keeps the splash from loading the image, and secretFound keeps
     * state 14 from offering its hidden screen.
     */
    private static boolean newImageHidden;
    private static boolean secretFound;
    /**
     * Best rank 1 to 4 per level, 0 when never finished; a rank is stored only when it is higher.
     */
    private static int[] bestRanks = new int[11];
    /**
     * Five best times for each of the 11 levels, at level * 5 to level * 5 + 4, kept ascending
     * with 0 for an empty place.
     */
    private static int[] levelStats = new int[55];
    private static int languageId = 0;
    /**
     * Counts event-1 ticks of the splash; ticks 0 to 2 load graphics and, from the fourth on,
     * ticks drive loadStep.
     */
    private int splashTicks = 0;
    /**
     * Tip texts and the figure frames shown with them: entries 0 to 3 for one player form and 4 to
     * 7 for the other, picked by isVisibleTile.
     */
    private int[] tutorialTextIds = {191, 192, 193, 194, 195, 196, 197, 198};
    private int[] enemyFrames = {167, 168, 169, 170, 242, 243, 244, 245};
    /**
     * Row of the options screen: 0 sound, 1 vibration, 2 reset.
     */
    private static int menuCursor = 0;
    /**
     * 0 picks a new tip on the next draw; 1 keeps it until the figure's animation ends.
     */
    private static int tipStep = 0;
    private boolean rewardShown = false;
    /**
     * What advanceLevel decided: 0 game finished, 1 go to the next level's intro, 2 show the
     * unlock screen first.
     */
    private static int levelStep = 0;
    /**
     * Help page 0 to 3 and the heading shown above it.
     */
    private static int helpPage = 0;
    private static int headingIndex = 0;
    /**
     * True while in time attack; loadStep then loads timeAttackLevel and the end of a level leads
     * to state 27.
     */
    private static boolean timeAttack = false;
    /**
     * Place the last time-attack time took among the best five, -1 when not ranked.
     */
    private int currentChapter = -1;
    /**
     * Time of the finished run handed to insertHighScore; restartLevel sets 0 after a game over.
     */
    private static long totalTime = 0L;
    /**
     * Set once a choice is made on the time-attack result screen, so further keys are ignored
     * while the switch completes.
     */
    private static boolean endingSeen = false;
    private static Actor unlockActor;
    /**
     * Per level, the frames the unlock screen plays for the items finishing that level grants; -1
     * grants none and the last level grants two.
     */
    public static final int[][] levelRequirements = {{-1}, {17}, {-1}, {20}, {-1}, {23}, {-1}, {26}, {-1}, {29}, {32, 35}};
    /**
     * Icon frame of each unlock bit, one above the matching requirement value; runUnlockMode uses
     * pendingItem = requirement + 1 to find it.
     */
    private static int[] itemIcons = {18, 21, 24, 27, 30, 33, 36};
    /**
     * Step of the unlock screen: 3 looks for the next missing item, 0 plays it, 1 moves it to its
     * icon, 2 all given, 4 closing text.
     */
    private static int menuPhase;
    private static int pendingItem;
    private static int itemIconX;
    /**
     * Once set, a forced redraw during play no longer opens the pause menu on its own; only state
     * 1 clears it.
     */
    private static boolean spawnPaused;
    public static Animation[] sprites;
    private static Animation[] layers;
    public static Animation[] fonts;
    private static Animation introSprite;
    private static Animation bannerSprite;
    private static Animation backgroundSprite;
    private static Animation titleSprite;
    private static String labelText;
    private static int textHeight;
    /**
     * panelOpening is 1 while the panel widens; panelTime runs from 0 to 300 and sets the panel
     * width as a fraction of 300.
     */
    private static int panelOpening;
    private static long panelTime;
    private boolean exiting = false;
    /**
     * Asks the menu states to draw again; most of them draw only when it or forceRedraw is set.
     */
    private static boolean dirty = false;
    private static AudioTileManager[] effects;
    /**
     * Raw actor script of the level, kept so restoreState can rebuild the actors from it.
     */
    private static byte[] levelData;
    /**
     * Bit n marks that sprite slot n is needed by the level, so steps 50 and 60 of loadStep load
     * only those slots.
     */
    private static long animMask;
    private static int audioState;
    /**
     * The grid size is parsed from the text after the slash, so gridColumns becomes 12 and
     * maxLines becomes 8.
     */
    private static int gridColumns = Integer.parseInt("/12".substring("/12".indexOf(47) + 1, "/12".length()));
    private static int maxLines = Integer.parseInt("/8".substring("/8".indexOf(47) + 1, "/8".length()));
    /**
     * Per-level type: the low byte picks the tile graphics resource and the music, and bits 0x100,
     * 0x200, 0x400 and 0x02 are tested by the helpers below; 1025 is 0x400 plus type 1.
     */
    private static int[] levelTypes = {0, 256, 0, 1025, 1, 513, 3, 259, 2, 258, 514};
    /**
     * Tile layer data for AudioTileManager: parallax (layer 0) and map (layer 1), each a header,
     * tiles and flags.
     */
    private static byte[] parallaxHeader;
    private static byte[] parallaxTiles;
    private static byte[] parallaxFlags;
    private static byte[] mapHeader;
    private static byte[] mapTiles;
    private static byte[] mapFlags;
    /**
     * Level whose data is loaded; it indexes levelTypes during play.
     */
    public static int loadedLevel;
    /**
     * Actors of the level, up to 1500, kept sorted by order for findActor; levelActorCount is how
     * many slots are used.
     */
    public static Actor[] levelActors;
    public static int levelActorCount;
    /**
     * Actors picked by isVisible this frame; updateActors rebuilds the list and runs their logic.
     */
    public static Actor[] activeActors = new Actor[400];
    public static int activeCount;
    /**
     * Actors to draw this frame, sorted by drawLayer and then by x; actorCount is its length.
     */
    private static Actor[] drawList = new Actor[200];
    private static int actorCount;
    /**
     * Number given in file order to each actor loadScript places.
     */
    private static int actorIdCounter;
    /**
     * Checkpoint made by saveState: camera and limits in savedState, actor data in savedActors and
     * the orders of removed actors.
     */
    private static int[] savedState;
    private static int[][] savedActors;
    private static int savedActorCount;
    private static int savedRemovedCount;
    /**
     * savedRemovedIds and removedIds share a capacity of 1500 and are meant to be indexed together.
     */
    private static short[] savedRemovedIds = new short[1500];
    /**
     * Level the checkpoint belongs to; restoreState ignores the checkpoint for any other level.
     */
    private static int savedLevel = -1;
    /**
     * Orders of actors removed during play; restoreState removes them again after rebuilding the
     * level.
     */
    private static int removedCount;
    private static short[] removedIds = new short[1500];
    /**
     * Set by removeActor so compactActors knows it must close gaps.
     */
    private static boolean actorsDirty;
    /**
     * Collision map, one byte per tile, row by row.
     */
    private static byte[] tileData;
    /**
     * Horizontal look-ahead in pixels, moved 4 pixels a frame toward the target offset.
     */
    private static int cameraLag = 0;
    /**
     * While hitX is nonzero the camera follows hitX instead of the player and shakes; hitY counts
     * the time since then.
     */
    public static int hitX = 0;
    public static int hitY = 0;
    public static boolean hasWon = false;
    /**
     * cameraSpeed counts down once per updateCamera; while above 0 the camera eases even on levels
     * where it would otherwise jump to the player.
     */
    public static boolean cameraMoved = false;
    public static int cameraSpeed;
    /**
     * Current shake offsets, flipped in sign each frame by render until shakeTime reaches
     * shakeDuration.
     */
    public static int shakeX = 0;
    public static int shakeY = 0;
    private static int shakeTime = 0;
    private static int shakeDuration = 0;
    private static int shakeAmountX = 0;
    private static int shakeAmountY = 0;
    /**
     * heldKeys are the keys down this frame, pressedKeys those that went down this frame, keyState
     * the live bits from key events, releasedKeys keys released before update() saw them held.
     */
    static int heldKeys;
    static int pressedKeys;
    private static int keyState;
    private static int releasedKeys;
    /**
     * Raw path rows from script types 100 and 101, turned into Actor.regionBounds by buildSegments
     * and then dropped.
     */
    private static int[][] pathNodes = new int[600][];
    private static int pathLength = 0;
    private static int maxRegions = 10;
    /**
     * Rectangles from script type 105, each as left, top, right, bottom in fixed point, with room
     * for maxRegions.
     */
    public static int[][] regions;
    private static int regionCount;
    /**
     * Digits typed before '#'; a match with cheatCodes[i] toggles bit i of cheatMask.
     */
    private static String inputBuffer = "";
    private static int[] inputDigits = new int[32];
    private static boolean hashPressed = false;
    private static int cheatMask;
    private static int inputLength;
    private static String[] cheatCodes = {"00", "01", "99", "98", "03", "09"};
    /**
     * Cutscene scripts of the level, read by startTask and runTaskBytecode.
     */
    private static byte[] taskCode;
    /**
     * Set while a script runs; taskPos walks from taskStart to taskEnd and instrCount counts the
     * instructions done.
     */
    static boolean taskRunning;
    private static boolean cameraLocked;
    private static int currentTask;
    private static int taskStart;
    private static int taskEnd;
    private static int taskPos;
    private static int instrCount;
    /**
     * Frames left before the script runs its next instruction.
     */
    private static int waitFrames;
    /**
     * Script camera in fixed point; camSteps frames remain to reach camTargetX and camTargetY.
     */
    private static int camX;
    private static int camY;
    private static int camTargetX;
    private static int camTargetY;
    private static int camSteps;
    /**
     * Up to 40 sprites a script creates, by slot.
     */
    static Actor[] taskSprites;
    /**
     * Frame bases added by the SetAnimEx instruction.
     */
    private static int[] animBases;
    /**
     * Set when a script is skipped; WaitEndAnim then passes at once and popup waits are not
     * refilled.
     */
    private static boolean animDone = false;
    /**
     * waitingOnPopup holds the script while a speech box shows; popupWaitFrames refills its wait.
     */
    private static boolean waitingOnPopup = false;
    private static int popupWaitFrames = 0;
    /**
     * Flying speaker figure of speech box 3, and the frames since it started or began to close.
     */
    private static Actor popupActor = null;
    private static int popupTicks = 0;
    private static boolean popupClosing = false;
    /**
     * Speaker (1 to 3) and text id of the speech box; speakers below 3 are script sprites.
     */
    private static int dialogIndex = -1;
    private static int dialogLine = -1;
    private static boolean popupVisible = false;
    /**
     * Speech box rectangle on screen, moved each frame by popupDx and popupDy until it reaches the
     * top-left corner.
     */
    private static int popupX = 0;
    private static int popupY = 0;
    private static int popupWidth = 48;
    private static int popupHeight = 7;
    private static int popupDx = 0;
    private static int popupDy = 0;
    /**
     * Page of popupTexts shown, and how many pages there are.
     */
    private static int popupPage = 0;
    private static int popupPageCount = 0;
    private static String moreLabel = "5 >>";
    private static String[] popupTexts;
    /**
     * Letterbox bars: letterboxSize is the drawn height, letterboxTarget the height aimed at, and
     * letterboxMode how render changes it.
     */
    private static int letterboxSize;
    private static int letterboxMode;
    private static int letterboxTarget;
    /**
     * fadeActive is 0 off, 1 hold, 2 raising fadeLevel, 3 lowering it; fadeLevel is 0 to 100
     * percent.
     */
    private static int fadeActive;
    private static int fadeLevel;
    /**
     * Time spent in play, in milliseconds as formatTime reads it; cleared with the checkpoint.
     */
    private static long playTime = 0L;
    private static String timeText;
    /**
     * Up to three timed HUD icons, each {frame, time left}; -1 marks an empty slot.
     */
    private static int[][] hudSlots = {{-1, 0}, {-1, 0}, {-1, 0}};
    /**
     * How far the gauge panel is slid off to the left, 0 to 72 pixels.
     */
    private static int hudShift = 72;
    private static int fillAnimFrame = 0;
    static boolean hudHidden = false;
    /**
     * Set by restartLevel and cleared by resetLevel; state 27 then shows title 209 and no ranking
     * line.
     */
    private static boolean compact = false;
    /**
     * frameCount at showNotify; music restarts when frameCount is ten higher.
     */
    private static int resumeFrame;
    /**
     * Position of the scrolling caption of the opening cutscene, and its width.
     */
    private static int captionX;
    private static int captionWidth;
    /**
     * Step and fade level of the ending screen; abortRequested tells that it was skipped or ended.
     */
    private static int introStep;
    private static int introFade;
    private static boolean abortRequested;
    /**
     * Pixels of the ending text image, given their alpha by applyFade.
     */
    private static int[] argbBuffer;
    private static int introTicks;
    private static Image overlayImage;
    private static Graphics overlayGraphics;
    private static boolean redrawPending;

    static {
        argbBuffer = null;
        introTicks = 0;
    }

    // Channel 1 picks a free effect channel; channel 0 is the music channel.
    static void playSample(int channel, int sound, boolean loop) {
        if (soundEnabled) {
            try {
                // The sound is loaded again on every call, before any check for a free channel.
                AudioTileManager.loadSound(soundData[sound], soundFormats[sound], sound, true);
                int group = volumes[1];
                // Channel 1 stands for any effect channel: the first one from 1 to channelCount
                // that is not playing is used.
                if (channel == 1) {
                    group = 100;
                    boolean found = false;

                    for(int i = 1; i <= SoundConfig.channelCount; ++i) {
                        // A channel is only taken while channel 0 is not playing, so effects are
                        // dropped while music plays.
                        if (!AudioTileManager.isStarted(i) && !isChannelBusy(0)) {
                            found = true;
                            channel = i;
                            break;
                        }
                    }

                    if (!found) {
                        return;
                    }
                } else if (channel == 0) {
                    // Music already playing keeps going and the request is dropped, so
                    // currentMusic still names the earlier one.
                    if (AudioTileManager.isStarted(channel)) {
                        return;
                    }

                    currentMusic = sound;
                    currentMusicLoops = loop;
                    group = 100;
                }

                // The loop argument is 0 when looping and 1 for a single play; the last argument
                // is 0 only for channel 0.
                AudioTileManager.queuePlay(channel, sound, loop ? 0 : 1, group, channel == 0 ? 0 : 1);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

        }
    }

    /**
     * Whatever channel is passed, only channel 0 is paused, and only with sound on.
     */
    static void stopChannel(int channel) {
        if (soundEnabled) {
            AudioTileManager.pauseChannel(0);
        }
    }

    /**
     * The channel argument is ignored; only channel 0 is released.
     */
    static void releaseChannel(int channel) {
        if (soundEnabled) {
            AudioTileManager.releaseChannel(0);
        }
    }

    /**
     * Errors from AudioTileManager count as not playing.
     */
    private static boolean isChannelBusy(int channel) {
        if (soundEnabled) {
            try {
                return AudioTileManager.isStarted(channel);
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Starts the loaded level's music when channel 0 is free, pausing the effect channels first;
     * the tests run in order, so demo mode and the 0x100 and 0x200 tests win over the tile type.
     */
    private static void playStateSound() {
        try {
            if (!AudioTileManager.isStarted(0)) {
                if (soundEnabled) {
                    for(int channel = 1; channel <= SoundConfig.channelCount; ++channel) {
                        if (isChannelBusy(channel)) {
                            AudioTileManager.pauseChannel(channel);
                        }
                    }
                }

                // Music 3 for demo mode, 8 where isVisibleTile holds, 3 or 9 on 0x200 levels, then
                // by low byte: 0 gives 4, 1 gives 6, 2 gives 7, 3 gives 5.
                if (demoMode) {
                    playSample(0, 3, false);
                } else if (isVisibleTile(loadedLevel)) {
                    playSample(0, 8, false);
                } else if (isSpecialTile(loadedLevel)) {
                    if (isTileOne(loadedLevel)) {
                        playSample(0, 3, false);
                    } else {
                        playSample(0, 9, false);
                    }
                } else if ((levelTypes[loadedLevel] & 255) == 0) {
                    playSample(0, 4, false);
                } else if (isTileOne(loadedLevel)) {
                    playSample(0, 6, false);
                } else if (isTileTwo(loadedLevel)) {
                    playSample(0, 7, false);
                } else if (isTileThree(loadedLevel)) {
                    playSample(0, 5, false);
                }

                // Cleared only when channel 0 was idle, so a busy channel leaves the request for
                // the next try.
                musicRequested = false;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

    }

    /**
     * The mode is only recorded here; currentState stays unchanged until the pending change is
     * applied elsewhere, so several calls in one frame keep just the last mode.
     */
    private static void setMode(int mode) {
        pendingMode = mode;
        modeChangePending = true;
    }

	/**
	 * Runs one event of the current state: 0 entry, 1 update, 2 draw, 3 exit. Cases that return,
	 * such as the later steps of state 28, skip the drawDebugOverlay call at the end.
	 */
	private void runState(int event) throws IOException {
		switch (currentState) {
		// Boot state, entered once from the constructor: event 0 opens the resources and the
		// screen layer, and the first update switches to the splash.
		case 1:
			if (event == 0) {
				Animation.init(4);
				openResource("/1", 0, 1);
				openResource("/1");
				closeResource();
				setEncoding("UTF-8");
				sprites = new Animation[64];
				fonts = new Animation[2];
				// Sound stays off until the player answers the question of state 3.
				soundEnabled = false;
				spawnPaused = false;
				Screen.enter(GloftSOUN.instance, this, getWidth(), getHeight());
				languageId = Screen.getLanguage();
			}
			if (event == 1) {
				setMode(2);
			}
			break;
		case 2:
			// Splash: draws the intro frames while the fonts, title and sounds load a piece at a
			// time.
			if (event == 0) {
				splashTicks = 0;
			}
			if (event == 1) {
				// Ticks 0 to 2 load the intro, background and banner sprites and the settings;
				// later ticks load nothing here.
				switch (splashTicks) {
				case 0:
					openResource("/5");
					introSprite = loadSprite(0, 1, true, true);
					closeResource();
					dirty = true;
					openResource("/1", 0, 1);
					// Settings are read before the image check, since newImageHidden comes from
					// them.
					loadSettings();
					if (!newImageHidden && Screen.hasFullVersion()) {
						background = Image.createImage("/new.png");
					}
					break;
				case 1:
					openResource("/5");
					if (backgroundSprite == null)
						backgroundSprite = loadSprite(3, 1, false, false);
					break;
				case 2:
					if (bannerSprite == null)
						bannerSprite = loadSprite(2, 1, true, true);
					closeResource();
					break;
				default:
					break;
				}
				splashTicks++;
				// From the fourth tick on, loadProgress counts the extra ticks spent waiting, so tick
				// 4 gives 0 and tick 8 gives 4; the "press a key" text is shown only once loadProgress
				// reaches 4.
				if (splashTicks >= 4) {
					loadType = 0;
					loadProgress = splashTicks - 4;
					loadStep();
				}
				// The splash ends only after elapsedTime passes 9000 and at least 14 ticks, by
				// which point loadStep has run its ten steps; applyPendingAction is tried first,
				// and if it did something the switch waits.
				if (elapsedTime > 9000 && !applyPendingAction()
						&& splashTicks >= 14) {
					setMode(3);
					loadComplete = true;
					// updatePhase(3) sets menuStep to 5, so drawBackground draws the title sprite
					// from now on.
					updatePhase(3);
				}
			}
			if (event == 2 && (dirty || forceRedraw)) {
				// The first 3000 show intro frame 0 on white, the next 3000 frame 1, then the
				// prompt on black once loadProgress has reached 4.
				if (elapsedTime < 3000) {
					setColor(-1);
					fillRect(0, 0, getWidth(), getHeight());
					introSprite.drawAt(graphics, 0, (getWidth() - introSprite
							.getFrameWidth(0)) >> 1, (getHeight() - introSprite
							.getFrameHeight(0)) >> 1, 0);
				} else if (elapsedTime < 6000) {
					setColor(-1);
					fillRect(0, 0, getWidth(), getHeight());
					introSprite.drawAt(graphics, 1, (getWidth() - introSprite
							.getFrameWidth(1)) >> 1, (getHeight() - introSprite
							.getFrameHeight(1)) >> 1, 0);
				} else if (loadProgress >= 4) {
				    setColor(0);
					fillRect(0, 0, getWidth(), getHeight());
					fonts[1].setTextColor(0);

					String text = fonts[1].wrapText(getString(206), getWidth()*2/3);
					fonts[1].drawTextOutline(graphics, text, getWidth() >> 1,
							 getHeight() >> 1, 3);
				}
				// dirty stays set, so the splash draws every frame.
				dirty = true;
			}
			if (event == 3) {
				// The intro sprite is dropped on leaving the splash.
				introSprite = null;
			}
			break;
		// Asks whether to turn sound on, with the first button preselected and no cancel.
		case 3:
			if (event == 0) {
				setIcons(-1, -1, false);
				showMessage(51, 1, false);
				// dialogOpen is set here directly, so the question shows without going through
				// applyPendingAction.
				dialogOpen = true;
				panelOpening = 1;
				panelTime = 0L;
			}
			// This runs once update() has let the dialog close; actionLatched still tells that an
			// answer came.
			if (event == 1 && actionLatched) {
				actionLatched = false;
				if (messageId == 51) {
					if (choice == 1) {
						soundEnabled = true;
						playSample(0, 0, true);
					} else {
						soundEnabled = false;
					}
				}
				setMode(5);
				break;
			}
			if (event == 2) {
				// The title sprite comes from step 2 of loadStep during the splash.
				titleSprite.drawFrame(graphics, 1, 0, 120, 160, 0, 0, 0);
			}
			break;
		// Loading screen; all its events go to updatePhase.
		case 4:
			updatePhase(event);
			break;
		// Title prompt: mask 16416 (16384 | 32) leads to the main menu.
		case 5:
			if (event == 0) {
				setIcons(-1, -1, false);
			}
			if (event == 1 && hasKey(16416, false)) {
				setMode(6);
			}
			if (event == 2) {
				if(titleSprite != null)
					titleSprite.drawFrame(graphics, 0, 0, 120, 160, 0, 0, 0);
				// Bit 512 of the clock shows the prompt for 512 ms and hides it for the next 512.
				if ((System.currentTimeMillis() & 512L) != 0L) {
					drawLabel(0, 0, getString(63),
							getWidth() >> 1, getHeight() - 58, 3);
				}
			}
			break;
		case 6:
			if (event == 0) {
				// The menu layout depends on the version and the language; menuItems70 to menuItems72 differ
				// only in their fourth entry, and menuItemsBasic leaves that entry out. Any other
				// language id keeps whatever menu was set before.
				if (!Screen.hasFullVersion())
					setMenu(0, menuItemsBasic, 11);
				else if (languageId == 0){
					setMenu(0, menuItems70, 11);
				}
				else if (languageId == 2){
					setMenu(0, menuItems71, 11);
				}
				else if (languageId == 1){
					setMenu(0, menuItems72, 11);
				}
				// Without saved progress the entry with text 92 goes; the entry with text 154
				// needs unlock bit 0.
				if (!hasSavedGame()) {
					removeMenuItem(92, true);
				}
				if ((unlockMask & 1) == 0) {
					removeMenuItem(154, true);
				}
				setIcons(-1, 39, false);
				timeAttack = false;
				pageIndex = 0;
				difficulty = 1;
				panelOpening = 1;
				panelTime = 0L;
				dirty = true;
				// Title image needed by drawBackground.
				loadTitleImage();
			}
			if (event == 3) {
				savedCursors[0] = cursor;
			}
			if (event == 1) {
				// Cheat bit 5 jumps progress to the last level and sets the low seven unlock bits
				// (127).
				if (isCheatActive(5)) {
					currentLevel = 10;
					furthestLevel = 10;
					unlockMask = 127;
				}
				if (actionLatched) {
					actionLatched = false;
					panelTime = 0L;
					panelOpening = 1;
					// An answer of 1 to text 64 leaves the game; to text 88 it starts a new game
					// after wiping the saved progress.
					if (messageId == 64 && choice == 1) {
						stopChannel(0);
						exit();
						break;
					} 
					else if ((messageId == 88) && (choice == 1)) {
						setMode(25);
						// resetState sets currentLevel to -1, so level 0 is set after it; the
						// opening cutscene (state 25) leads on to the level intro.
						resetState();
						currentLevel = 0;
						break;
					}
				} else {
					moveMenuSelection();
					if (hasKey(49184, false)) {
						// the low 28 bits of a menu entry hold its text id
						if ((itemFlags[cursor] & 268435455) == 69) {
							// With progress to lose, text 69 asks first with text 88; otherwise
							// the new game starts at level 0 through a fade.
							if (hasSavedGame() || isCheatActive(5)) {
								actionType = 2;
								showMessage(88, 0, true);
							} else {
								actionType = 4;
								targetScreen = 25;
								currentLevel = 0;
								furthestLevel = 0;
							}
						} else if ((itemFlags[cursor] & 268435455) == 73) {
							actionType = 4;
							targetScreen = 7;
							stateArg = 6;
							savedCursors[2] = 0;
						} else if ((itemFlags[cursor] & 268435455) == 74) {
							actionType = 4;
							targetScreen = 15;
							stateArg = 6;
						} else if ((itemFlags[cursor] & 268435455) == 76) {
							actionType = 4;
							targetScreen = 14;
						} else if ((itemFlags[cursor] & 268435455) == 92) {
							actionType = 4;
							targetScreen = 10;
						} else if ((itemFlags[cursor] & 268435455) == 78) {
							actionType = 2;
							showMessage(64, 0, true);
						} else if ((itemFlags[cursor] & 268435455) >= 70 && (itemFlags[cursor] & 268435455) <= 72) {
							actionType = 4;
							targetScreen = 20;
							Screen.playSound(getString(61), 0);
							stopChannel(0);
							releaseChannel(0);
						} else if ((itemFlags[cursor] & 268435455) == 154) {
							actionType = 4;
							targetScreen = 21;
						}
					}
				}
				// The panel animation runs every tick, and once it is open any request made above
				// is carried out.
				updateFade(true);
			}
			if(event == 2 && (dirty || forceRedraw)) {
				// Drawn only when something changed, since the menu is static.
				drawBackground();
				if (!dialogOpen) {
					backgroundSprite.drawFrame(graphics, 0, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
					bannerSprite.drawFrame(graphics, 12, 0, 7, 7, 0, 0, 0);
					fonts[0].drawText(graphics, getString(68), getWidth() >> 1, 12, 3);
					// Rows start at y 170, 20 pixels apart.
					paintMenu(graphics, 170);
					backgroundSprite.drawFrame(graphics, 1, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
					setClip(0, 0, getWidth(), getHeight());
				}
			}
			break;
		// Options screen.
		case 7:
			if (event == 0) {
				menuCursor = 0;
				setIcons(41, 39, false);
				dirty = true;
			}
			if (event == 3) {
				// Settings are written whenever the options screen is left.
				saveSettings();
			}
			if (event == 1) {
				// The options list has three rows, 0 to 2, but the third row is left out when
				// opened from the pause menu or when furthestLevel is 0 or less; j is the last row the
				// cursor may reach.
				int j = 2;
				if (stateArg == 11 || furthestLevel <= 0)
					j = 1;
				if (actionLatched) {
					actionLatched = false;
					panelTime = 0L;
					panelOpening = 1;
					// A confirmed reset wipes and saves the progress, then shows a text-only
					// notice (89); its messageId of -1 means no answer is acted on.
					if (messageId == 88 && choice == 1) {
						resetState();
						saveSettings();
						
						String text = getString(89);
						dialogType = 0;
						messageId = -1;
						currentText = text;
						labelText = fonts[0].wrapText(currentText, 220);
						fonts[0].measureText(labelText);
						messageHeight = Animation.measureHeight();
						dirty = true;
						dialogOpen = true;
						menuCursor = 0;
					}
				} else {
					// Masks 1028 (1024 | 4) and 2304 (2048 | 256) move the row, wrapping between 0
					// and j.
					if (hasKey(1028, false)) {
						menuCursor--;
						if (menuCursor < 0) {
							menuCursor = j;
						}
						dirty = true;
					}
					if (hasKey(2304, false)) {
						menuCursor++;
						if (menuCursor > j) {
							menuCursor = 0;
						}
						dirty = true;
					}
					// 65536 returns to stateArg; going back to the main menu restarts its music
					// when sound is on and nothing plays.
					if (hasKey(65536, false)) {
						actionType = 4;
						targetScreen = stateArg;
						if (targetScreen == 6 && soundEnabled && !isChannelBusy(0)) {
							playSample(0, 0, true);
						}
					}
					switch (menuCursor) {
					case 0:
						// Any of the three masks toggles the setting of the row.
						if (hasKey(8256, false) || hasKey(4112, false) || hasKey(32768, false)) {
							dirty = true;
							// Music is stopped before the toggle; turning sound on then plays
							// sample 11 through an effect channel.
							stopChannel(0);
							soundEnabled = !soundEnabled;
							if (soundEnabled) {
								playSample(1, 11, false);
							}
						}
						break;
					case 1:
						if (hasKey(8256, false) || hasKey(4112, false) || hasKey(32768, false)) {
							dirty = true;
							// vibrate only acts when the new setting is on, so turning vibration
							// on gives a 300 vibration as feedback.
							vibrationEnabled = !vibrationEnabled;
							vibrate(300);
							saveSettings();
						}
						break;
					case 2:
						if (hasKey(49184, false)) {
							dirty = true;
							actionType = 2;
							showMessage(88, 0, true);
						}
						break;
					default:
						break;
					}
					updateFade(true);
				}
			}
			if(event == 2 && (dirty || forceRedraw)) {
				drawBackground();
				if (!dialogOpen) {
					backgroundSprite.drawFrame(graphics, 0, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
					bannerSprite.drawFrame(graphics, 12, 0, 7, 7, 0, 0, 0);
					fonts[0].setTextColor(0);
					fonts[0].drawText(graphics, getString(73), getWidth() >> 1, 12, 3);
					fonts[0].setTextColor(4);
					fonts[0].drawText(graphics, getString(52), getWidth() >> 1, optionLabelY[0], 3);
					fonts[0].drawText(graphics, getString(87), getWidth() >> 1, optionLabelY[1], 3);
					// The same row limit as in event 1.
					int j = 2;
					if (stateArg == 11 || furthestLevel <= 0)
						j = 1;
					for (int i = 0; i <= j; i++) {
						String text = null;
						if (i == 0) {
							// Setting rows show text 59 or 60 between arrows; the selected row
							// uses palette 1.
							text = "<  " + (soundEnabled ? getString(59) : getString(60)) + "  >";
						} else if (i == 1) {
							text = "<  " + (vibrationEnabled ? getString(59) : getString(60)) + "  >";
						} else if (i == 2) {
							text = getString(86);
							if (stateArg == 11)
								break;
						}
						fonts[0].setTextColor(0);
						if (i == menuCursor)
							fonts[0].setTextColor(1);
						fonts[0].drawText(graphics, text, getWidth() >> 1, optionRowY[i], 3);
					}
					setClip(0, 0, getWidth(), getHeight());
				}
			}

			break;
		// Story level select.
		case 10:
			if (event == 0) {
				setIcons(41, 39, false);
				panelOpening = 1;
				panelTime = 0L;
				// The level selection is laid out in groups; the start group comes from
				// currentLevel and the end group from furthestLevel, the furthest level reached.
				groupStart = getGroupIndex(currentLevel);
				savedCursors[8] = getGroupOffset(currentLevel);
				groupEnd = getGroupIndex(furthestLevel);
				// refreshMenu fills the rows of groupStart and puts the cursor on savedCursors[8].
				refreshMenu();
				
				dirty = true;
			}
			if (event == 1) {
				handleMenuInput();
				// A locked level (canContinue false) cannot be started.
				if (hasKey(49184, false) && canContinue) {
					currentLevel = getTabOffset(cursor);
					actionType = 4;
					targetScreen = 22;
				}
				// 65536 goes straight to the main menu without waiting for the panel.
				if (hasKey(65536, false)) {
					setMode(6);
				}
				updateFade(true);
			}
			if (event == 2 && (dirty || forceRedraw)) {
				drawBackground();
				paintTabs();
				setClip(0, 0, getWidth(), getHeight());
			}
			break;
		// Pause menu, entered from play.
		case 11:
			if (event == 0) {
				setMenu(5, shortMenuItems, 11);
				setIcons(41, 39, false);
				panelOpening = 1;
				panelTime = 0L;
				// Music stops on entering, and the HUD stays hidden while paused.
				stopChannel(0);
				releaseChannel(0);
				hudHidden = true;
				dirty = true;
			}
			if (event == 3) {
				// Resuming play resets the saved row so the next pause starts at the top.
				if (targetScreen == 13) {
					savedCursors[5] = 0;
				} else {
					savedCursors[5] = cursor;
				}
				hudHidden = false;
			}
			if (event == 1) {
				if (actionLatched) {
					actionLatched = false;
					panelTime = 0L;
					panelOpening = 1;
					// Confirmed answers: 95 quits to the main menu through the loading screen, 226
					// replays the level from its start, 64 leaves the game.
					if (messageId == 95 && choice == 1) {
						menuStep = 2;
						targetScreen = 6;
						demoMode = false;
						setMode(4);
						break;
					}else if (messageId == 226 && choice == 1) {
						musicRequested = true;
						prepareLevel();
						setMode(13);
						break;
					} else if (messageId == 64 && choice == 1) {
						stopChannel(0);
						exit();
						break;
					}
				} else {
					// Input is ignored until the open animation has finished, which is when
					// panelOpening reaches 0.
					if (panelOpening == 0) {
						moveMenuSelection();
						if (hasKey(49184, false)) {
							if ((itemFlags[cursor] & 268435455) == 93) {
								actionType = 4;
								targetScreen = 13;
								// clearKeys keeps the key that resumed from acting in play.
								clearKeys(-1);
							} else if ((itemFlags[cursor] & 268435455) == 94) {
								actionType = 2;
								showMessage(226, 0, true);
							} else if ((itemFlags[cursor] & 268435455) == 73) {
								actionType = 4;
								targetScreen = 7;
								stateArg = 11;
							} else if ((itemFlags[cursor] & 268435455) == 74) {
								actionType = 4;
								targetScreen = 15;
								stateArg = 11;
							} else if ((itemFlags[cursor] & 268435455) == 68) {
								actionType = 2;
								showMessage(95, 0, true);
							} else if ((itemFlags[cursor] & 268435455) == 78) {
								actionType = 2;
								showMessage(64, 0, true);
							}
						} else if (hasKey(65536, false)) {
							actionType = 4;
							targetScreen = 13;
						}
					}
					updateFade(true);
				}
			}
			if (event == 2 && (dirty || forceRedraw)) {
				render();
				if (!dialogOpen) {
					// The panel opens from the middle: a panelTime of 150 on a 240-pixel screen
					// gives a 120-pixel clip starting at x = 60.
					int panelWidth = (int) (getWidth() * panelTime / 300L);
					clipX = getWidth() - panelWidth >> 1;
					clipWidth = panelWidth;
					setClip(clipX, 0, clipWidth, getHeight());
					// -2130706433 is 0x80ffffff, the translucent white of the dialogs.
					fillPixelBuffer(-2130706433);
					fillTiles(10, 40, 220, 260);
					setColor(-1);
					drawRect(10, 40, 220, 260);
					backgroundSprite.drawFrame(graphics, 0, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
					bannerSprite.drawFrame(graphics, 12, 0, 7, 7, 0, 0, 0);
					fonts[0].drawText(graphics, getString(90), getWidth() >> 1, 12, 3);

					paintMenu(graphics, 170);
					setClip(0, 0, getWidth(), getHeight());
				}
			}
			break;
		// Play state.
		case 13:
			if (event == 0) {
				titleSprite = null;
				setIcons(-2, -1, false);
				stopChannel(0);
				releaseChannel(0);
				menuStep = 5;
			}
			if (event == 1) {
				// The script runs before the camera update, so its camera moves count this frame.
				if (taskRunning)
					runTaskBytecode();
				switch (cameraMode) {
				case 0:
					updateCamera(false);
					break;
				case 1:
					// cameraMode 1 takes x from the script camera directly but eases y toward it.
					cameraX = camX >> 8;
					cameraY += easeStep((camY >> 8) - cameraY);
					break;
				default:
					break;
				}
				if (!isVisibleTile(loadedLevel)
						&& !isSpecialTile(loadedLevel))
					cameraX = clamp(cameraX, levelX, limitLeft);
				// clamp returns hi when lo is above it, so on a map shorter than the canvas the
				// camera sits at limitTop.
				cameraY = clamp(cameraY, levelY, limitTop);
				// Layer 0 scrolls by the parallax-to-map ratio: with a 100-tile map and a 50-tile
				// parallax it moves half as far.
				AudioTileManager.setScroll(0, cameraX * parallaxWidth / mapWidth, cameraY * parallaxHeight / mapHeight);
				AudioTileManager.setScroll(1, cameraX, cameraY);
				viewBounds[0] = cameraX << 8;
				viewBounds[1] = cameraY << 8;
				viewBounds[2] = cameraX + canvasWidth << 8;
				viewBounds[3] = cameraY + canvasHeight << 8;
				// The vertical margin also uses 70 percent of canvasWidth, not of canvasHeight.
				activeBounds[0] = (cameraX - canvasWidth * 70 / 100) << 8;
				activeBounds[1] = (cameraY - canvasWidth * 70 / 100) << 8;
				activeBounds[2] = (cameraX + canvasWidth + canvasWidth * 70 / 100) << 8;
				activeBounds[3] = (cameraY + canvasHeight + canvasWidth * 70 / 100) << 8;
				// updateActors fills activeActors and drawList and runs the actors; compactActors
				// then drops those removed meanwhile.
				updateActors();
				compactActors();
				// Music is retried every third frame until playStateSound could start it.
				if (musicRequested && (frameCount % 3) == 0) {
					playStateSound();
				}
				// Operators group as hasKey(32768) || (forceRedraw && !spawnPaused); either opens
				// the pause menu, but never while a script runs.
				if ((hasKey(32768, false) || forceRedraw && !spawnPaused) && !taskRunning) {
					spawnPaused = true;
					// Music that was playing is asked for again, so it restarts after the pause.
					if (isChannelBusy(0)) {
						musicRequested = true;
					}
					savedCursors[5] = 0;
					setMode(11);
				}
			}
			if (event == 2)
				render();
			break;
		// About screen with scrolling text; when reached from the ending it can also lead to a
		// hidden screen.
		case 14:
			if (event == 0) {
				labelText = getString(137) + getString(138);
				// Fills %s0 in the joined texts 137 and 138 with the MIDlet version.
				labelText = formatMessage(labelText, new String[]{midlet.getAppProperty("MIDlet-Version")});
				// abortRequested comes from the ending screen; it is cleared unless the full
				// version is present and the secret has not been found.
				if(!Screen.hasFullVersion() || secretFound){
					abortRequested = false;
				}
				// While abortRequested is set the left label shows 43, 65536 is ignored and 32768
				// leads to the hidden screen.
				if(abortRequested){
					setIcons(-1,43, false);
				} else {
					setIcons(41,-1, false);
				}
				fonts[1].measureText(labelText);
				textHeight = Animation.measureHeight();
				// loadProgress is reused as the text's top y, starting 60 pixels above the bottom.
				loadProgress = getHeight() - 60;
				dirty = true;
				rewardShown = false;
			}
			if (event == 1) {
				// The text moves 2 pixels up a tick, 4 while 2304 is held, and 2 down while 1028
				// is held.
				int step = 2;
				if(hasKey(65536, false) && !abortRequested){
					actionType = 4;
					targetScreen = 6;
					playSample(0, 0, true);
				} else if (hasKey(2304, true)){
					step = 4;
				} else if (hasKey(1028, true)){
					step = -2;
				} else if (abortRequested && hasKey(32768, false)){
					// The first 32768 only shows texts 228 and 229; the second saves secretFound
					// and goes to state 20.
					if(rewardShown){
						abortRequested = false;
						secretFound = true;
						saveSettings();
						actionType = 4;
						targetScreen = 20;
						Screen.playSound(getString(61), 0);
						stopChannel(0);
						releaseChannel(0);
					}
					rewardShown = true;
				}
				// Once the text's bottom has passed y 60 it starts again from the bottom, at y 260
				// on a 320-high screen.
				if (loadProgress + textHeight > 60) {
					loadProgress -= step;
				} else {
					loadProgress = getHeight() - 60;
				}

				updateFade(true);
			}
			if (event == 2) {
				if(dirty || forceRedraw){
					setClip(0, 0, getWidth(), getHeight());
				}
				drawBackground();
				backgroundSprite.drawFrame(graphics, 0, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
				bannerSprite.drawFrame(graphics, 12, 0, 7, 7, 0, 0, 0);
				// While the reward text shows, the scrolling text is not drawn.
				if(rewardShown){
					setClip(0, 60, getWidth(), getHeight() - 120);
					labelText = getString(228);
					labelText = fonts[1].wrapText(labelText, 220);
					fonts[1].measureText(labelText);
					textHeight = Animation.measureHeight();
					fonts[1].setTextColor(0);
					fonts[1].drawTextOutline(graphics, labelText, getWidth() >> 1, (getHeight() - textHeight >> 1 )-5, 3);
					labelText = getString(229);
					labelText = fonts[1].wrapText(labelText, 220);
					fonts[1].measureText(labelText);
					textHeight = Animation.measureHeight();
					fonts[1].setTextColor(0);
					fonts[1].drawTextOutline(graphics, labelText, getWidth() >> 1, (getHeight() + textHeight >> 1 )+5, 3);
					setClip(0, 0, getWidth(), getHeight());
					break;
				}
				fonts[0].drawText(graphics, getString(76), getWidth() >> 1, 12, 3);
				setClip(0, 60, getWidth(), getHeight() - 120);
				fonts[1].setTextColor(0);
				fonts[1].drawText(graphics, labelText, getWidth() >> 1, loadProgress, 17);
				setClip(0, 0, getWidth(), getHeight());
			}
			break;
		// Help pages.
		case 15:
			if (event == 0) {
				helpPage = 0;
				headingIndex = 0;
				setIcons(41, 43, false);
				dirty = true;
			}
			if (event == 1) {
				// 65536 returns to stateArg directly, without the panel.
				if(hasKey(65536, false)) {
					setMode(stateArg);
				}
				// 4112 goes back a page, and 8256 or 49184 forward, wrapping over pages 0 to 3.
				if (hasKey(4112, false)) {
					helpPage--;
					if (helpPage < 0) {
						helpPage = 3;
					}
					dirty = true;
				}
				if (hasKey(8256, false) || hasKey(49184, false)) {
					helpPage++;
					if (helpPage > 3) {
						helpPage = 0;
					}
					dirty = true;
				}
				headingIndex = 0;
				if (helpPage > 1) {
					headingIndex = 1;
				}
			}
			if(event == 2 && (dirty || forceRedraw)){
				drawBackground();
				backgroundSprite.drawFrame(graphics, 0, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
				bannerSprite.drawFrame(graphics, 12, 0, 7, 7, 0, 0, 0);
				fonts[0].setTextColor(0);
				fonts[0].drawText(graphics, getString(74), getWidth() >> 1, 12, 3);
				fonts[0].setTextColor(4);
				fonts[0].drawText(graphics, getString(185 + headingIndex), getWidth() >> 1, 50, 3);
				fonts[0].setTextColor(0);
				// Page texts are ids 187 to 190; headings are 185 and 186.
				fonts[0].drawTextOutline(graphics, getString(187 + helpPage), getWidth() >> 1, 82, 17);
				String s = "( " + (helpPage + 1) + " / " + 4 + " )";
				fonts[0].setTextColor(4);
				fonts[0].drawText(graphics, s, getWidth() >> 1, getHeight() - 25, 17);
			}
			break;
		// Level result.
		case 18:
			if (event == 0) {
				setIcons(47, 43, false);
				panelOpening = 1;
				panelTime = 0L;
				// Full time score within the target, then 100 less per whole second over, at least
				// 2000; for level 0 (target 70000) a playTime of 85500 is 15 seconds over and
				// scores 8500.
				if (playTime <= levelTargetTimes[currentLevel]) {
					timeScore = 10000;
				} else {
					timeScore = (int) (10000L - ((playTime - levelTargetTimes[currentLevel]) / 1000L) * 100L);
				}
				if (timeScore < 2000)
					timeScore = 2000;
				// The bonus comes from stats[13], the counter the HUD shows; at 90 or below it is
				// 4000 minus 500 per started ten under 90, so 75 gives 4000 - 2 * 500 = 3000 and 0
				// gives 0 after the floor.
				if (Actor.player.stats[13] > 120) {
					bonusScore = 5000;
				} else if (Actor.player.stats[13] > 100
						&& Actor.player.stats[13] <= 120) {
					bonusScore = 4500;
				} else if (Actor.player.stats[13] > 90
						&& Actor.player.stats[13] <= 100) {
					bonusScore = 4000;
				} else {
					bonusScore = 4000 - ((90 - Actor.player.stats[13]) / 10 + 1) * 500;
				}
				if(bonusScore < 0) bonusScore = 0;
				// 300 per coin and 200 per death, up to 10000; levels with the 0x200 flag always
				// get 10000.
				itemScore = coinCount * 300 + deathCount * 200;
				if (itemScore > 10000 || isSpecialTile(currentLevel))
					itemScore = 10000;
				// For example 8500 + 6000 + 3000 gives 17500, which is rank 4.
				totalScore = timeScore + itemScore + bonusScore;
				// The rank ranges from 1 to 4; rankLetters[4 - rank] maps 4 to "S" and 1 to "C".
				if (totalScore >= 17000) {
					rank = 4;
				} else if (totalScore >= 10000 && totalScore < 17000) {
					rank = 3;
				} else if (totalScore >= 5000 && totalScore < 10000) {
					rank = 2;
				} else {
					rank = 1;
				}
				
				// A save only happens on a better rank, so a worse run leaves the record as it
				// was.
				boolean improved = false;
				if (rank > bestRanks[currentLevel]) {
					bestRanks[currentLevel] = rank;
					improved = true;
				}				
				if (improved) {
					saveSettings();
				}
				
				dirty = true;
				// The HUD stays hidden under the result panel, and music 10 plays once.
				hudHidden = true;
				playSample(0, 10, false);
			}
			if (event == 3) {
				hudHidden = false;
				stopChannel(0);
				releaseChannel(0);
			}
			if (event == 1) {
				// Continue and back take effect only once the panel has fully opened (panelOpening 0).
				if(panelOpening == 0){
					if(hasKey(49184, false)){
						advanceLevel();
					} else if (hasKey(65536, false)) {
						// 65536 returns to the main menu through the loading screen (menuStep 2).
						menuStep = 2;
						targetScreen = 6;
						setMode(4);
					}
				}
				updateFade(true);
			}
			if(event == 2 && (dirty || forceRedraw)){
				render();
				// The same opening panel as in the pause menu, drawn over the frozen play view.
				int panelWidth = (int) (getWidth() * panelTime / 300L);
				setClip((getWidth() - panelWidth) >> 1, 0, panelWidth, getHeight());

				// -1879048192 is 0x90000000, black with alpha 0x90.
				fillPixelBuffer(-1879048192);
				
				fillTiles(0, 100, 240, 120);
				setColor(-1);
				drawRect(0, 100, 240, 120);
				graphics.drawLine(0, 120, 240, 120);

				fonts[0].drawTextOutline(graphics, getString(157), getWidth() >> 1, 110, 3);
				
				fonts[0].drawText(graphics, getString(158), 18, 130, 4);
				fonts[0].drawText(graphics, getString(159), 18, 150, 4);
				fonts[0].drawText(graphics, getString(160), 18, 170, 4);
				fonts[0].drawText(graphics, getString(161), 18, 190, 4);
				
				// Scores are right-aligned 40 pixels from the edge, with spaces between the
				// thousands.
				fonts[0].drawText(graphics, addThousandsSeparators("" + timeScore),getWidth() - 40, 130, 8);
				fonts[0].drawText(graphics, addThousandsSeparators("" + itemScore),getWidth() - 40, 150, 8);
				fonts[0].drawText(graphics, addThousandsSeparators("" + bonusScore),getWidth() - 40, 170, 8);
				fonts[0].drawText(graphics, addThousandsSeparators("" + totalScore),getWidth() - 40, 190, 8);

				fonts[0].setTextColor(4);
				fonts[0].drawText(graphics, rankLetters[4 - rank], (getWidth() >> 1) + 100, 190, 4);
			}
			break;
		// Retry question after a game over.
		case 19:
			if (event == 0) {
				setIcons(41, 39, false);
				panelOpening = 1;
				panelTime = 0L;
				hudHidden = true;
				dirty = true;
				// actionType 2 makes updateFade's applyPendingAction open this dialog on the first
				// update; it is cancellable, and choice starts on the first button.
				actionType = 2;
				String text = getString(162) + getString(226);
				dialogType = 1;
				messageCancellable = true;
				messageId = -1;
				currentText = text;
				choice = 1;
				labelText = fonts[0].wrapText(currentText, 220);
				fonts[0].measureText(labelText);
				messageHeight = Animation.measureHeight();
				dirty = true;
			}
			if (event == 1) {
				if (actionLatched) {
					actionLatched = false;
					panelTime = 0L;
					panelOpening = 1;
					// 1 replays the level with prepareLevel; 0, which a cancel also gives, goes to
					// the main menu through the loading screen.
					if (choice == 1) {
						hudHidden = false;
						prepareLevel();
						setMode(13);
						break;
					}
					if (choice == 0) {
						menuStep = 2;
						targetScreen = 6;
						setMode(4);
					}
				}
				updateFade(true);
			}
			if(event == 2 && (dirty || forceRedraw)){
				render();
			}
			break;
		// Hands the screen to Screen; startLevel and showHelp drive it.
		case 20:
			if (event == 0) {
				setIcons(-1, -1, false);
				dirty = true;
			}
			
			if (event == 3) {
				// savedCursors[0] keeps the main menu row for the return.
				savedCursors[0] = cursor;
			}
			
			if (event == 1) {
				startLevel();
			}
			if (event == 2) {
				showHelp();
			}
			break;
		case 21:
			runLevelMode(event);
			break;
		// Level intro text, shown before play.
		case 22:
			if (event == 0) {
				labelText = getString(173 + currentLevel);
				labelText = fonts[0].wrapText(labelText, 160);
				fonts[0].measureText(labelText);
				textHeight = Animation.measureHeight();
				setIcons(-1, -1, false);
				loadProgress = getHeight() - 60;
				loadTitleImage();
				dirty = true;
			}
			if (event == 1) {
				int step = 1;
				// 16416 starts the level through the loading screen with menuStep 1.
				if(hasKey(16416, false))
				{
					actionType = 1;
					targetScreen = 13;
					menuStep = 1;
				} else if (hasKey(2304, true))
				{
					step = 2;
				} else if (hasKey(1028, true))
				{
					step = -1;
				}
				if (loadProgress + textHeight > 60) {
					loadProgress -= step;
				} else {
					loadProgress = getHeight() - 60;
				}
				// A text that fits between y 60 and 60 above the bottom is centred and does not
				// scroll.
				if (textHeight <= getHeight() - 120) {
					loadProgress = getHeight() >> 1;
				}
				updateFade(true);
			}
			if (event == 2) {
				drawBackground();
				backgroundSprite.drawFrame(graphics, 0, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
				bannerSprite.drawFrame(graphics, 12, 0, 7, 7, 0, 0, 0);
				fonts[0].drawText(graphics, getString(levelNameIds[currentLevel]), (getWidth() >> 1) + 5, 12, 3);
				setClip(0, 60, getWidth(), getHeight() - 120);
				fonts[0].setTextColor(5);
				if (textHeight <= getHeight() - 120) {
					fonts[0].drawText(graphics, labelText, getWidth() >> 1, loadProgress, 3);
				} else {
					fonts[0].drawText(graphics, labelText, getWidth() >> 1, loadProgress, 17);
				}
				setClip(0, 0, getWidth(), getHeight());
				if(!dialogOpen){
					if ((System.currentTimeMillis() & 512L) != 0L) {
						drawLabel(0, 0, getString(63),
								getWidth() >> 1, getHeight() - 18, 3);
					}
				}
			}
			break;
		case 23:
			runUnlockMode(event);
			break;
		case 24:
			break;
		// Opening cutscene, run by script 3 of entry 8 of resource "/12".
		case 25:
			if(event == 0) {
				setIcons(-1, 44, false);
				openResource("/12");
				taskCode = loadBytes(8);
				startTask(3);
				captionX = getWidth();
				fonts[1].measureText(getString(172));
				// captionWidth lets the caption scroll until it has fully left at the left edge.
				captionWidth = Animation.measureWidth();
			}
			if(event == 1) {
				cameraY = cameraX = 0;
				if(taskRunning) {
					runTaskBytecode();
				}
				captionX -= 4;
				// Leaves for the level intro once the script has ended and the caption has
				// scrolled out, or at once on 32768.
				if((!taskRunning && (captionX <= -captionWidth)) || hasKey(32768, false)) {
					setMode(22);
				}
			}
			if(event == 3) {
				// releaseResources works on the current loadProgress, so what it frees depends on
				// the value left there.
				releaseResources();
			}
			if(event == 2) {
				setColor(0);
				fillRect(0, 0, getWidth(), getHeight());
				// The script sprites are clipped to the band from y 53 to 255 between the frame
				// graphics.
				setClip(0, 53, getWidth(), 202);
				paintObjects();
				setClip(0, 0, getWidth(), getHeight());
				backgroundSprite.drawFrame(graphics, 2, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
				backgroundSprite.drawFrame(graphics, 3, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
				bannerSprite.drawFrame(graphics, 12, 0, 5, 43, 0, 0, 0);
				fonts[1].drawText(graphics, getString(172), captionX, 280, 20);
			}
			break;
		case 26:
			runScoreMode(event);
			break;
		// Time-attack result.
		case 27:
			if (event == 0) {
				setMenu(0, confirmItems, 11);
				setIcons(-1, 39, false);
				loadTitleImage();
				// Ranks totalTime among the level's five best times; a new place is saved.
				currentChapter = insertHighScore(totalTime);
				if(currentChapter >= 0) {
					saveSettings();
				}
				cursor = 0;
				panelOpening = 1;
				panelTime = 0L;
				dirty = true;
				endingSeen = false;
			}
			if (event == 1) {
				if (actionLatched) {
					actionLatched = false;
					panelTime = 0L;
					panelOpening = 1;
					// 96 reloads the same level through the loading screen; 95 returns to the main
					// menu and its music.
					if (messageId == 96 && choice == 1) {
						actionType = 1;
						targetScreen = 13;
						menuStep = 1;
						endingSeen = true;
						break;
					} else if (messageId == 95 && choice == 1) {
						setMode(6);
						timeAttack = false;
						playSample(0, 0, true);
						endingSeen = true;
						break;
					}
				} else if (!endingSeen) {
					moveMenuSelection();
					if (hasKey(49184, false)) {
						// 218 goes back to time-attack select with stateArg 27, so leaving it
						// there restarts the menu music.
						if ((itemFlags[cursor] & 268435455) == 218) {
							actionType = 4;
							targetScreen = 21;
							stateArg = 27;
							endingSeen = true;
						} else if ((itemFlags[cursor] & 268435455) == 219) {
							actionType = 2;
							showMessage(96, 0, true);
						} else if ((itemFlags[cursor] & 268435455) == 220) {
							actionType = 2;
							showMessage(95, 0, true);
						}
					}
				}
				updateFade(true);
			}
			if(event == 2 && (dirty || forceRedraw)) {
				drawBackground();
				if (!dialogOpen) {
					drawBackground();
					backgroundSprite.drawFrame(graphics, 0, 0, getWidth() >> 1, getHeight() >> 1, 0, 0, 0);
					bannerSprite.drawFrame(graphics, 12, 0, 7, 7, 0, 0, 0);
					// Title 209 after a game over (compact), 208 otherwise.
					int titleId = 208;
					if(compact) titleId = 209;
					fonts[0].drawText(graphics, getString(titleId), (getWidth() >> 1) + 10, 11, 3);
					fonts[0].setTextColor(5);

					String s = getString(210) + "    " + formatTimeOrPlaceholder(totalTime);
					fonts[0].drawText(graphics, s, 20, 52, 6);

					// The ranking line shows text 213 plus the place, or text 227 after a game
					// over or when not ranked.
					if(!compact && currentChapter >= 0) {
						s = getString(211) + "    " + getString(213 + currentChapter);
					} else {
						s = getString(227);
					}

					fonts[0].drawText(graphics, s, 20, 82, 6);

					paintMenu(graphics, 212);

					setClip(0, 0, getWidth(), getHeight());
				}
			}
			break;
		// Ending screen: the text fades in, holds and fades out, then the about screen follows.
		case 28:
			if (event == 0) {
				setIcons(-1, 44, true);
				introStep = 0;
				abortRequested = false;
			}

			if (event == 1){
				// The draw event sets abortRequested when the screen is skipped or done; this
				// switches to state 14, which keeps it as the hidden-screen flag.
				if(abortRequested){
					overlayImage = null;
					overlayGraphics = null;
					introFade = -1;
					setMode(14);
				}
			}

			if (event == 2) {
				// Step 0 renders the text once into argbBuffer, 1 fades in one level a frame up to
				// 180, 2 holds 20 frames, 3 fades out 2 a frame, 4 ends.
				switch (introStep) {
					case 0:
						setClip(0, 0, getWidth(), getHeight());
						graphics.setColor(0);
						graphics.fillRect(0, 0, getWidth(), getHeight());
						// The off-screen image is made once and kept until the screen is left.
						if (overlayImage == null) {
							overlayImage = Image.createImage(getWidth(), getHeight());
						}
						overlayGraphics = overlayImage.getGraphics();
						// 0xFF00FF is the colour applyFade keeps fully transparent, so only the
						// text shows.
						overlayGraphics.setColor(0xFF00FF);
						overlayGraphics.fillRect(0, 0, getWidth(), getHeight());
						String text = fonts[1].wrapText(getString(184), getWidth()*2/3);
						fonts[1].drawTextOutline(overlayGraphics, text, getWidth() >> 1,
								 getHeight() >> 1, 3);
						argbBuffer = new int[getWidth() * getHeight()];
						overlayImage.getRGB(argbBuffer, 0, getWidth(), 0, 0, getWidth(), getHeight());
						introFade = 0;
						abortRequested = false;
						introStep++;
						// the first fade-in step runs in the same frame
					case 1:
						applyFade(introFade);
						introFade++;
						if (hasKey(32768, false)){
							// 32768 during the fade-in ends this screen.
							introFade = 256;
							abortRequested = true;
						}
						// Past 180 the text jumps to full strength (255) for the hold.
						if (introFade > 180){
							introFade = 255;
							introTicks = 0;
							introStep++;
						}
						break;
					case 2:
						introTicks++;
						if (hasKey(32768, false))
							abortRequested = true;
						if (introTicks >= 20){
							introStep++;
							// The fade-out starts from 256, which applyFade maps to alpha 255.
							introFade = 256;
						}
						applyFade(introFade);
						drawDebugOverlay();
						return;
					case 3:
						graphics.setColor(0);
						graphics.fillRect(0, 0, getWidth(), getHeight());
						applyFade(introFade);
						introFade -= 2;
						if (hasKey(32768, false)){
							introFade = -1;
							abortRequested = true;
						}
						if (introFade <= 0){
							introFade = -1;
							introTicks = 0;
							introStep++;
						}
						drawDebugOverlay();
						return;
					case 4:
						// Step 4 stays here, and event 1 then leaves for state 14.
						abortRequested = true;
					default:
						drawDebugOverlay();
						return;
				}
			}
			break;
		default:
			break;
		}
		drawDebugOverlay();
	}

    // Replaces "%sN" (N = 0..9) in the format with args[N].
    private static String formatMessage(String format, String[] args) {
        String result = "";
        // A text without '%' comes back unchanged; "v%s0 ok" with {"1.2"} gives "v1.2 ok".
        if (format.indexOf('%') < 0) {
            return format;
        }
        int start = 0;
        int pos = 0;
        do {
            // A '%' in one of the last two positions ends the scan, and the rest of the text is
            // copied as it is.
            if ((pos = format.indexOf('%', pos)) >= 0 && pos < format.length() - 2) {
                int argIndex;
                // A marker other than 's' is taken like 's'. Only a single digit is taken, so
                // "%s12" becomes args[1] followed by "2".
                if ((argIndex = format.charAt(pos + 2) - 48) >= 0 && argIndex <= 9) {
                    result = result + format.substring(start, pos);
                    result = result + args[argIndex];
                    pos = start = pos + 3;
                } else {
                    pos++;
                }
            } else {
                // The text after the last marker is appended and the scan ends.
                result = result + format.substring(start);
                pos = -1;
            }
        } while (pos >= 0);
        return result;
    }

    static String getString(int id) {
        return GameBase.getText(id);
    }

    private static void fillPixelBuffer(int color) {
        if (pixelBuffer == null) {
            pixelBuffer = new int[256];
        }

        // The buffer is only rewritten when its first pixel differs, so asking for the same colour
        // again costs nothing.
        if (pixelBuffer[0] != color) {
            for(int i = 0; i < pixelBuffer.length; ++i) {
                pixelBuffer[i] = color;
            }
        }
    }

    /**
     * Draws only the part of the rectangle inside the current clip, tiled with 16 by 16 blocks of
     * pixelBuffer drawn with alpha, then restores the clip; a size not divisible by 16 is cut by
     * the clip, so a 220-wide area takes 14 columns.
     */
    private static void fillTiles(int x, int y, int width, int height) {
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();
        int clipX = x > oldClipX ? x : oldClipX;
        int clipY = y > oldClipY ? y : oldClipY;
        // These hold the right and bottom edges until the next two lines turn them into sizes.
        int clipWidth = x + width < oldClipX + oldClipWidth ? x + width : oldClipX + oldClipWidth;
        int clipHeight = y + height < oldClipY + oldClipHeight ? y + height : oldClipY + oldClipHeight;
        clipWidth -= clipX;
        clipHeight -= clipY;
        GameBase.setClip(clipX, clipY, clipWidth, clipHeight);
        int tileSize = 16;

        for(int tx = x; tx < x + width; tx += tileSize) {
            for(int ty = y; ty < y + height; ty += tileSize) {
                graphics.drawRGB(pixelBuffer, 0, tileSize, tx, ty, tileSize, tileSize, true);
            }
        }

        GameBase.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Puts a space before every third digit from the right, only for texts of five or more
     * characters: "12345" becomes "12 345" and "1234" stays.
     */
    private static String addThousandsSeparators(String input) {
        StringBuffer sb = new StringBuffer(input);
        int separatorCount = 0;
        if (input.length() >= 5) {
            for(int i = 3; input.length() > i; i += 3) {
                ++separatorCount;
            }

            for(int i = 1; i <= separatorCount; ++i) {
                // Inserting at the rightmost place first keeps the earlier offsets of input valid
                // in sb.
                sb.insert(input.length() - i * 3, ' ');
            }

            return new String(sb);
        } else {
            return input;
        }
    }

    /**
     * Writes value as four bytes, low byte first, and returns the offset after them.
     */
    private static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte)value;
        data[offset++] = (byte)(value >>> 8);
        data[offset++] = (byte)(value >>> 16);
        data[offset++] = (byte)(value >>> 24);
        return offset;
    }

    private static int readInt(byte[] data, int offset) {
        // Each byte is masked to 0..255 so a high bit does not spread its sign into the other
        // bytes.
        return (data[offset++] & 255) | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | (data[offset] & 255) << 24;
    }

    /**
     * Writes the saved data into record 1 of the store: 5 flag bytes, 3 progress bytes, 11 ranks
     * and 55 times of 4 bytes each, then timeAttackLevel, 273 of the 275 bytes.
     */
    private static void saveSettings() {
        try {
            byte[] data = new byte[275];
            RecordStore rs = RecordStore.openRecordStore("sn", true);
            int pos = 0;
            data[pos++] = (byte)(newImageHidden ? 1 : 0);
            data[pos++] = (byte)(secretFound ? 1 : 0);
            data[pos++] = (byte)(soundEnabled ? 1 : 0);
            data[pos++] = (byte)(vibrationEnabled ? 1 : 0);
            data[pos++] = (byte)(progressFlag ? 1 : 0);
            // currentLevel, furthestLevel and unlockMask are cut to one byte each. Only the low eight bits
            // of unlockMask survive a save.
            data[pos++] = (byte)currentLevel;
            data[pos++] = (byte)furthestLevel;
            data[pos++] = (byte)unlockMask;

            int i;
            for(i = 0; i < 11; ++i) {
                pos = writeInt(data, pos, bestRanks[i]);
            }

            for(i = 0; i < 55; ++i) {
                pos = writeInt(data, pos, levelStats[i]);
            }

            // timeAttackLevel takes one signed byte, so -1 comes back as -1.
            data[pos] = (byte)timeAttackLevel;
            // setRecord needs record 1 to exist; loadSettings adds it the first time.
            rs.setRecord(1, data, 0, 275);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the record saveSettings writes, in the same order; an empty store gets a zeroed record
     * added and the fields keep their starting values.
     */
    private static void loadSettings() {
        try {
            byte[] data = new byte[275];
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("sn", true)) == null || rs.getNumRecords() <= 0) {
                rs.addRecord(data, 0, 275);
            } else {
                rs.getRecord(1, data, 0);
                int pos = 0;
                newImageHidden = (data[pos++] & 255) != 0;
                secretFound = (data[pos++] & 255) != 0;
                soundEnabled = (data[pos++] & 255) != 0;
                vibrationEnabled = (data[pos++] & 255) != 0;
                progressFlag = (data[pos++] & 255) != 0;
                // This is read as a signed byte, so a saved -1 comes back as -1.
                currentLevel = data[pos++];
                // Read unsigned, so values from 0 to 255 come back as saved.
                furthestLevel = data[pos++] & 255;
                unlockMask = data[pos++] & 255;

                int i;
                for(i = 0; i < 11; ++i) {
                    bestRanks[i] = readInt(data, pos);
                    pos += 4;
                }

                for(i = 0; i < 55; ++i) {
                    levelStats[i] = readInt(data, pos);
                    pos += 4;
                }

                timeAttackLevel = data[pos];
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wipes the progress: levels, ranks, best times and unlocks; the sound, vibration, image and
     * secret flags stay.
     */
    private static void resetState() {
        currentLevel = -1;
        furthestLevel = 0;
        timeAttackLevel = -1;
        timeAttackLimit = 0;
        groupStart = 0;
        progressFlag = false;

        for(int i = 0; i < bestRanks.length; ++i) {
            bestRanks[i] = 0;
        }

        for(int i = 0; i < levelStats.length; ++i) {
            levelStats[i] = 0;
        }

        unlockMask = 0;
    }

    /**
     * Progress counts as saved once any level after the first has been reached.
     */
    private static boolean hasSavedGame() {
        if (furthestLevel > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only label, x and y are used: the text is drawn in palette 0 and centred on the point.
     */
    private void drawLabel(int left, int top, String label, int x, int y, int color) {
        fonts[0].setTextColor(0);
        fonts[0].drawText(graphics, label, x, y, 3);
    }

    /**
     * Draws the play view: layer 0, the actors in drawList order with layer 1 slipped in, debug
     * overlays, the HUD, shake, fade, letterbox bars and the speech box.
     */
    private static void render() {
        GameBase.setClip(0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight());
        AudioTileManager.drawLayers(graphics, 0);
        // layer 1 goes in once, just before the first actor that stands in front of it
        boolean frontLayerDrawn = false;

        for(int i = 0; i < actorCount; ++i) {
            Actor actor = drawList[i];
            // drawList runs by drawLayer ascending, so actors with drawLayer up to -10 are drawn
            // behind layer 1 and the rest in front.
            if (!frontLayerDrawn && actor.drawLayer > -10) {
                AudioTileManager.drawLayers(graphics, 1);
                frontLayerDrawn = true;
            }

            actor.render();
        }

        // With no actor in front, layer 1 is still drawn last.
        if (!frontLayerDrawn) {
            AudioTileManager.drawLayers(graphics, 1);
        }

        // debug overlay: tile grid with tile values
        if (isCheatActive(1)) {
            int camX = cameraX;
            int camY = cameraY;
            // The visible 20-pixel cells, from the one holding the top-left corner to the one
            // holding the bottom-right corner.
            int firstCol = camX / 20;
            int firstRow = camY / 20;
            int lastCol = (camX + canvasWidth) / 20;
            int lastRow = (camY + canvasHeight) / 20;
            int screenX = firstCol * 20 - camX;

            for(int gx = firstCol; gx <= lastCol; ++gx) {
                int screenY = firstRow * 20 - camY;

                for(int gy = firstRow; gy <= lastRow; ++gy) {
                    int tile = getTile((screenX + cameraX) / 20, (screenY + cameraY) / 20);
                    graphics.setColor(1613039);
                    graphics.drawRect(screenX, screenY, 20, 20);
                    graphics.drawString("" + tile, screenX + 10, screenY + 10, 0);
                    screenY += 20;
                }

                screenX += 20;
            }
        }

        if (isCheatActive(1)) {
            Actor.drawDebugInfo(graphics);
        }

        // The HUD is left out while a speech box shows.
        if (!popupVisible) {
            updateHud();
        }

        // screen shake: flip the offsets each frame until the duration runs out
        if (shakeTime < shakeDuration) {
            shakeX = shakeX == shakeAmountX ? -shakeAmountX : shakeAmountX;
            shakeY = shakeY == shakeAmountY ? -shakeAmountY : shakeAmountY;
            // startShake(0, 3, 4) lasts four frames' worth of frameTime.
            shakeTime += GameBase.frameTime;
        } else {
            shakeDuration = 0;
            shakeX = 0;
            shakeY = 0;
        }

        if (fadeActive != 0) {
            int level = fadeLevel;
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            if (level != 0) {
                // At 100 the screen is covered solid; below, the colour gets alpha level * 255 /
                // 100, so 50 gives 127.
                if (level == 100) {
                    graphics.setColor(21);
                    GameBase.fillRect(0, 0, canvasWidth, canvasHeight);
                } else {
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    fillPixelBuffer(level * 255 / 100 << 24 | 21 & 16777215);
                    fillTiles(0, 0, canvasWidth, canvasHeight);
                }
            }
        }

        switch(letterboxMode) {
            case 1:
            case 4:
                graphics.setColor(0);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                // Modes 1 and 4 draw bars of the target height at the top and bottom.
                graphics.fillRect(0, 0, canvasWidth, letterboxTarget);
                graphics.fillRect(0, 0 + canvasHeight - letterboxTarget, canvasWidth, letterboxTarget);
                break;
            case 2:
            case 5:
                // Modes 2 and 5 shrink the bars a pixel a frame and then turn them off.
                if (letterboxSize > 0) {
                    --letterboxSize;
                } else {
                    letterboxMode = 0;
                }

                graphics.setColor(0);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                graphics.fillRect(0, 0, canvasWidth, letterboxSize);
                graphics.fillRect(0, 0 + canvasHeight - letterboxSize, canvasWidth, letterboxSize);
                break;
            case 3:
            case 6:
                // Modes 3 and 6 grow the bars a pixel a frame and then hold them as mode 1.
                if (letterboxSize < letterboxTarget) {
                    ++letterboxSize;
                } else {
                    letterboxMode = 1;
                }

                graphics.setColor(0);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                graphics.fillRect(0, 0, canvasWidth, letterboxSize);
                graphics.fillRect(0, 0 + canvasHeight - letterboxSize, canvasWidth, letterboxSize);
                break;
            default:
                break;
        }

        if (popupVisible) {
            // While a script runs and the box opens, it moves toward the top-left corner and grows
            // by 27 by 4 pixels a frame; popupDx and popupDy are a seventh of the way, so after
            // about seven frames it snaps to the full 240 by 36 banner.
            if (taskRunning && popupVisible && (popupTicks >= 16 || dialogIndex < 3) && !popupClosing) {
                if (popupX > 0 && popupY > 0 && popupPage == 0) {
                    popupX += popupDx;
                    popupY += popupDy;
                    popupWidth += 27;
                    popupHeight += 4;
                } else {
                    popupX = 0;
                    popupY = 0;
                    popupWidth = 240;
                    popupHeight = 36;
                }
            } else if (popupActor != null) {
                popupActor.posX += popupActor.velX;
                popupActor.posY += popupActor.velY;
                ++popupTicks;
                if (popupClosing) {
                    popupActor.setHidden(true);
                }

                popupActor.paintFrame(0, 6);
            }

            // Sixteen ticks after closing began, the figure is removed and the script's wait is
            // released.
            if (popupTicks >= 16 && popupClosing) {
                if (popupActor != null) {
                    removeActor(popupActor);
                    popupActor = null;
                }

                waitingOnPopup = false;
                popupVisible = false;
                waitFrames = 0;
            } else if ((popupTicks >= 16 || dialogIndex < 3) && !popupClosing) {
                int boxX = popupX;
                int boxY = popupY;
                int boxWidth = popupWidth;
                int boxHeight = popupHeight;
                GameBase.setClip(boxX, boxY, boxWidth, boxHeight);
                drawRoundedBox(graphics, boxX, boxY, boxWidth, boxHeight, 255);
                drawRoundedBox(graphics, boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3, 0);
                drawRoundedBox(graphics, boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5, 16777215);
                // The text shows only once the box sits at the corner at full size.
                if (popupX == 0 && popupY == 0) {
                    fonts[0].setTextColor(1);
                    fonts[0].drawText(graphics, popupTexts[popupPage], boxX + 8, boxY + 3, 20);
                }

                // The more label shows two frames out of four.
                if (frameCount % 4 > 1) {
                    fonts[0].drawText(graphics, moreLabel, boxX + boxWidth - 3, boxY + boxHeight - 3, 40);
                }

                GameBase.setClip(0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight());
            }
        }

        Actor.endFrame();
    }

    /**
     * Turns the first pressed mask in the list into an id for Screen.open, 0 when none; when it
     * returns true the main menu and its music come back.
     */
    private static void startLevel() {
        int id = 0;

        if (hasKey(1028, false)) {
            id = 21;
        } else if (hasKey(2304, false)) {
            id = 32;
        } else if (hasKey(4112, false)) {
            id = 23;
        } else if (hasKey(8256, false)) {
            id = 24;
        } else if (hasKey(65536, false)) {
            id = 26;
        } else if (hasKey(49184, false)) {
            id = 25;
        }

        try {
            if (Screen.open(id)) {
                setMode(6);
                playSample(0, 0, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void showHelp() {
        try {
            Screen.paint(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loading screen (state 4): entry sets up the work for menuStep, each update runs one loadStep
     * and moves on when done, and the draw event shows tips and the progress bar.
     */
    private void updatePhase(int event) {
        if (event == 0) {
            setIcons(-1, -1, false);
            loadComplete = false;
            loadingStarted = true;
            loadProgress = 0;
            loadType = menuStep;
            pathLength = 0;
            loadingMessage = "";
            switch(loadType) {
            case 0:
                loadTotal = 10;
                break;
            case 1:
                loadTotal = 100;
                // For a level load releaseResources runs for loadProgress 0 to 10 in one go, so
                // its steps 1 to 4 free the previous level before loading starts.
                loadProgress = 0;

                while (loadProgress <= 10) {
                    releaseResources();
                    loadProgress++;
                }

                loadProgress = 0;
                break;
            case 2:
                loadTotal = 10;
                break;
            default:
                break;
            }

            loadingVisible = true;
            showBackground = true;
            loadingUnit = null;
            tipStep = 0;
            // Music stops for the whole load; loadStep asks for level music again at its end.
            stopChannel(0);
            releaseChannel(0);
            if (loadType == 1) {
                loadTitleImage();
            }
        }

        if (event == 3) {
            menuStep = 5;
            loadingUnit = null;
        }

        if (event == 1) {
            loadStep();
            // A finished level load waits for 16416; other loads move on at once, and from state 4
            // applyPendingAction switches to targetScreen.
            if (loadComplete && (hasKey(16416, false) || menuStep != 1)) {
                applyPendingAction();
                clearKeys(-1);
            }
        }

        if (event == 2 && loadingVisible) {
            GameBase.setClip(0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight());
            if (showBackground) {
                drawBackground();
            }

            if (loadingVisible) {
                int barWidth;
                // The bar is 174 pixels when full: 50 of 100 gives 87.
                if ((barWidth = 174 * loadProgress / loadTotal) > 174) {
                    barWidth = 174;
                }

                // Without the background sprite a plain outlined bar is drawn instead.
                if (backgroundSprite == null) {
                    GameBase.setColor(16777215);
                    GameBase.drawRect(33, 286, 174, 16);
                    GameBase.setColor(9437184);
                    GameBase.fillRect(34, 287, barWidth - 2, 14);
                    return;
                }

                // Tips with an animated figure only show while a level loads.
                if (menuStep == 1) {
                    fillPixelBuffer(-2130706433);
                    fillTiles(0, 53, GameBase.getScreenWidth(), 202);
                    GameBase.setClip(0, 53, GameBase.getScreenWidth(), 202);
                    switch(tipStep) {
                    case 0:
                        // pick one of four tips and a matching animation
                        int variant;
                        int frameOffset;
                        int textOffset;
                        if (!isVisibleTile(loadedLevel)) {
                            variant = GameBase.abs(GameBase.random()) % 4;
                            frameOffset = 0;
                            textOffset = 0;
                            if (loadingUnit == null) {
                                loadingUnit = new PlayerUnit();
                                loadingUnit.animation = sprites[0];
                            }
                        } else {
                            variant = GameBase.abs(GameBase.random()) % 4;
                            frameOffset = 4;
                            textOffset = 4;
                            if (loadingUnit == null) {
                                loadingUnit = new PlayerUnit();
                                loadingUnit.animation = sprites[19];
                            }
                        }

                        // The figure plays the frame that goes with the tip text.
                        loadingUnit.setFrame(this.enemyFrames[frameOffset + variant], 0);
                        labelText = GameBase.getText(this.tutorialTextIds[textOffset + variant]);
                        labelText = fonts[0].wrapText(labelText, 220);
                        fonts[0].measureText(labelText);
                        tipStep = 1;
                        break;
                    case 1:
                        // A new random tip comes once the figure's animation reaches its last
                        // frame.
                        if (loadingUnit.getFrame() == loadingUnit.getFrameLength() - 1) {
                            tipStep = 0;
                        }
                        break;
                    default:
                        break;
                    }

                    loadingUnit.setPosition(120, 143);
                    loadingUnit.update();
                    loadingUnit.tick(GameBase.frameTime);
                    // Frame 170, the fourth tip of the first form, also gets the overlays of
                    // sprites 2 and 3, the first drawn at blend 179.
                    if (loadingUnit.getAction() == 170) {
                        sprites[2].setBlend(0, 179);
                        sprites[2].drawFrame(graphics, 4, frameCount % 4, 120, 143, 0, 0, 0);
                        sprites[3].drawFrame(graphics, 4, frameCount % 4, 120, 143, 0, 0, 0);
                    }

                    GameBase.setClip(0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight());
                    fonts[0].setTextColor(4);
                    fonts[0].drawWrapped(graphics, labelText, GameBase.getScreenWidth() >> 1, 145, 17);
                    backgroundSprite.drawFrame(graphics, 2, 0, GameBase.getScreenWidth() >> 1, GameBase.getScreenHeight() >> 1, 0, 0, 0);
                    backgroundSprite.drawFrame(graphics, 3, 0, GameBase.getScreenWidth() >> 1, GameBase.getScreenHeight() >> 1, 0, 0, 0);
                    bannerSprite.drawFrame(graphics, 12, 0, 5, 43, 0, 0, 0);
                    fonts[0].setTextColor(4);
                    fonts[0].drawText(graphics, GameBase.getText(199), (GameBase.getScreenWidth() >> 1) + 5, 48, 3);
                }

                // Text 61 shows while a level or menu load is still running.
                if (loadType != 0 && !loadComplete) {
                    fonts[1].setTextColor(1);
                    fonts[1].drawText(graphics, GameBase.getText(61), GameBase.getScreenWidth() >> 1, 262, 3);
                }

                // After a level load the prompt blinks five frames out of ten; otherwise the bar
                // is drawn by clipping frame 14 to barWidth over frame 13.
                if (loadComplete && menuStep == 1) {
                    fonts[0].setTextColor(5);
                    if (frameCount % 10 >= 5) {
                        fonts[0].drawText(graphics, GameBase.getText(63), GameBase.getScreenWidth() >> 1, 286, 3);
                        return;
                    }
                } else {
                    backgroundSprite.drawFrame(graphics, 13, 0, GameBase.getScreenWidth() >> 1, GameBase.getScreenHeight() >> 1, 0, 0, 0);
                    GameBase.setClip(33, 286, barWidth, 16);
                    backgroundSprite.drawFrame(graphics, 14, 0, GameBase.getScreenWidth() >> 1, GameBase.getScreenHeight() >> 1, 0, 0, 0);
                    GameBase.setClip(0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight());
                }
            }
        }

    }

    /**
     * Vibrates only when enabled; the result is printed to the console.
     */
    private static void vibrate(int duration) {
        if (vibrationEnabled) {
            if (display.vibrate(duration)) {
                System.out.println("vibrate ok");
            } else {
                System.out.println("vibrate no");
            }
        }

    }

    /**
     * Decides where a finished level leads and hands it to applyState; the unlock screen calls it
     * again with levelStep already 2 to get past the first test.
     */
    private void advanceLevel() {
        // A level granting an item whose bit is still missing goes to the unlock screen first:
        // level 1 requires 17, which is bit 0.
        if (levelStep != 2 && levelRequirements[currentLevel][0] > 0 && (unlockMask >> (levelRequirements[currentLevel][0] - 17) / 3 & 1) == 0) {
            levelStep = 2;
        } else if (currentLevel >= levelNameIds.length - 1) {
            levelStep = 0;
        } else {
            ++currentLevel;
            // This local groupEnd is the number of levels in groups 0 to groupStart; reaching it
            // moves to the next group, so going to level 3 moves groupStart from 0 to 1.
            int groupEnd = 0;

            for(int group = 0; group <= groupStart; ++group) {
                groupEnd += levelGroups[group].length;
            }

            if (currentLevel >= groupEnd) {
                ++groupStart;
            }

            // indexInGroup is the level's place in its group, as getGroupOffset computes it.
            int indexInGroup = currentLevel;

            for(int group = 0; group < groupStart; ++group) {
                indexInGroup -= levelGroups[group].length;
            }

            // entries with the sign bit set are skipped
            if ((levelGroups[groupStart][indexInGroup] & -2147483648) == Integer.MIN_VALUE) {
                ++currentLevel;
            }

            // Moving past the last level also finishes the game.
            if (currentLevel > levelNameIds.length - 1) {
                levelStep = 0;
            } else {
                levelStep = 1;
            }
        }

        applyState();
    }

    /**
     * 0 reaches the ending (state 28) through the loading screen, 1 the next level's intro and 2
     * the unlock screen; 1 and 2 wait for updateFade to carry them out.
     */
    private static void applyState() {
        switch(levelStep) {
        case 0:
            menuStep = 2;
            targetScreen = 28;
            setMode(4);
            return;
        case 1:
            actionType = 4;
            targetScreen = 22;
            break;
        case 2:
            actionType = 4;
            targetScreen = 23;
            return;
        default:
            break;
        }

    }

    /**
     * Time-attack level select: the same controls and drawing as state 10, but limited by
     * timeAttackLimit and keeping its row in savedCursors[9].
     */
    private void runLevelMode(int step) {
        if (step == 0) {
            setIcons(41, 39, false);
            panelOpening = 1;
            panelTime = 0;
            timeAttack = true;
            // timeAttackLimit becomes the last slot up to furthestLevel whose required flag bit is set;
            // slots with -1 impose no requirement, and the first unset flag stops the scan.
            for (int i = 0; i <= furthestLevel; i++) {
                // For example, furthestLevel 4 and unlockMask 1 give timeAttackLimit 1, since
                // level 3 needs bit 1.
                if (levelRequirements[i][0] < 0) continue;
                if (((unlockMask >> ((levelRequirements[i][0] - 17) / 3)) & 0x01) == 0) break;
                timeAttackLimit = i;
            }
            if (timeAttackLevel < 0) timeAttackLevel = 0;
            // The selected level is clamped to 0..timeAttackLimit, so only unlocked levels can be
            // chosen.
            if (timeAttackLimit < timeAttackLevel) timeAttackLevel = timeAttackLimit;
            groupStart = getGroupIndex(timeAttackLevel);
            savedCursors[9] = getGroupOffset(timeAttackLevel);
            groupEnd = getGroupIndex(timeAttackLimit);
            GameScreen.refreshMenu();
            dirty = true;
        }
        if (step == 1) {
            GameScreen.handleMenuInput();
            if (GameScreen.hasKey(49184, false) && canContinue) {
                // Confirming an open level shows its best times in state 26.
                timeAttackLevel = getTabOffset(cursor);
                actionType = 4;
                targetScreen = 26;
            }
            if (GameScreen.hasKey(65536, false)) {
                GameScreen.setMode(6);
                timeAttack = false;
                // Coming from the result screen, where music had stopped, the menu music starts
                // again.
                if (stateArg == 27) {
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

    /**
     * Shows the five best times of timeAttackLevel; 49184 loads the level through the loading
     * screen and 65536 goes back to the selection.
     */
    private static void runScoreMode(int step) {
        if (step == 0) {
            setIcons(41, 43, false);
            GameScreen.loadTitleImage();
            GameScreen.dirty = true;
        }
        if (step == 1) {
            if (GameScreen.hasKey(49184, false)) {
                GameScreen.actionType = 1;
                GameScreen.targetScreen = 13;
                GameScreen.menuStep = 1;
            } else if (GameScreen.hasKey(65536, false)) {
                GameScreen.actionType = 4;
                GameScreen.targetScreen = 21;
            }
            GameScreen.updateFade(true);
        }
        if (step == 2 && (dirty || GameBase.forceRedraw)) {
            GameScreen.drawBackground();
            backgroundSprite.drawFrame(graphics, 0, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0, 0, 0x0);
            bannerSprite.drawFrame(graphics, 12, 0, 7, 7, 0, 0, 0x0);
            // The shift binds after the addition, so x is (10 + width) / 2, 125 on a 240-wide
            // screen.
            fonts[0].drawText(GameBase.graphics, getString(levelNameIds[timeAttackLevel]), 10 + getScreenWidth() >> 1, 11, Graphics.HCENTER | Graphics.VCENTER);
            int rowY = 52;
            fonts[0].setTextColor(0x4);
            fonts[0].drawText(GameBase.graphics, getString(212), getScreenWidth() >> 1, rowY, Graphics.HCENTER | Graphics.VCENTER);
            rowY += 30;
            for (int row = 0; row < 5; row++) {
                fonts[0].setTextColor(0x1);
                backgroundSprite.drawFrame(graphics, 20, 0, (getScreenWidth() >> 1), rowY - 13, 0, 0, 0x0);
                fonts[0].drawText(GameBase.graphics, getString(213 + row), (getScreenWidth() >> 1) - 50, rowY, Graphics.HCENTER | Graphics.VCENTER);
                // Empty places show the dashed placeholder.
                fonts[0].drawText(GameBase.graphics, formatTimeOrPlaceholder((long) levelStats[timeAttackLevel * 5 + row]), (getScreenWidth() >> 1) + 30, rowY, Graphics.HCENTER | Graphics.VCENTER);
                rowY += 40;
            }
        }
	}

    /**
     * Puts score among the five ascending times of timeAttackLevel before the first larger or
     * empty one, pushing the rest down and losing the last; {60000, 70000, 0, 0, 0} with 65000
     * becomes {60000, 65000, 70000, 0, 0} and 1 is returned.
     */
    private static int insertHighScore(long score) {
        if (score <= 0) return -1;
        int[] ranked = new int[5];
        int insertAt = -1;
        int src = 0;
        for (int dst = 0; dst < 5; dst++) {
            // A time equal to a stored one goes after it, and src only moves when a stored time is
            // copied; a score worse than five full places is not inserted and -1 comes back.
            if ((levelStats[timeAttackLevel * 5 + src] > score || levelStats[timeAttackLevel * 5 + src] <= 0) && insertAt < 0) {
                ranked[dst] = (int) score;
                insertAt = dst;
            } else {
                ranked[dst] = levelStats[timeAttackLevel * 5 + src];
                src++;
            }
        }
        for (int dst = 0; dst < 5; dst++) {
            levelStats[timeAttackLevel * 5 + dst] = ranked[dst];
        }
        return insertAt;
    }

    /**
     * Returns the group holding the level: with sizes 3, 3, 2 and 3, level 7 gives 2 (7 - 3 - 3 -
     * 2 falls below 0 at the third group), and 11 or more gives 4.
     */
    private static int getGroupIndex(int level) {
        int remaining = 0;
        int rest = level;
        for (int group = 0; group < 4; group++) {
            if ((rest -= levelGroups[group].length) < 0) return remaining;
            remaining = group + 1;
        }
        return 4;
    }

    /**
     * Returns the level's offset within group groupStart, so groupStart must already be set from
     * getGroupIndex for the same level.
     */
    private static int getGroupOffset(int level) {
        int offset = level;
        for (int group = 0; group < groupStart; group++) {
            offset -= levelGroups[group].length;
        }
        return offset;
    }

    /**
     * Unlock screen after a level that grants items: each missing item plays in the middle, flies
     * to its icon slot and sets its bit, then a message shows, and confirming at the end calls
     * advanceLevel.
     */
    private void runUnlockMode(int step) {
        if (step == 0) {
            GameScreen.loadTitleImage();
            setIcons(-1, 43, false);
            if (unlockActor == null) {
                unlockActor = new Actor();
                if (sprites[6] != null) {
                    unlockActor.animation = sprites[6];
                }
            }
            menuPhase = 3;
            GameScreen.dirty = true;
        }
        if (step == 3) {
            unlockActor = null;
        }
        if (step == 1) {
            // Confirming before the end sets all of the level's bits at once and jumps to the
            // all-given message (phase 2).
            if (GameScreen.hasKey(49184, false) && menuPhase != 2 && menuPhase != 4) {
                for (int i = 0; i < levelRequirements[currentLevel].length; i++) {
                    if (((unlockMask >> ((levelRequirements[currentLevel][i] - 17) / 3)) & 0x01) == 0) {
                        unlockMask |= 1 << ((levelRequirements[currentLevel][i] - 17) / 3);
                    }
                }
                menuPhase = 2;
                return;
            }
            switch(menuPhase) {
                case 0:
                    // When the grant animation ends the icon frame is shown and its slot x found;
                    // if no icon matches, the last slot, x 192, is used.
                    if (unlockActor.getFrame() == unlockActor.getFrameLength() - 1) {
                        unlockActor.setFrame(pendingItem, 0);
                        menuPhase = 1;
                        for (int i = 0; i < itemIcons.length; i++) {
                            itemIconX = 48 + i * 24;
                            if (itemIcons[i] == pendingItem) break;
                        }
                    }
                    break;
                case 1:
                    if (unlockActor.getFrame() == unlockActor.getFrameLength() - 1) {
                        // pendingItem - 1 is the requirement, so pendingItem 18 sets bit 0.
                        unlockMask |= 1 << ((pendingItem - 1 - 17) / 3);
                        menuPhase = 3;
                    }
                    break;
                case 2:
                    if (GameScreen.hasKey(49184, false)) {
                        // Text 204 when only the first item is owned, 225 otherwise.
                        if (unlockMask == 1) {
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
                    // Finds the first requirement still missing and plays its frame; with none
                    // left, the all-given message follows.
                    for (int i = 0; i < levelRequirements[currentLevel].length; i++) {
                        if (((unlockMask >> ((levelRequirements[currentLevel][i] - 17) / 3)) & 0x01) == 0) {
                            menuPhase = 0;
                            unlockActor.setFrame(levelRequirements[currentLevel][i], 0);
                            pendingItem = levelRequirements[currentLevel][i] + 1;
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
            // The figure ticks every update, and phases 0 and 1 watch for its last frame.
            unlockActor.tick(frameTime);
            updateFade(true);
        }
        if (step == 2) {
            GameScreen.drawBackground();
            fillPixelBuffer(0x80ffffff);
            GameScreen.fillTiles(0, 53, GameBase.getScreenWidth(), 200 + 2);
            backgroundSprite.drawFrame(graphics, 2, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0, 0, 0x0);
            backgroundSprite.drawFrame(graphics, 3, 0, GameBase.getScreenWidth() >> 1, GameBase.getScreenHeight() >> 1, 0, 0, 0x0);
            bannerSprite.drawFrame(graphics, 12, 0, 5, 43, 0, 0, 0x0);
            fonts[0].setTextColor(0x4);
            fonts[0].drawText(GameBase.graphics, getString(200), getScreenWidth() >> 1, 48, Graphics.HCENTER | Graphics.VCENTER);
            if (menuPhase != 4) {
                for (int i = 0; i < itemIcons.length; i++) {
                    // Icons are 24 pixels apart from x 48 at y 220; items not yet owned show frame
                    // 38.
                    int rowY = 48 + i * 24;
                    if (((unlockMask >> i) & 0x01) == 0) {
                        sprites[6].drawFrame(graphics, 38, 0, rowY, 220, 0, 0, 0x0);
                        continue;
                    }
                    sprites[6].drawFrame(graphics, itemIcons[i], 0, rowY, 220, 0, 0, 0x0);
                }
            }
            if (menuPhase == 0) {
                unlockActor.setPosition(getScreenWidth() >> 1, getScreenHeight() >> 1);
                unlockActor.paint();
            } else if (menuPhase == 1) {
                unlockActor.setPosition(itemIconX, 220);
                unlockActor.paint();
            } else if (menuPhase == 2) {
                String suffix = getString(202);
                // Text 203 instead of 202 when the level grants more than one item.
                if (levelRequirements[currentLevel].length > 1) {
                    suffix = getString(203);
                }
                fonts[0].drawWrapped(GameBase.graphics, getString(201) + suffix, getScreenWidth() >> 1, getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else if (menuPhase == 4) {
                if (labelText != null) {
                    fonts[0].drawWrapped(GameBase.graphics, labelText, getScreenWidth() >> 1, getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * Maps some keys through GameBase.mapKey and starts in state 1 with paused set, so the first
     * update runs state 1's entry.
     */
    GameScreen(Object midlet, Object midletDisplay) {
        super(midlet, midletDisplay);
        GameBase.mapKey(false, 50, 8);
        GameBase.mapKey(false, 52, 10);
        GameBase.mapKey(false, 54, 12);
        GameBase.mapKey(false, 56, 14);
        GameBase.mapKey(false, 53, 11);
        display = Display.getDisplay(GloftSOUN.instance);
        GameScreen.pendingMode = -1;
        GameScreen.modeChangePending = false;
        GameScreen.paused = true;
        GameScreen.frameCount = 0;
        GameScreen.elapsedTime = 0;
        GameScreen.currentState = 1;
    }

    /**
     * One frame: key edges, play-only key handling, delayed music, state entry, the dialog or the
     * state's update and draw, the queued state switch, then the counters and the audio queue.
     */
    final void update() throws IOException {
        // Keys down now but not in the last frame: with 32 held all along and 16384 newly down,
        // pressedKeys is 16384.
        GameScreen.pressedKeys = ~GameScreen.heldKeys & GameScreen.keyState;
        GameScreen.heldKeys   =  GameScreen.keyState;
        if (GameScreen.currentState == 13) {
            // A held 0x4020 key turns popupPage while the script waits on the popup; when it
            // reaches popupPageCount the popup and the wait are cleared, and the key bits are
            // consumed either way so later code does not see them.
            if (GameScreen.waitingOnPopup && taskRunning && (popupTicks >= 16 || popupActor == null) && GameScreen.hasKey(0x4020, false)) {
                if (++popupPage >= popupPageCount) {
                    GameScreen.waitFrames = 0;
                    GameScreen.waitingOnPopup = false;
                    GameScreen.popupVisible = false;
                }
                GameScreen.keyState &= ~0x4020;
            }
            // While PlayerUnit.blockedKeyTicks is above zero, the keys in blockedKeys are masked out
            // each frame, so the player cannot act on them until the count runs out.
            if (PlayerUnit.blockedKeyTicks > 0) PlayerUnit.blockedKeyTicks--;
            if (PlayerUnit.blockedKeyTicks != 0) {
                heldKeys &= ~PlayerUnit.blockedKeys;
                pressedKeys &= ~PlayerUnit.blockedKeys;
            }
        }
        // Delayed sample start, ten frames after it was queued
        if (lastMusic != -1 && frameCount - resumeFrame == 10) {
            // Samples never start in states 11 and 13; resumeFrame is still reset, so the queued action
            // stays pending but no longer matches the ten-frame test.
            if (currentState != 11
                    && currentState != 13) {
                try {
                    if (lastMusic >= 0) {
                        playSample(0, lastMusic, currentMusicLoops);
                        lastMusic = -1;
                    }
                } catch (Exception e) {
                }
            }
            resumeFrame = 0;
        }
        // paused is set after every state switch, so the new state gets its step 0 setup exactly
        // once, with frame activeBounds reset, before any step 1 update.
        if (GameScreen.paused) {
            GameScreen.paused = false;
            GameScreen.frameCount = 0;
            GameScreen.elapsedTime = 0;
            lastMusic = -1;
            runState(0);
        }
        // While dialogOpen is set, a modal dialog takes the keys; the state's own update (step 1) only
        // runs after the dialog clears dialogOpen, with all key bits zeroed so the closing press does
        // not carry into the state.
        if (dialogOpen) {
            // In a Yes/No dialog masks 2304 and 1028 swap the two buttons.
            if (dialogType == 1 && !actionLatched
                && (GameScreen.hasKey(2304, false)
                    || GameScreen.hasKey(1028, false))) {
                choice = (choice + 1) % 2;
                dirty = true;
            }
            // 49184 answers with the current choice; the dialog then closes through updateFade.
            if (GameScreen.hasKey(49184, false)) {
                actionType = 3;
                actionLatched = true;
            }
            // A cancellable dialog also answers 0 on 65536.
            if (dialogType == 1 && messageCancellable && GameScreen.hasKey(65536, false)) {
                actionLatched = true;
                actionType = 3;
                choice = 0;
            }
            GameScreen.updateFade(true);
            if (dirty) {
                // The state draws its screen under the dialog before the panel goes over it.
                runState(2);
                if (dialogOpen) {
                    Graphics gfx = graphics;
                    // The dialog clip opens from the centre as panelTime grows; for example, at
                    // panelTime 150 on a 240-wide screen the clip is 120 pixels wide, starting at
                    // x 60.
                    int barWidth = (int)(GameScreen.panelTime * GameBase.getScreenWidth() / 300);
                    setClip((GameBase.getScreenWidth() - barWidth) >> 1, 0, barWidth, getScreenHeight());
                    {
                        {
                            // The panel is centred at y 160 and is 40 pixels taller than the text.
                            int panelH = messageHeight + 40;
                            if (dialogType == 0) {
                                fillPixelBuffer(0x80ffffff);
                                fillTiles(0, 160 - (panelH >> 1), 240, panelH);
                                setColor(0xffffffff);
                                drawRect(0, 160 - (panelH >> 1), 240, panelH);
                                fonts[0].drawWrapped(gfx, labelText, getScreenWidth() >> 1, 160, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (dialogType == 1) {
                                // Two 46-pixel button rows are added for a Yes/No dialog.
                                panelH += 46 * 2;
                                fillPixelBuffer(0x80ffffff);
                                fillTiles(0, 160 - (panelH >> 1), 240, panelH);
                                setColor(0xffffffff);
                                drawRect(0, 160 - (panelH >> 1), 240, panelH);
                                backgroundSprite.drawFrame(gfx, 18, 0, getScreenWidth() >> 1, 160 - (panelH >> 1) - 20, 0, 0, 0);
                                fonts[0].setTextColor(0x4);
                                // The text sits 20 pixels below the panel top; the first button
                                // row is 46 pixels below the text's bottom edge and the second 30
                                // below that.
                                int textY = 160 - (panelH >> 1) + 20 + (messageHeight >> 1);
                                fonts[0].drawWrapped(gfx, labelText, getScreenWidth() >> 1, textY, Graphics.HCENTER | Graphics.VCENTER);
                                int optionY = textY + ((messageHeight >> 1) + 16 + 30);
                                fonts[0].measureText(getString(45));
                                int blinkA = 0;
                                int blinkB = 0;
                                // While the panel closes, the chosen button blinks every other
                                // frame.
                                if (actionType == 3 && frameCount % 2 == 1) {
                                    if (choice == 1) blinkA = 1; else blinkB = 1;
                                }
                                backgroundSprite.drawFrame(gfx, choice == 1 ? 15 : 16, blinkA, getScreenWidth() >> 1, optionY - 13, 0, 0, 0);
                                fonts[0].setTextColor(choice == 1 ? 1 : 0);
                                fonts[0].drawText(gfx, getString(45), getScreenWidth() >> 1, optionY, Graphics.HCENTER | Graphics.VCENTER);
                                optionY += 30;
                                backgroundSprite.drawFrame(gfx, choice == 0 ? 15 : 16, blinkB, getScreenWidth() >> 1, optionY - 13, 0, 0, 0);
                                fonts[0].setTextColor(choice == 0 ? 1 : 0);
                                fonts[0].drawText(gfx, getString(46), getScreenWidth() >> 1, optionY, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                    }
                    Graphics gfx2 = graphics;
                    // The dialog's own labels are painted, then the state's labels are put back.
                    int savedRight = rightSoftLabel;
                    int savedLeft = leftSoftLabel;
                    boolean savedFlashing = flashing;
                    if (GameScreen.dialogType == 1) {
                        if (GameScreen.messageCancellable) {
                            GameScreen.setIcons(41, 39, true);
                        } else {
                            GameScreen.setIcons(-1, 39, true);
                        }
                    } else {
                        GameScreen.setIcons(-1, 40, true);
                    }
                    GameScreen.paintIcons(gfx2);
                    GameScreen.setIcons(savedRight, savedLeft, savedFlashing);
                }
            }
            if (!dialogOpen) {
                GameScreen.heldKeys = 0;
                GameScreen.pressedKeys = 0;
                GameScreen.keyState = 0;
                runState(1);
            }
        } else {
            // Without a dialog the state updates and then draws; a dialog it opens this tick is
            // drawn from the next update on.
            runState(1);
            if (!dialogOpen) {
                runState(2);
                GameScreen.paintIcons(graphics);
            }
        }
        if (GameScreen.modeChangePending) {
            // The old state gets its exit event before currentState changes.
            runState(3);
            GameScreen.modeChangePending = false;
            GameScreen.paused = true;
            GameScreen.currentState = GameScreen.pendingMode;
            GameScreen.pendingMode = -1;
        }
        GameScreen.frameCount++;
        GameScreen.elapsedTime += frameTime;
        // Audio queued by playSample this frame is carried out here.
        AudioTileManager.processQueue();
        // Keys pressed and released within this frame (releasedKeys) are cleared from the raw key
        // state so they are not seen as held on the next frame; other held keys stay.
        if (releasedKeys != 0) GameScreen.keyState &= ~releasedKeys;
        releasedKeys = 0;
    }

    /**
     * Renews the sprite slots with empty Animations; when the array already exists, slots 0, 2, 3
     * and 19, which loadStep reads only once, are kept.
     */
    private static void initSprites() {
        if (GameScreen.sprites == null) {
            GameScreen.sprites = new Animation[64];
            for (int i = 0; i < GameScreen.sprites.length; i++) {
                GameScreen.sprites[i] = new Animation();
            }
        } else {
            for (int i = 0; i < GameScreen.sprites.length; i++) {
                if (i == 0 || i == 3 || i == 2
                    || i == 19) {
                    continue;
                }
                GameScreen.sprites[i] = null;
                GameScreen.sprites[i] = new Animation();
            }
        }
    }

    /**
     * Loads the title sprite once; it stays until state 13 drops it.
     */
    private static void loadTitleImage() {
        if (titleSprite == null) {
            GameBase.openResource("/5");
            titleSprite = loadSprite(1, 3, false, false);
            GameBase.closeResource();
        }
    }

    /**
     * Title sprite behind the menus, or black during the splash (menuStep 0) or when none is
     * loaded.
     */
    private static void drawBackground() {
        if (titleSprite != null
            && GameScreen.menuStep != 0) {
            titleSprite.drawFrame(
                GameBase.graphics, 1, 0, 120, 160,
                0, 0, 0);
        } else {
            GameBase.setColor(0);
            GameBase.fillRect(0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight());
        }
    }

    /**
     * Frees the previous level in four steps keyed by loadProgress: 1 ends scripts and the
     * checkpoint, 2 empties the actor lists and scores, 3 renews the sprite slots, 4 drops the
     * tile data and layers; other values do nothing.
     */
    private static void releaseResources() {
        switch (GameScreen.loadProgress) {
        case 1: {
            levelData = null;
            clearSavedState();
            taskCode = null;
            clearLevelState();
            PlayerUnit.suspended = false;
            break;
        }
        case 2: {
            GameScreen.activeActors = new Actor[400];
            GameScreen.activeCount = 0;
            GameScreen.drawList = new Actor[200];
            GameScreen.actorCount = 0;
            GameScreen.levelActors = null;
            GameScreen.levelActorCount = 0;
            Actor.resetAll();
            PlayerUnit.resetState();
            GameScreen.releaseActiveSprite();
            GameScreen.timeScore = 0;
            GameScreen.itemScore = 0;
            GameScreen.bonusScore = 0;
            GameScreen.coinCount = 0;
            GameScreen.deathCount = 0;
            GameScreen.totalScore = 0;
            GameScreen.rank = 0;
            GameScreen.letterboxMode = 0;
            GameScreen.letterboxTarget = 0;
            GameScreen.letterboxSize = 0;
            GameScreen.hudHidden = false;
            break;
        }
        case 3: {
            GameScreen.initSprites();
            // On the way to the main menu sprite 30 is read back from "/7".
            if (targetScreen == 6) {
                GameBase.openResource("/7");
                sprites[30] = loadSpriteInto(sprites[30], 30, 1, false, false);
                GameBase.closeResource();
            }
            break;
        }
        case 4: {
            parallaxHeader = null;
            parallaxTiles = null;
            parallaxFlags = null;
            mapHeader = null;
            mapTiles = null;
            mapFlags = null;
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

    /**
     * Low byte of the level type, used for the music and the tile graphics resource.
     */
    private static int getTileType(int index) {
        return levelTypes[index] & 0xFF;
    }

    private static boolean isPassableTile(int index) {
        if ((levelTypes[index] & 0x400) != 0) return true;
        return false;
    }

    /**
     * Once Actor.current is set, the answer comes from PlayerUnit action flag 2 instead of bit
     * 0x100 of the level type.
     */
    static boolean isVisibleTile(int index) {
        if (Actor.current == null) {
            if ((levelTypes[index] & 0x100) != 0) return true;
            return false;
        } else {
            if (PlayerUnit.hasActionFlag(2)) return false;
            return true;
        }
    }

    private static boolean isTileOne(int index) {
        if ((levelTypes[index] & 0xFF) != 1) return false;
        return true;
    }

    private static boolean isTileTwo(int index) {
        if ((levelTypes[index] & 0xFF) != 2) return false;
        return true;
    }

    static boolean isSpecialTile(int index) {
        if ((levelTypes[index] & 0x200) != 0) return true;
        return false;
    }

    private static boolean isTileThree(int index) {
        if ((levelTypes[index] & 0xFF) != 3) return false;
        return true;
    }

    /**
     * Needs both bit 0x02 and bit 0x200.
     */
    static boolean isSolidSpecial(int index) {
        if ((levelTypes[index] & 0x02) != 0 && (levelTypes[index] & 0x200) != 0)
            return true;
        return false;
    }

    /**
     * Appends to levelActors; past 1500 the actor is dropped with a log line.
     */
    static void addActor(Actor actor) {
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
            // The order is recorded so a checkpoint restore removes the actor again; beyond 1500
            // recorded orders no more are kept.
            if (actor.order != -1 && GameScreen.removedCount < GameScreen.removedIds.length)
                GameScreen.removedIds[GameScreen.removedCount++] = (short) actor.order;
            // 0x40000 is the bit isVisible and needsDraw test as 262144, so the actor is skipped
            // from now on.
            actor.flagsB |= 0x40000;
            GameScreen.actorsDirty = true;
            // Removing the held kind-40 actor also lets go of activeSprite.
            if (actor.kind == 40
                && actor.state == 1 && GameScreen.activeSprite == actor) {
                GameScreen.activeSprite.state = 0;
                GameScreen.activeSprite = null;
                actor.onRelease();
            }
        }
    }

    /**
     * Drops marked actors and shifts the rest down in place, keeping their order, so the sorted
     * search of findActor still works.
     */
    private static void compactActors() {
        if (GameScreen.actorsDirty) {
            int kept = 0;
            for (int i = 0; i < GameScreen.levelActorCount; i++) {
                if ((GameScreen.levelActors[i].flagsB & 0x40000) != 0) {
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

   // Each record: a count byte, then that many little-endian shorts (type, id, x, y, timer, params...).
   private static void loadScript(byte[] data) {
      try {
         // Each parse starts a fresh actor list, region list and path table.
         levelActors = new Actor[1500];
         regions = new int[maxRegions][];
         regionCount = 0;
         actorIdCounter = 0;
         levelActorCount = 0;
         short pos = 0;
         pathNodes = null;
         pathLength = 0;

         while(pos < data.length) {
            short start = pos;
            ++pos;
            int count;
            short[] fields = new short[count = data[start] & 255];

            for(int j = 0; j < count; ++j) {
               fields[j] = (short)((data[pos] & 255) | ((data[pos + 1] & 255) << 8));
               pos += 2;
            }

            int idx = 5;
            short type = fields[0];
            short id = fields[1];
            short x = fields[2];
            short y = fields[3];
            short timer = fields[4];
            // Fields after the first five are the record's parameters; a record with fewer than
            // five fields throws, and the catch ends the whole parse.
            short[] params = new short[fields.length - 5];

            for(int p = 0; p < params.length; ++p) {
               params[p] = fields[idx++];
            }

            Actor actor = null;
            Actor result;
            done: {
               switch (type) {
                  case 0:
                  case 19:
                     // Types 0 and 19 create the player.
                     actor = Actor.player = new PlayerUnit();
                     Actor.player.init(196608, x, y, params[0] != 0, type);
                     break;
                  case 1:
                  case 37:
                     actor = new Actor(65537, type, x, y, params);
                     break;
                  case 4:
                     // A type-4 record with params[1] of 0 or of an unlisted value places
                     // nothing.
                     if (params[1] == 0) {
                        result = null;
                        break done;
                     }

                     // Type 4 keeps only the listed params[1] values.
                     if (params[1] == 5 || params[1] == 13 || params[1] == 19 || params[1] == 33 || params[1] == 62 || params[1] == 80 || params[1] == 105 || params[1] == 119) {
                        actor = new Actor(65542, type, x, y, params);
                     } else if (params[1] == 116) {
                        actor = new Actor(66, type, x, y, params);
                     } else {
                        result = null;
                        break done;
                     }
                     break;
                  case 5:
                  case 7:
                  case 8:
                  case 15:
                  case 16:
                  case 18:
                  case 22:
                  case 23:
                  case 24:
                  case 32:
                  case 33:
                     if (type == 24) {
                        result = null;
                        break done;
                     }

                     if (type == 7 && params[1] == 3) {
                        actor = new Actor(52, type, x, y, params);
                     } else {
                        // Actors of kind -2147483648 think after all others in updateActors.
                        actor = new Actor(-2147483648, type, x, y, params);
                     }

                     if (type == 5 && params[1] == 69) {
                        actor.flagsA |= 524704;
                     }
                     break;
                  case 6:
                     actor = new Actor(65543, type, x, y, params);
                     break;
                  case 9:
                     actor = new Actor(41, type, x, y, params);
                     break;
                  case 10:
                     actor = new Actor(42, type, x, y, params);
                     break;
                  case 11:
                     Actor ext = new Actor(65538, type, x, y, params);
                     actor = ext;
                     ext.flagsA |= 495;
                     break;
                  case 12:
                     ext = new Actor(44, type, x, y, params);
                     actor = ext;
                     ext.flagsA |= 32;
                     break;
                  case 13:
                     actor = new Actor(45, type, x, y, params);
                     break;
                  case 14:
                     // Type 14, and type 30 unless params[1] is 25, become Actor.auxActor, which
                     // updateCamera checks.
                     actor = Actor.auxActor = new Actor(65539, type, x, y, params);
                     break;
                  case 17:
                     actor = new Actor(65547, type, x, y, params);
                     break;
                  case 20:
                     actor = new Actor(48, type, x, y, params);
                     break;
                  case 25:
                     actor = new Actor(50, type, x, y, params);
                     break;
                  case 26:
                     actor = new Actor(51, type, x, y, params);
                     break;
                  case 27:
                     ext = new Actor(53, type, x, y, params);
                     actor = ext;
                     ext.flagsA |= 480;
                     break;
                  case 28:
                     actor = new Actor(54, type, x, y, params);
                     break;
                  case 29:
                  case 31:
                  case 35:
                  case 40:
                  case 41:
                  case 42:
                  case 43:
                  case 44:
                  case 45:
                  case 46:
                  case 47:
                  case 48:
                  case 49:
                  case 50:
                  case 51:
                  case 52:
                  case 53:
                  case 54:
                  case 55:
                  case 56:
                  case 57:
                  case 58:
                  case 59:
                  case 60:
                  case 61:
                  case 62:
                  case 63:
                  case 64:
                  case 65:
                  case 66:
                  case 67:
                  case 68:
                  case 69:
                  case 70:
                  case 71:
                  case 72:
                  case 73:
                  case 74:
                  case 75:
                  case 76:
                  case 77:
                  case 78:
                  case 79:
                  case 80:
                  case 81:
                  case 82:
                  case 83:
                  case 84:
                  case 85:
                  case 86:
                  case 87:
                  case 88:
                  case 89:
                  case 90:
                  case 91:
                  case 92:
                  case 93:
                  case 94:
                  case 95:
                  case 96:
                  case 97:
                  case 98:
                  case 99:
                  default:
                     result = null;
                     break done;
                  case 30:
                     if (params[1] == 25) {
                        actor = new Actor(61, type, x, y, params);
                     } else {
                        actor = Actor.auxActor = new Actor(55, type, x, y, params);
                     }
                     break;
                  case 34:
                     actor = new Actor(62, type, x, y, params);
                     break;
                  case 36:
                     ext = new Actor(-2147483648, type, x, y, params);
                     actor = ext;
                     ext.flagsA |= 524704;
                     break;
                  case 38:
                     ext = new Actor(-2147483648, type, x, y, params);
                     actor = ext;
                     ext.flagsA |= 270336;
                     break;
                  case 39:
                     // Type 39 is placed as a type-4 actor, so it takes sprite slot 4.
                     actor = new Actor(67, 4, x, y, params);
                     type = 4;
                     break;
                  case 100:
                     {
                        // Path rows are {id, 0 for a path head or 1 for a point, timer, x, y, next
                        // id}; the timer is read unsigned.
                        addSegment(new int[]{id, 0, timer & '\uffff', x, y, params[0]});
                        result = null;
                     }
                     break done;
                  case 101:
                     {
                        addSegment(new int[]{id, 1, timer & '\uffff', x, y, params[0]});
                        result = null;
                     }
                     break done;
                  case 102:
                     actor = new Actor(37, -1, x, y, params);
                     break;
                  case 103:
                     actor = new Actor(38, -1, x, y, params);
                     break;
                  case 104:
                     actor = new Actor(39, -1, x, y, params);
                     break;
                  case 105:
                     // Region corners snapped to a 20-unit grid, in fixed point
                     regions[regionCount] = new int[4];
                     // For example x 47 snaps to 40: (47 + 10) / 20 * 20.
                     regions[regionCount][0] = (x + 10) / 20 * 20 << 8;
                     regions[regionCount][1] = (y + 10) / 20 * 20 << 8;
                     regions[regionCount][2] = (x + params[0] + 10) / 20 * 20 << 8;
                     regions[regionCount][3] = (y + params[1] + 10) / 20 * 20 << 8;
                     ++regionCount;
                     result = null;
                     break done;
                  case 106:
                     actor = new Actor(40, type, x, y, params);
               }

               // Setup shared by every placed actor.
               actor.setTimer(timer);
               // Kind-65537 actors become dive targets on levels where isVisibleTile holds.
               if (isVisibleTile(loadedLevel) && actor.kind == 65537) {
                  actor.makeDiveTarget();
               }

               // order is the record id that findActor, checkpoints and removals go by.
               actor.order = id;
               short slot = type;
               // Types without a sprite slot keep no animation. The long shift uses only the low six
               // bits of slot, so slots from 64 up would set the same bits as lower slots.
               if (type < sprites.length) {
                  actor.animation = sprites[slot];
                  animMask |= 1L << slot;
               }

               result = actor;
            }

            // index counts only records that placed an actor.
            if (result != null) {
               result.index = actorIdCounter++;
            }
         }

         return;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Leaves the first levelActorCount actors in ascending order; findActor's binary search needs this
    * order.
    */
   private static void sortActors(int unused) {
      for(int outer = 0; outer < levelActorCount - 1; ++outer) {
         // Each pass swaps the smallest remaining order into place at outer, so n actors take
         // about n * n / 2 comparisons.
         for(int inner = outer; inner < levelActorCount; ++inner) {
            if (levelActors[outer].order > levelActors[inner].order) {
               Actor swap = levelActors[outer];
               levelActors[outer] = levelActors[inner];
               levelActors[inner] = swap;
            }
         }
      }

   }

   /**
    * Returns the stored byte plus 1 inside the map and 1 outside, so the edge reads like a stored
    * 0; a read error gives 0.
    */
   static int getTile(int x, int y) {
      if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
         int index = x + y * mapWidth;

         try {
            return tileData[index] + 1;
         } catch (Exception e) {
            e.printStackTrace();
            return 0;
         }
      } else {
         return 1;
      }
   }

   /**
    * Shifts list[index..count-1] one place right and stores actor at index; count must stay below
    * list.length.
    */
   private static void insertActor(Actor[] list, Actor actor, int index, int count) {
      if (index >= 0 && index < list.length) {
         for(int k = count; k > index; --k) {
            list[k] = list[k - 1];
         }

         list[index] = actor;
      }
   }

   /**
    * Binary search by order. With distinct non-negative orders in sorted order, the actor with
    * order id cannot sit after index id, which is why hi starts at most at id.
    */
   public static Actor findActor(int id) {
      if (id < 0) {
         return null;
      } else {
         int hi = Math.min(levelActorCount - 1, id);
         int lo = 0;

         while(lo <= hi) {
            int mid = (lo + hi) / 2;
            int order;
            if ((order = levelActors[mid].order) > id) {
               hi = mid - 1;
            } else {
               if (order >= id) {
                  return levelActors[mid];
               }

               lo = mid + 1;
            }
         }

         return null;
      }
   }

   /**
    * Inserts before the first entry with a higher drawLayer, or with the same drawLayer and an x
    * no larger, so the list runs by drawLayer ascending and within a layer by x descending; it
    * holds at most 199.
    */
   private static void addToDrawList(Actor actor) {
      if (actorCount >= 199) {
         System.out.println("out of index: s_actorDrawList!");
      } else {
         for(int i = 0; i < actorCount; ++i) {
            Actor other = drawList[i];
            Actor incoming = actor;
            if (actor.drawLayer == other.drawLayer ? incoming.posX >= other.posX : incoming.drawLayer < other.drawLayer) {
               insertActor(drawList, actor, i, actorCount);
               ++actorCount;
               return;
            }
         }

         insertActor(drawList, actor, actorCount, actorCount);
         ++actorCount;
      }
   }

   /**
    * Active when not removed and either flagged 0x40000000, or flagged 0x200000 together with mask
    * bit 2 or flag 0x400000.
    */
   public static boolean isVisible(Actor actor) {
      if ((actor.flagsB & 262144) != 0) {
         return false;
      } else if ((actor.flagsB & 1073741824) != 0) {
         return true;
      } else if ((actor.flagsB & 2097152) != 0 && ((actor.mask & 2) != 0 || (actor.flagsB & 4194304) != 0)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Operators group as (no 0x200000 and kind not 44) or (mask bit 1 clear and no 0x400000);
    * either one means not drawn, except for kind 65547.
    */
   private static boolean needsDraw(Actor actor) {
      if ((actor.flagsB & 262144) != 0) {
         return false;
      } else if ((actor.flagsB & Integer.MIN_VALUE) != 0) {
         return true;
      } else if ((actor.flagsB & 2097152) == 0 && actor.kind != 44 || (actor.mask & 1) == 0 && (actor.flagsB & 4194304) == 0) {
         if (actor.kind == 65547) {
            return true;
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * Builds the frame's lists and runs the actors: script sprites, then level actors, then
    * thinking and moving over the active ones, then the fade step.
    */
   private static void updateActors() {
      actorCount = 0;
      activeCount = 0;
      if (taskRunning) {
         // While the camera is locked and key 32768 is held, the task and item moves run until
         // taskPos reaches taskEnd or instrCount becomes 0. The loop always runs once, and the keys are
         // cleared afterwards so the hold does not fire again next frame.
         if (cameraLocked && hasKey(32768, true)) {
            animDone = true;

            do {
               runTaskBytecode();

               for(int idx = 39; idx >= 0; --idx) {
                  Actor actor;
                  if ((actor = taskSprites[idx]) != null) {
                     actor.move(frameTime);
                  }
               }
            } while(taskPos < taskEnd && instrCount != 0);

            if (animDone && popupActor != null) {
               removeActor(popupActor);
               popupActor = null;
            }

            stopTask();
            clearKeys(-1);
         } else {
            // Without a skip, the script sprites prepare their frame and are queued for drawing
            // ahead of the level actors.
            for(int idx = 39; idx >= 0; --idx) {
               Actor actor;
               if ((actor = taskSprites[idx]) != null) {
                  actor.prepareFrame();
                  if (needsDraw(actor)) {
                     addToDrawList(actor);
                  }
               }
            }
         }
      }

      for(int idx = 0; idx < levelActorCount; ++idx) {
         Actor actor;
         if ((actor = levelActors[idx]) != null) {
            actor.prepareFrame();
            if (needsDraw(actor)) {
               addToDrawList(actor);
            }

            if ((actor.flagsB & 262144) == 0 && isVisible(actor)) {
               if (activeCount < 399) {
                  activeActors[activeCount] = actor;
                  ++activeCount;
               } else {
                  System.out.println("Active Actors number overstep MAX_ACTIVE_ACTOR!");
               }
            }
         }
      }

      // Actors of kind -2147483648 think after all others, so they see the rest already updated.
      int idx;
      Actor actor;
      for(idx = 0; idx < activeCount; ++idx) {
         if ((actor = activeActors[idx]).kind != -2147483648) {
            actor.think();
         }
      }

      for(idx = 0; idx < activeCount; ++idx) {
         if ((actor = activeActors[idx]).kind == -2147483648) {
            actor.think();
         }
      }

      for(idx = 0; idx < activeCount; ++idx) {
         // Movement skips kinds 42, 43, 47 and 57 and the player in state 7; the player still gets
         // onStep, with onEnd before it when it moved.
         if ((activeActors[idx] != Actor.player || activeActors[idx].state != 7) && activeActors[idx].kind != 42 && activeActors[idx].kind != 43 && activeActors[idx].kind != 47 && activeActors[idx].kind != 57) {
            activeActors[idx].move(frameTime);
            if (activeActors[idx] == Actor.player) {
               Actor.player.onEnd();
               Actor.player.onStep();
            }
         } else if (activeActors[idx] == Actor.player) {
            Actor.player.onStep();
         }
      }

      // Fades move 4 percent a frame, so a full fade takes 25 frames; mode 2 ends holding at 100
      // and mode 3 ends off at 0.
      switch(fadeActive) {
      case 2:
         if (fadeLevel < 100) {
            fadeLevel += 4;
         } else {
            fadeActive = 1;
         }
         break;
      case 3:
         if (fadeLevel > 0) {
            fadeLevel -= 4;
         } else {
            fadeActive = 0;
         }
      }

      if (fadeLevel < 0) {
         fadeLevel = 0;
      }

      if (fadeLevel > 100) {
         fadeLevel = 100;
      }

   }

   /**
    * If lo is above hi the result is hi.
    */
   private static int clamp(int value, int lo, int hi) {
      return Math.min(Math.max(value, lo), hi);
   }

   /**
    * Camera step for a distance: over 44 moves 22, 22 to 44 moves 16, 6 to 21 moves 70 percent
    * plus 1 (10 moves 8), 1 to 5 moves 1, keeping the sign.
    */
   private static int easeStep(int delta) {
      int sign;
      if (delta > 0) {
         sign = 1;
      } else if (delta == 0) {
         sign = 0;
      } else {
         sign = -1;
      }

      int step;
      if ((step = delta * sign) > 44) {
         step = 22;
      } else if (step >= 22) {
         step = 16;
      } else if (step >= 6) {
         step = step * 70 / 100 + 1;
      } else if (step > 1) {
         step = 1;
      }

      return step * sign;
   }

   /**
    * Aims the camera at the player, or between player and partner, adds look-ahead and shake, then
    * jumps or eases within the limits; snap forces a jump.
    */
   private static void updateCamera(boolean snap) {
      int tilt = 46;
      int targetY = Actor.player.posY;
      int targetX;
      if (hitX == 0) {
         hitX = 0;
         // When the partner is active and more than a fifth of the screen away, x aims at one
         // fifth of the player plus four fifths of the partner, and y at their midpoint.
         if (Actor.partnerActor != null && Actor.partnerActor.state != 0 && GameBase.abs(Actor.player.posX - Actor.partnerActor.posX) > GameBase.getScreenWidth() / 5 << 8) {
            targetX = Actor.player.posX / 5 + (Actor.partnerActor.posX << 2) / 5;
            targetY = (Actor.player.posY >> 1) + (Actor.partnerActor.posY >> 1);
         } else {
            targetX = Actor.player.posX;
         }
      } else {
         // A hit keeps the camera shaking; after three frames hitX closes on the player by 6656
         // (26 pixels) plus the player's speed each frame, and clears once within 6656.
         startShake(0, 3, 4);
         if ((hitY += frameTime) > 3 * frameTime) {
            if (hitX - Actor.player.posX < 0) {
               hitX = hitX + Actor.player.velX + 6656;
            }

            if (hitX - Actor.player.posX > 0) {
               hitX = hitX + Actor.player.velX - 6656;
            }
         }

         targetX = hitX;
         if (Math.abs(hitX - Actor.player.posX) <= 6656 && hitY > 3 * frameTime) {
            hitX = 0;
         }
      }

      if ((0x4020 & heldKeys) == 0) {
         hasWon = false;
      }

      int targetOffset;
      if (Actor.player.state == 2) {
         if (Actor.player.speeds[0] < 0) {
            tilt = -46;
         }

         // Look-ahead grows with speed as 46 * speed / 5120, so a velX of 2560 gives 23 pixels; it
         // is negated when flagsB bit 1 is set.
         targetOffset = tilt * Actor.player.speedScale / 5120;
      } else {
         if ((Actor.player.flagsB & 1) != 0) {
            tilt = -46;
         }

         targetOffset = tilt * Math.abs(Actor.player.velX) / 5120;
      }

      if (cameraLag != targetOffset) {
         if (cameraLag < targetOffset) {
            cameraLag += 4;
         }

         if (cameraLag > targetOffset) {
            cameraLag -= 4;
         }

         if (Math.abs(cameraLag - targetOffset) <= 4) {
            cameraLag = targetOffset;
         }
      }

      int camX = (targetX >> 8) - (canvasWidth >> 1) + cameraLag + shakeX;
      int camY = (targetY >> 8) - (canvasHeight >> 1) + shakeY;
      // The camera jumps straight to the target when snap is set, on levels where neither
      // isVisibleTile nor isSpecialTile holds and cameraSpeed is 0, or on 0x02-and-0x200 levels
      // while auxActor is in state 19; otherwise it eases within the limits.
      if (cameraSpeed <= 0 && !isVisibleTile(loadedLevel) && !isSpecialTile(loadedLevel) || snap || isSolidSpecial(loadedLevel) && Actor.auxActor != null && Actor.auxActor.state == 19) {
         cameraX = camX;
         cameraY = camY;
      } else {
         int clampedX = clamp(camX, levelX, limitLeft);
         int clampedY = clamp(camY, levelY, limitTop);
         // Actions 6, 9 and 43 to 51 take the clamped target at once instead of easing.
         if (Actor.player.getAction() != 9 && Actor.player.getAction() != 6 && (Actor.player.getAction() < 43 || Actor.player.getAction() > 51)) {
            cameraX += easeStep(clampedX - cameraX);
            cameraY += easeStep(clampedY - cameraY);
         } else {
            cameraX = clampedX;
            cameraY = clampedY;
         }
      }

      if (cameraSpeed > 0) {
         --cameraSpeed;
      }

   }

   /**
    * duration is in frames, stored as frame time; each shake also vibrates.
    */
   public static void startShake(int amountX, int amountY, int duration) {
      shakeTime = 0;
      shakeDuration = duration * frameTime;
      shakeAmountX = amountX;
      shakeAmountY = amountY;
      vibrate(300);
   }
   
   /**
    * Turns the raw path rows into Actor.regionBounds entries: {head timer, point count - 1, min x,
    * min y, max x, max y, points, directions, timers}.
    */
   private static void buildSegments() {
       // Resolve each segment's next-id link into an index into pathNodes
       for (int seg = 0; seg < pathLength; seg++) {
           if (pathNodes[seg][5] != -1) {
               int parent = -1;
               for (int other = 0; other < pathLength; other++) {
                   if (pathNodes[other][0] == pathNodes[seg][5]) {
                       parent = other;
                       break;
                   }
               }
               // A next id with no matching row becomes -1 and ends the path there.
               pathNodes[seg][5] = parent;
           }
       }

       for (int seg = 0; seg < pathLength; seg++) {
           // Only heads start a path; count is how many rows follow the head.
           if (pathNodes[seg][1] == 0) {
               int count = 0;
               for (int walk = seg; pathNodes[walk][5] != -1; walk = pathNodes[walk][5]) {
                   count++;
               }
               // Room for 6 header values, count points of two values, and count - 1 directions
               // and timers: a head with two rows gives 12.
               int length = 6 + (count << 1) + (count - 1);
               length = length + (count - 1);
               Actor.regionBounds[Actor.regionCount] = new int[length];
               int[] data = Actor.regionBounds[Actor.regionCount];
               data[0] = pathNodes[seg][2];
               data[1] = count - 1;
               int pos = 6;
               int cur = pathNodes[seg][5];
               for (int point = 0; point < count; point++) {
                   // Points start at the row after the head, in fixed point.
                   data[pos++] = pathNodes[cur][3] << 8;
                   data[pos++] = pathNodes[cur][4] << 8;
                   cur = pathNodes[cur][5];
               }
               for (int k = pathNodes[seg][5]; k != -1 && pathNodes[k][5] != -1; k = pathNodes[k][5]) {
                   int next;
                   if ((next = pathNodes[k][5]) != -1) {
                       int x1 = pathNodes[k][3];
                       int y1 = pathNodes[k][4];
                       int x2 = pathNodes[next][3];
                       int y2 = pathNodes[next][4];
                       // One direction per step between neighbouring points.
                       data[pos++] = Actor.directionOf(x1 - x2, y1 - y2) << 8;
                   }
               }

               int tail;
               // A head with no next row fills a slot but does not advance Actor.regionCount, so the
               // next path overwrites it.
               if ((tail = pathNodes[seg][5]) != -1) {
                   while (pathNodes[tail][5] != -1) {
                       data[pos++] = pathNodes[tail][2];
                       tail = pathNodes[tail][5];
                   }

                   int index = Actor.regionCount;
                   int[] bounds = Actor.regionBounds[index];
                   // The bounding box starts inverted, is widened by each point, then padded by
                   // 15360, 60 pixels in fixed point.
                   bounds[2] = Integer.MAX_VALUE;
                   bounds[3] = Integer.MAX_VALUE;
                   bounds[4] = 0;
                   bounds[5] = 0;
                   int pointCount = Actor.getPointCount(index);
                   for (int p = 6; p < (pointCount << 1) + 2 + 6; p += 2) {
                       int px = bounds[p];
                       int py = bounds[p + 1];
                       if (px < bounds[2]) {
                           bounds[2] = px;
                       }
                       if (px > bounds[4]) {
                           bounds[4] = px;
                       }
                       if (py < bounds[3]) {
                           bounds[3] = py;
                       }
                       if (py > bounds[5]) {
                           bounds[5] = py;
                       }
                   }

                   bounds[2] -= 15360;
                   bounds[4] += 15360;
                   bounds[3] -= 15360;
                   bounds[5] += 15360;
                   Actor.regionCount++;
               }
           }
       }

       // The raw rows are released once converted.
       pathNodes = null;
       pathLength = 0;
   }

   protected final void keyPressed(int keyCode) {
      // Adds the key's bit to the live state; update() turns it into heldKeys and pressedKeys.
      keyState |= keyToMask(keyCode);
   }

   protected final void keyRepeated(int keyCode) {
   }

   protected final void keyReleased(int keyCode) {
      // Each release is also logged as a digit (key code minus 48) for the debug codes, wrapping
      // after 32.
      inputDigits[inputLength] = keyCode - 48;
      if (keyCode == 35) {
         hashPressed = true;
      }

      if (++inputLength >= inputDigits.length) {
         inputLength = 0;
      }

      int mask = keyToMask(keyCode);
      // Releasing a held key clears its press bit; otherwise the release is recorded in
      // releasedKeys.
      if ((heldKeys & mask) != 0) {
         keyState &= ~mask;
      } else {
         releasedKeys |= mask;
      }

   }

   /**
    * Negative codes are folded onto positive ones; 1 to 7 get bits 1024 to 65536, '*' and '#'
    * 262144 and 524288, digits '0' to '9' bits 1 to 512, and others 0.
    */
   private static int keyToMask(int keyCode) {
      if (keyCode < 0) {
         keyCode = -keyCode;
      }

      switch(keyCode) {
      case -7:
      case 7:
         return 65536;
      case -6:
      case 6:
         return 32768;
      case -5:
      case 5:
         return 16384;
      case -4:
      case 4:
         return 8192;
      case -3:
      case 3:
         return 4096;
      case -2:
      case 2:
         return 2048;
      case -1:
      case 1:
         return 1024;
      case 35:
         return 524288;
      case 42:
         return 262144;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      default:
         return 0;
      }
   }

   /**
    * The argument is not used; true when any key went down this frame.
    */
   public static boolean anyKeyPressed(boolean flag) {
      if (pressedKeys != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Masks are ORs of keyToMask bits, for example 49184 = 32768 | 16384 | 32; held tests heldKeys,
    * otherwise only keys that went down this frame count.
    */
   public static boolean hasKey(int mask, boolean held) {
      if (held) {
         if ((mask & heldKeys) != 0) {
            return true;
         } else {
            return false;
         }
      } else if ((mask & pressedKeys) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Clears the bits everywhere, so they count as neither held nor pressed until pressed again; -1
    * clears all keys.
    */
   public static void clearKeys(int mask) {
      heldKeys &= ~mask;
      pressedKeys &= ~mask;
      keyState &= ~mask;
   }

   /**
    * Rows past 600 are dropped with a log line.
    */
   private static void addSegment(int[] segment) {
      if (pathNodes == null) {
         pathNodes = new int[600][];
         pathLength = 0;
      }

      if (pathLength < pathNodes.length) {
         pathNodes[pathLength++] = segment;
      } else {
         System.out.println("_segment_raw_data out of index!! ");
      }

   }

	/**
	 * Index of the first region containing the actor, or -1.
	 */
	static final int findRegion(Actor actor) {
		for (int index = 0; index < regionCount; index++) {
			if (Actor.inRegion(actor.posX, actor.posY, regions[index])) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Handles the debug codes and draws the fps and memory lines they turn on.
	 */
	private static void drawDebugOverlay() {
		if (hashPressed) {
			inputBuffer = "";
			// The last logged digit is the '#' itself and is left out: typing 0, 9, # gives "09".
			for (int index = 0; index < inputLength - 1; index++) {
				inputBuffer = inputBuffer + Integer.toString(inputDigits[index]);
			}
			inputLength = 0;
			hashPressed = false;
		}
		for (int index = 0; index < cheatCodes.length; index++) {
			if (inputBuffer.equals(cheatCodes[index])) {
				// A match toggles the bit, so typing the same code again turns it off.
				cheatMask ^= 1 << index;
				inputBuffer = "";
			}
		}
		if (isCheatActive(2)) {
			Graphics graphics;
			(graphics = GameBase.graphics).setColor(0);
			graphics.fillRect(0, 0, canvasWidth, 24);
			graphics.setColor(16711680);
			int max = Math.max(1, GameBase.frameTime);
			// fps rounds 1000 / frameTime to the nearest whole number: 30 gives 33.
			graphics.drawString("fps: " + (1000 / max + (1000 % max * 2 >= max ? 1 : 0)), 2, 2, 0);
		}
		if (isCheatActive(3)) {
			Graphics graphics = GameBase.graphics;
			long total = Runtime.getRuntime().totalMemory() / 1024L;
			long free = Runtime.getRuntime().freeMemory() / 1024L;
			graphics.drawString("U:" + (total - free) + " T:" + total + " F:" + free, canvasWidth - 2, 2, 24);
		}
	}

	public static final boolean isCheatActive(int bit) {
		return (cheatMask & 1 << bit) != 0;
	}

	/**
	 * Checkpoint: keeps the data of saveable actors, the removed orders and the camera state, then
	 * plays sample 21.
	 */
	public static void saveState() {
		savedLevel = loadedLevel;
		savedActorCount = 0;
		savedActors = new int[1500][];
		for (int index = 0; index < levelActorCount; index++) {
			if (levelActors[index].isSaveable()) {
				savedActors[savedActorCount] = levelActors[index].getSavedData();
				savedActorCount++;
			}
		}
		for (int index = 0; index < removedCount; index++) {
			savedRemovedIds[index] = removedIds[index];
		}
		savedRemovedCount = removedCount;
		// Slot meanings: 0 is cameraMode, 1 and 2 are the camera, 3 is lastIndex, 4 is eventFlags,
		// 5 and 7 are the level origin, 6 and 8 are the limits, and 9 is 0 when action flag 2 was
		// set. restoreState reads the same slots.
		savedState = new int[10];
		savedState[0] = cameraMode;
		savedState[1] = cameraX;
		savedState[2] = cameraY;
		savedState[3] = lastIndex;
		savedState[4] = eventFlags;
		savedState[6] = limitLeft;
		savedState[8] = limitTop;
		savedState[5] = levelX;
		savedState[7] = levelY;
		savedState[9] = PlayerUnit.hasActionFlag(2) ? 0 : 1;
		playSample(1, 21, false);
	}

	/**
	 * Forgets the checkpoint and the removals and restarts the level clock.
	 */
	private static void clearSavedState() {
		savedActors = null;
		removedCount = 0;
		savedActorCount = 0;
		savedRemovedCount = 0;
		savedState = null;
		playTime = 0L;
	}

	/**
	 * Stops and lets go of the held actor and ends any hit camera.
	 */
	static void releaseActiveSprite() {
		if (activeSprite != null) {
			activeSprite.velX = 0;
			activeSprite.release();
			activeSprite = null;
		}
		hitX = 0;
	}

	/**
	 * Rebuilds the level from its script; for a checkpoint of this level it then applies the saved
	 * actor data by order and removes the recorded actors, and the camera is snapped to the
	 * player.
	 */
	static void restoreState() {
		resetHudSlots();
		releaseActiveSprite();
		loadScript(levelData);
		sortActors(0);
		if (savedLevel == loadedLevel && savedActors != null) {
			for (int index = 0; index < savedRemovedCount; index++) {
				removedIds[index] = savedRemovedIds[index];
			}
			removedCount = savedRemovedCount;
			for (int index = 0; index < levelActorCount; index++) {
				int saved = 0;
				while (saved < savedActorCount) {
					// Kind-53 actors never take saved data and keep their script state.
					if (savedActors[saved][0] != levelActors[index].order || levelActors[index].kind == 53) {
						saved++;
					} else {
						levelActors[index].restoreData(savedActors[saved]);
						if (levelActors[index] == Actor.player) {
							// The player comes back with stats[20] at 40000, the full gauge of the
							// HUD, and no speed.
							levelActors[index].stats[20] = 40000;
							levelActors[index].velX = 0;
							levelActors[index].palette = 0;
							levelActors[index].setFrame(0, 0);
						}
						break;
					}
				}
				for (int removed = 0; removed < removedCount; removed++) {
					if (removedIds[removed] == levelActors[index].order) {
						removeActor(levelActors[index]);
						break;
					}
				}
			}
			cameraMode = savedState[0];
			cameraX = savedState[1];
			cameraY = savedState[2];
			lastIndex = savedState[3];
			eventFlags = savedState[4];
			limitLeft = savedState[6];
			limitTop = savedState[8];
			levelX = savedState[5];
			levelY = savedState[7];
			// The player comes back idle when slot 9 is 0 and running otherwise.
			if (savedState[9] == 0) {
				Actor.player.startIdle();
			} else {
				Actor.player.startRun();
			}
		}
		updateActors();
		PlayerUnit.unblockKeys();
		PlayerUnit.suspended = false;
		updateCamera(true);
		demoMode = false;
		stopChannel(0);
		releaseChannel(0);
	}

	/**
	 * Starts the loaded level from scratch: drops the checkpoint, rebuilds from the script and, on
	 * 0x400 levels, rebuilds both layers and starts the player idle.
	 */
	private static void loadCurrentTask() {
		clearSavedState();
		restoreState();
		if (isPassableTile(loadedLevel)) {
			AudioTileManager.activateLayer(0);
			AudioTileManager.activateLayer(1);
			int levelIndex = getTileType(loadedLevel);
			// Tile graphics come from resource maxLines plus the low byte of the level type, "/8"
			// to "/11" for types 0 to 3.
			GameBase.openResource("/" + (maxLines + levelIndex));
			layers[0] = loadSprite(0, 1, false, false);
			layers[1] = loadSprite(1, 1, false, false);
			GameBase.closeResource();
			layers[1].setPriority(0);
			layers[0].setPriority(0);
			AudioTileManager.initTiles(canvasWidth, canvasHeight, 20, 20);
			effects[0] = new AudioTileManager();
			AudioTileManager.createLayer(0, parallaxHeader, parallaxTiles, parallaxFlags, layers[0], false, 16, 0, 0);
			effects[1] = new AudioTileManager();
			AudioTileManager.createLayer(1, mapHeader, mapTiles, mapFlags, layers[1], false, 16, 0, 0);
			Actor.player.startIdle();
			sprites[15].setPriority(0);
			sprites[16].setPriority(0);
			stopChannel(0);
		}
		demoMode = false;
	}

	private static void resetHudSlots() {
		hudSlots = new int[][] { { -1, 0 }, { -1, 0 }, { -1, 0 } };
	}

	/**
	 * Starts script taskIndex of taskCode, found by walking the length-prefixed scripts after the
	 * first byte; returns false for a negative index.
	 */
	static boolean startTask(int taskIndex) {
		String message = "StartTask(" + taskIndex + ")";
		System.out.println(message);
		if (!taskRunning) {
			taskRunning = true;
			animDone = false;
		}
		// A negative index only resets the camera-move and position state and starts nothing.
		// taskRunning is still set above.
		if (taskIndex < 0) {
			currentTask = -1;
			camTargetX = 0;
			camTargetY = 0;
			camSteps = 0;
			return false;
		}
		// each task is stored as a length followed by its bytes; skip to the requested one
		currentTask = 0;
		taskStart = 1;
		// For example, if script 0 is 10 bytes long, its length sits at 1 and 2, its bytes at 3 to
		// 12 and the next length at 13.
		taskEnd = GameBase.readShort(taskCode, taskStart);
		while (currentTask < taskIndex) {
			currentTask++;
			taskStart += 2 + taskEnd;
			taskEnd = GameBase.readShort(taskCode, taskStart);
		}
		taskStart += 2;
		message = "TaskLength: " + taskEnd + " bytes";
		System.out.println(message);
		// Converts taskEnd from a length to an absolute end offset. From here on, taskPos runs from
		// taskStart up to taskEnd.
		taskEnd += taskStart;
		taskPos = taskStart;
		instrCount = 0;
		waitFrames = 0;
		camTargetX = 0;
		camTargetY = 0;
		camSteps = 0;
		// Each run gets fresh sprite slots and frame bases, and the script camera starts at the
		// current camera.
		taskSprites = new Actor[40];
		animBases = new int[32];
		camX = cameraX << 8;
		camY = cameraY << 8;
		cameraLocked = false;
		return true;
	}

	/**
	 * Ends the script, drops its sprites and hands the camera back to the player.
	 */
	static void stopTask() {
		if (!taskRunning) {
			return;
		}
		System.out.println("StopTask()");
		taskRunning = false;
		taskSprites = null;
		animBases = null;
		cameraLocked = false;
		cameraMode = 0;
	}

	// Runs the current task script until it waits, blocks or reaches its end.
	private static void runTaskBytecode() {
		int arg2, arg0, arg1;
		// At the end, with no wait left, the script stops.
		if (taskPos == taskEnd && waitFrames == 0) {
			stopTask();
			return;
		}
		if (camSteps > 0) {
			// Moves 1/camSteps of the remaining way each frame, so a move from 0 to 1000 over 4
			// steps goes 250, 500, 750, 1000.
			camX = ((camSteps - 1) * camX + camTargetX) / camSteps;
			camY = ((camSteps - 1) * camY + camTargetY) / camSteps;
			camSteps--;
		}
		for (int index = 0; index < 40; index++) {
			Actor item;
			// Script sprites animate unless flagged 0x20000000; those flagged 0x8000000 restart
			// their animation when it ends.
			if ((item = taskSprites[index]) != null && (item.flagsB & 0x20000000) == 0) {
				item.tick(GameBase.frameTime);
				item.advance();
				if ((item.flagsB & 0x8000000) != 0 && item.isAnimFinished()) {
					item.resetAnim();
					item.phase = 0;
					item.lastFrame = 0;
				}
			}
		}
		do {
			// While the script waits on a shown popup, each expired wait is refilled from
			// popupWaitFrames. This keeps the script parked until waitingOnPopup is cleared or
			// animDone is set.
			if (waitingOnPopup && waitFrames <= 0 && popupVisible && !animDone) {
				waitFrames = popupWaitFrames;
			}
			// A pending wait uses up this whole frame. No instruction runs until waitFrames is back to
			// zero.
			if (waitFrames > 0) {
				waitFrames--;
				return;
			}
			if (waitingOnPopup) {
				waitingOnPopup = false;
				popupVisible = false;
			}
			if (taskPos >= taskEnd) {
				return;
			}
			int startPos = taskPos;
			byte opcode;
			// Operands follow the opcode: shorts through readShort, ints through readInt, bytes
			// read unsigned.
			opcode = taskCode[taskPos++];
			instrCount++;
			switch (opcode) {
				case 11: // Camera.MoveTo
				{
					arg1 = GameBase.readShort(taskCode, taskPos);
					taskPos += 2;
					arg2 = GameBase.readShort(taskCode, taskPos);
					taskPos += 2;
					arg0 = taskCode[taskPos++] & 0xff;
					String message = "Camera.MoveTo(" + arg1 + ", " + arg2 + ", " + arg0 + ");";
					System.out.println(message);
					camTargetX = arg1 << 8;
					camTargetY = arg2 << 8;
					if (arg0 == 0) { // zero steps: jump immediately
						camX = camTargetX;
						camY = camTargetY;
					}
					camSteps = arg0;
					break;
				}
				case 21: // Sprite.New
				{
					arg0 = taskCode[taskPos++] & 0xff;
					// arg2 is read only for the log line.
					arg2 = taskCode[taskPos++] & 0xff;
					int spriteId = taskCode[taskPos++] & 0xff;
					arg1 = GameBase.readShort(taskCode, taskPos);
					taskPos += 2;
					int posY = GameBase.readShort(taskCode, taskPos);
					taskPos += 2;
					int type = taskCode[taskPos++] & 0xff;
					String message = "Sprite[" + arg0 + "].New(" + arg2 + ", " + spriteId + ", " + arg1 + ", " + posY + ", " + type + ");";
					System.out.println(message);
					taskSprites[arg0] = new Actor(spriteId, arg1, posY, type);
					break;
				}
				case 22: // Sprite.Delete
				{
					arg0 = taskCode[taskPos++] & 0xff;
					String message = "Sprite[" + arg0 + "].Delete();";
					System.out.println(message);
					taskSprites[arg0] = null;
					break;
				}
				case 23: { // Sprite.AddFlags
					arg0 = taskCode[taskPos++] & 0xff;
					arg1 = readInt(taskCode, taskPos);
					taskPos += 4;
					String message = "Sprite[" + arg0 + "].AddFlags(0x" + Integer.toHexString(arg1) + ");";
					System.out.println(message);
					taskSprites[arg0].flagsB |= arg1;
					break;
				}
				case 24: { // Sprite.RemoveFlags
					arg0 = taskCode[taskPos++] & 0xff;
					arg1 = readInt(taskCode, taskPos);
					taskPos += 4;
					String message = "Sprite[" + arg0 + "].RemoveFlags(0x" + Integer.toHexString(arg1) + ");";
					System.out.println(message);
					taskSprites[arg0].flagsB &= ~arg1;
					break;
				}
				case 25: { // Sprite.SetModule, 255 means none
					arg0 = taskCode[taskPos++] & 0xff;
					arg2 = taskCode[taskPos++] & 0xff;

					if (arg2 == 255) {
						arg2 = -1;
					}
					arg1 = taskCode[taskPos++] & 0xff;
					if (arg1 == 255) {
						arg1 = -1;
					}
					String message = "Sprite[" + arg0 + "].SetModule(" + arg2 + ", " + arg1 + ");";
					System.out.println(message);
					// 255 for both means no module and sets progress 0; otherwise the frame and
					// sub-frame are set and progress is -1.
					if (arg2 < 0 && arg1 < 0) {
						taskSprites[arg0].progress = 0;
					} else {
						taskSprites[arg0].setFrame(arg2, 0);
						taskSprites[arg0].setSubFrame(arg1);
						taskSprites[arg0].progress = -1;
					}
					break;
				}
				case 26: { // Sprite.SetAnim
					arg0 = taskCode[taskPos++] & 0xff;
					arg1 = taskCode[taskPos++] & 0xff;
					String message = "Sprite[" + arg0 + "].SetAnim(" + arg1 + ");";
					System.out.println(message);
					taskSprites[arg0].setFrame(arg1, 0);
					break;
				}
				case 27: { // Sprite.SetAnimEx
					arg0 = taskCode[taskPos++] & 0xff;
					arg1 = taskCode[taskPos++] & 0xff;
					arg2 = taskCode[taskPos++] & 0xff;
					String message = "Sprite[" + arg0 + "].SetAnimEx(" + arg1 + ", " + arg2 + ");";
					System.out.println(message);
					// The frame is offset by the base that SetAnimBase stored.
					taskSprites[arg0].setFrame(arg1 + animBases[arg2], 0);
					break;
				}
				case 29: { // Sprite.ApplyAnimOff
					arg0 = taskCode[taskPos++] & 0xff;
					String message = "Sprite[" + arg0 + "].ApplyAnimOff();";
					System.out.println(message);
					taskSprites[arg0].resetAnim();
					break;
				}
				case 30: { // Sprite.SetPos
					arg0 = taskCode[taskPos++] & 0xff;
					arg1 = GameBase.readShort(taskCode, taskPos);
					taskPos += 2;
					arg2 = GameBase.readShort(taskCode, taskPos);
					taskPos += 2;
					String message = "Sprite[" + arg0 + "].SetPos(" + arg1 + ", " + arg2 + ");";
					System.out.println(message);
					taskSprites[arg0].posX = arg1 << 8;
					taskSprites[arg0].posY = arg2 << 8;
					break;
				}
				case 31: { // destination point
					arg0 = taskCode[taskPos++] & 0xff;
					arg1 = GameBase.readShort(taskCode, taskPos);
					taskPos += 2;
					arg2 = GameBase.readShort(taskCode, taskPos);
					taskPos += 2;
					// The stats array is created on first use, so a destination can be set on a
					// sprite that has none.
					if (taskSprites[arg0].stats == null) {
						taskSprites[arg0].stats = new int[2];
					}
					taskSprites[arg0].stats[0] = arg1 << 8;
					taskSprites[arg0].stats[1] = arg2 << 8;
					break;
				}
				case 0x21: { // Sprite.SetPalette
					arg0 = taskCode[taskPos++] & 255;
					arg1 = taskCode[taskPos++] & 255;
					String message = "Sprite[" + arg0 + "].SetPalette(" + arg1 + ");";
					System.out.println(message);
					taskSprites[arg0].palette = arg1;
					break;
				}
				case 0x29: { // WaitEndAnim: repeat this instruction until the animation ends
					arg0 = taskCode[taskPos++] & 0xff;
					String message = "WaitEndAnim(" + arg0 + ");";
					System.out.println(message);
					if (taskSprites[arg0].isAnimFinished() || animDone) {
						break;
					}
					taskPos = startPos;
					// The instruction is undone so the next call runs it again.
					instrCount--;
					return;
				}
				case 42: { // Wait, in frames
					arg0 = taskCode[taskPos++] & 0xff;
					String message = "Wait(" + arg0 + ");";
					System.out.println(message);
					// When more code follows, this same call already takes one frame off the wait
					// and returns.
					waitFrames = arg0;
					break;
				}
				case 43: { // Event
					arg0 = taskCode[taskPos++] & 0xff;
					arg1 = taskCode[taskPos++] & 0xff;
					String message = "Event(" + arg0 + ", " + arg1 + ");";
					System.out.println(message);
					int eventValue = arg1;
					int eventType = arg0;
					message = "TriggerEvent(" + eventType + ", " + eventValue + ")...";
					System.out.println(message);
					switch (eventType) {
						case 0:
							switch (eventValue) {
								case 0:
									// Type 0 controls the player: 0 frees the keys, 1 blocks the
									// keys in 294910 until freed (ticks of -1 never count down), 2
									// to 4 change flag 0x800000, 5 and 6 lock and unlock input.
									PlayerUnit.blockedKeys = 0;
									PlayerUnit.blockedKeyTicks = 0;
									break;
								case 1:
									PlayerUnit.blockedKeys = 294910;
									PlayerUnit.blockedKeyTicks = -1;
									clearKeys(-1);
									Actor.player.setActive(0, true);
									break;
								case 2:
									Actor.player.flagsB &= ~0x800000;
									break;
								case 3:
									Actor.player.flagsB |= 0x800000;
									break;
								case 4:
									PlayerUnit.blockedKeys = 0;
									Actor.player.flagsB &= ~0x800000;
									break;
								case 5:
									Actor.player.lockInput();
									break;
								case 6:
									Actor.player.unlockInput();
									break;
							}
							break;
						case 4:
							switch (eventValue) {
								case 0:
									// Type 4 sets the letterbox: 1 and 4 show 70- or 35-pixel bars
									// at once, 2 and 5 shrink them, 3 and 6 grow them, 0 removes
									// them.
									letterboxMode = 0;
									letterboxTarget = letterboxSize = 0;
									hudHidden = false;
									break;
								case 1:
									letterboxMode = 1;
									letterboxTarget = letterboxSize = 70;
									hudHidden = true;
									break;
								case 2:
									letterboxMode = 2;
									letterboxTarget = 70;
									hudHidden = true;
									break;
								case 3:
									letterboxMode = 3;
									letterboxTarget = 70;
									hudHidden = false;
									break;
								case 4:
									letterboxMode = 4;
									letterboxTarget = letterboxSize = 35;
									hudHidden = true;
									break;
								case 5:
									letterboxMode = 5;
									letterboxTarget = 35;
									hudHidden = true;
									break;
								case 6:
									letterboxMode = 3;
									letterboxTarget = 35;
									hudHidden = false;
									break;
								default:
									break;
							}
							break;
						case 3: {
							Actor actor;
							// Types 3, 6 and 7 act on the actor with that order, if there is one.
							if ((actor = findActor(eventValue)) != null) {
								actor.trigger();
							}
							break;
						}
						case 6: {
							Actor actor;
							if ((actor = findActor(eventValue)) != null) {
								actor.deactivate();
							}
							break;
						}
						case 12:
							// Type 12 holds an 80 percent fade, 13 lowers it and 14 raises it.
							fadeActive = 1;
							fadeLevel = 80;
							break;
						case 13:
							fadeActive = 3;
							break;
						case 14:
							fadeActive = 2;
							break;
						case 2:
							cameraMode = eventValue;
							hitX = 0;
							cameraLag = 0;
							break;
						case 10:
							Actor.player.copyPositionFrom();
							break;
						case 21:
							Actor.applyEvent(eventValue);
							break;
						case 19:
							if (eventValue == 0) {
								cameraLocked = false;
								// Type 19 locks the camera, which lets a held 32768 skip the rest
								// of the script in updateActors, and shows label 44.
								setIcons(-1, -1, true);
							} else if (eventValue == 1) {
								cameraLocked = true;
								setIcons(-1, 44, true);
							}
							break;
						case 18:
							if (eventValue == 0) {
								Actor.player.stats[19] = 1;
							} else if (eventValue == 1) {
								Actor.player.stats[19] = 0;
							}
							break;
						case 7: {
							Actor actor;
							if ((actor = findActor(eventValue)) != null) {
								removeActor(actor);
							}
							break;
						}
						case 20:
							if (eventValue == 0) {
								hudHidden = false;
							} else if (eventValue == 1) {
								hudHidden = true;
							}
							break;
						case 22:
							startShake(0, 3, eventValue);
							break;
						case 23:
							Actor.player.setCooldown(eventValue);
							break;
						case 24:
							// Types 24, 25 and 31 open a speech box for speakers 1, 2 and 3 with
							// the line given.
							setupDialog(1, eventValue);
							break;
						case 25:
							setupDialog(2, eventValue);
							break;
						case 31:
							setupDialog(3, eventValue);
							break;
						case 26:
							// Type 26 waits that many frames and keeps refilling the wait while
							// the speech box shows.
							waitFrames = eventValue;
							popupWaitFrames = eventValue;
							waitingOnPopup = true;
							break;
						case 27:
							if (popupActor != null) {
								popupClosing = true;
								popupActor.velX = -popupActor.velX;
								popupActor.velY = -popupActor.velY;
								popupTicks = 0;
								// Reverses the speaker's velocity and re-arms the repeating wait from
								// popupWaitFrames. Without a speaker actor, the popup is simply hidden.
								waitFrames = popupWaitFrames;
								waitingOnPopup = true;
								popupVisible = true;
							} else {
								popupVisible = false;
							}
							break;
						case 30: {
							// Type 30 rebuilds both layers with a second loadSprite argument of 2
							// and priority 1, where loadCurrentTask uses 1 and 0, and starts the
							// player running.
							AudioTileManager.activateLayer(0);
							AudioTileManager.activateLayer(1);
							int levelIndex = getTileType(loadedLevel);
							GameBase.openResource("/" + (maxLines + levelIndex));
							layers[0] = loadSprite(0, 2, false, false);
							layers[1] = loadSprite(1, 2, false, false);
							GameBase.closeResource();
							layers[1].setPriority(1);
							layers[0].setPriority(1);
							AudioTileManager.initTiles(canvasWidth, canvasHeight, 20, 20);
							effects[0] = new AudioTileManager();
							AudioTileManager.createLayer(0, parallaxHeader, parallaxTiles, parallaxFlags, layers[0], false, 16, 0, 0);
							effects[1] = new AudioTileManager();
							AudioTileManager.createLayer(1, mapHeader, mapTiles, mapFlags, layers[1], false, 16, 0, 0);
							Actor.player.startRun();
							sprites[15].setPriority(2);
							sprites[16].setPriority(1);
							stopChannel(0);
							break;
						}
					}
					break;
				}
				case 0x2e: // SetAnimBase
					arg0 = taskCode[taskPos++] & 0xff;
					arg1 = taskCode[taskPos++] & 0xff;
					String message = "SetAnimBase(" + arg0 + ", " + arg1 + ");";
					System.out.println(message);
					animBases[arg0] = arg1;
					break;
				default:
					// An unknown opcode is logged and only its own byte is skipped.
					message = "ERROR !!! (Instr: " + instrCount + ",  OpCodePos: " + taskPos + "/" + taskEnd + ")";
					System.out.println(message);
					break;
			}
		} while (taskPos != taskEnd);
		System.out.println("--- END ---");
	}

    /**
     * Opens the speech box: speakers below 3 are script sprite dialogIndex, speaker 3 a flying
     * figure over the player; the text is split into pages of two lines.
     */
    private static void setupDialog(int index, int line) {
        dialogIndex = index;//哪个人物在讲话
        dialogLine = line;//第几句台词
        popupVisible = true;
        popupClosing = false;

        // The box starts 7 pixels above the speaker in screen coordinates, moved 48 pixels left
        // when past x 120 so it stays on screen.
        if (dialogIndex < 3 && taskSprites[dialogIndex] != null) {
            popupX = (taskSprites[dialogIndex].posX >> 8) - AudioTileManager.getScrollX(1);
            popupY = (taskSprites[dialogIndex].posY >> 8) - AudioTileManager.getScrollY(1) - 7;
            if (popupX > 120)
                popupX -= 48;

        } else if (dialogIndex == 3) {
            // The figure is made once and flies right and up; calling again while it exists marks
            // its flight done (16 ticks).
            if (popupActor == null) {
                popupActor = new Actor(68, 40, Actor.player.posX >> 8, (Actor.player.posY >> 8) - 20, null);
                popupActor.velX = 512;
                popupActor.velY = -512;
                popupActor.movingForward = Actor.player.movingForward;
                popupActor.flagsB |= 0xc0000000;
                popupActor.setFrame(1, 6);
                popupTicks = 0;

            } else {
                popupTicks = 16;
            }
            popupX = (popupActor.posX >> 8) - AudioTileManager.getScrollX(1);
            popupY = (popupActor.posY >> 8) - AudioTileManager.getScrollY(1) - 7;
            if (popupX > 120)
                popupX -= 48;
        }

        // The box covers a seventh of the way to the corner each frame.
        popupDx = (0 - popupX) / 7;
        popupDy = (0 - popupY) / 7;
        popupWidth = 48;
        popupHeight = 7;

        int lineNo = dialogLine;
        // Speaker name ids: 221 by default, 222 for speaker 1 with bit 0 of PlayerUnit.actionMask,
        // 224 for speaker 2, 223 for speaker 3.
        String text = "\\4" + GameBase.getText(221) + " \\1" + GameBase.getText(lineNo);

        if (dialogIndex == 1 && (PlayerUnit.actionMask & 1) != 0)
            text = "\\4" + GameBase.getText(222) + " \\1" + GameBase.getText(lineNo);
        else if (dialogIndex == 2)
            text = "\\4" + GameBase.getText(224) + " \\1" + GameBase.getText(lineNo);
        else if (dialogIndex == 3)
            text = "\\4" + GameBase.getText(223) + " \\1" + GameBase.getText(lineNo);

        labelText = text;
        labelText = fonts[0].wrapText(labelText, 200);

        // 统计行数
        int startIdx = 0;
        int searchFrom = 0;
        int lineCount = 0;
        // A trailing newline does not add a line: "a\nb\n" counts 2.
        do {
            lineCount++;
            if ((searchFrom = labelText.indexOf('\n', searchFrom)) >= 0 && searchFrom != labelText.length() - 1) {
                searchFrom++;
            } else {
                searchFrom = -1;
            }
        } while (searchFrom >= 0);

        // 每页两行
        int pageCount;
        // Two lines per page, rounded up: 5 lines give 3 pages.
        String[] pages = new String[pageCount = (lineCount >> 1) + lineCount % 2];
        for (int p = 0; p < pageCount; p++)
            pages[p] = "";

        int pos = 0;
        for (int p = 0; p < pageCount; p++) {
            int k = 0;
            do {
                k++;
                // Each page takes up to two lines with their newlines; the last page takes
                // whatever is left.
                if ((pos = labelText.indexOf('\n', pos)) >= 0 && pos != labelText.length() - 1) {
                    pages[p] = pages[p] + labelText.substring(startIdx, pos) + '\n';
                    startIdx = ++pos;
                } else {
                    pos = labelText.length();
                    pages[p] = pages[p] + labelText.substring(startIdx, pos);
                    k = 2;
                }
            } while (k < 2);
        }

        popupTexts = pages;
        popupPage = 0;
        popupPageCount = popupTexts.length;
    }


    /**
     * Fills the box in one colour row by row, cutting 5, 3, 2, 1 and 1 pixels off the first and
     * last five rows to round the corners; the caller's colour is restored.
     */
    private static void drawRoundedBox(Graphics graphics, int x, int y, int width, int height, int color) {
        int inset = 0; //离边距离
        int lineFrame = color;
        int savedColor = graphics.getColor();

        for (int row = 0; row < height; row++) {
            inset = 0;
            if (row == 0 || row == height - 1)
                inset = 5;
            if (row == 1 || row == height - 2)
                inset = 3;
            if (row == 2 || row == height - 3)
                inset = 2;
            if (row == 3 || row == height - 4)
                inset = 1;
            if (row == 4 || row == height - 5)
                inset = 1;

            if (row == 0) {
                graphics.setColor(lineFrame);
                graphics.drawLine(x + inset, y, (x + width) - inset, y);
            } else if (row == height - 1) {
                graphics.setColor(lineFrame);
                graphics.drawLine(x + inset, y + row, (x + width) - inset, y + row);
            } else {
                graphics.setColor(lineFrame);
                graphics.drawLine(x + inset, y + row, x + inset + 1, y + row);
                graphics.drawLine(x + inset + 2, y + row, (x + width) - inset - 2, y + row);
                graphics.setColor(lineFrame);
                graphics.drawLine((x + width) - inset - 1, y + row, (x + width) - inset, y + row);
            }
        }
        graphics.setColor(savedColor);
    }

    /**
     * Draws the play HUD: clock, panel, speed bar, boss or fuel gauge, counters, the sliding gauge
     * and the timed icons.
     */
    private static void updateHud() {
        if (hudHidden)
            return;

        if (currentState == 13) {

            playTime += GameBase.frameTime;
        }

        // The clock is capped at 599000 ms, which formatTime shows as 9 : 59 . 00, so the minutes
        // never grow past one digit.
        if (playTime > 599000)
            playTime = 599000;

        timeText = formatTime(playTime);

        int blinkFrame = 0;
        if (bannerSprite != null) {

            // The panel blinks while stats[13] is 0.
            if (Actor.player.stats[13] == 0) {
                if (frameCount % 2 == 1)
                    blinkFrame = 1;
            } else {
                blinkFrame = 0;
            }
            if (Actor.boss != null)
                bannerSprite.drawFrame(GameBase.graphics, 11, blinkFrame, (canvasWidth >> 1) + shakeX, (canvasHeight >> 1) + shakeY, 0, 0, 0);
            else
                bannerSprite.drawFrame(GameBase.graphics, 3, blinkFrame, (canvasWidth >> 1) + shakeX, (canvasHeight >> 1) + shakeY, 0, 0, 0);

            int speedX = Math.abs(Actor.player.velX >> 8);
            int speedY = Math.abs(Actor.player.velY >> 8);
            // Squared speed in whole pixels, capped at 676 (26 squared), fills the 60-pixel bar: a
            // speed of 3 by 4 gives 25 and 2 pixels.
            int speedSquared = (speedX) * (speedX) + (speedY) * (speedY);
            if (speedSquared > 676)
                speedSquared = 676;
            int speedBarWidth = 60 * speedSquared / 676;

            GameBase.graphics.setClip(49 + shakeX, 291 + shakeY, speedBarWidth, 4);
            bannerSprite.drawFrame(GameBase.graphics, 4, 0, (canvasWidth >> 1) + shakeX, (canvasHeight >> 1) + shakeY, 0, 0, 0);

            if (Actor.boss != null) {
                Actor.player.stats[15] = 0;
                int maxHp = isSolidSpecial(loadedLevel) ? 6 : 8;
                int gaugeWidth = 54 * Actor.boss.stats[1] / maxHp;
                GameBase.graphics.setClip(132 + shakeX + (54 - gaugeWidth), 298 + shakeY, gaugeWidth, 5);
                bannerSprite.drawFrame(GameBase.graphics, 10, 0, (canvasWidth >> 1) + shakeX, (canvasHeight >> 1) + shakeY, 0, 0, 0);
            } else {
                int fuelWidth = 122 * Actor.player.stats[15] / 100;
                GameBase.graphics.setClip(72 + shakeX, 298 + shakeY, fuelWidth, 6);
                if (Actor.player.stats[15] == 100) {
                    if (frameCount % 2 == 1)
                        blinkFrame = 1;
                } else {
                    blinkFrame = 0;
                }
                bannerSprite.drawFrame(GameBase.graphics, 5, blinkFrame, (canvasWidth >> 1) + shakeX, (canvasHeight >> 1) + shakeY, 0, 0, 0);
            }
            GameBase.graphics.setClip(0, 0, 240, 320);
        }
        fonts[0].drawText(GameBase.graphics, timeText, 2 + shakeX, 29 + shakeY, 0);

        fonts[0].drawText(GameBase.graphics, "" + Actor.player.stats[14], 55 + shakeX, 5 + shakeY, 0);


        if (Actor.player.stats[13] >= 999)
            Actor.player.stats[13] = 999;
        int[] digits = new int[3];
        digits[0] = Actor.player.stats[13] % 10;
        digits[1] = Actor.player.stats[13] / 10 % 10;
        digits[2] = Actor.player.stats[13] / 100;
        String counterText = "" + digits[2] + digits[1] + digits[0];
        fonts[1].setTextColor(1);
        fonts[1].drawText(GameBase.graphics, counterText, 31 + shakeX, 304 + shakeY, 0);

        int slotShift = 0;
        if (findRegion(Actor.player) >= 0) {
            if ((hudShift -= 8) < 0)
                hudShift = 0;
        } else if ((hudShift += 8) > 72)
            hudShift = 72;
        if (hudShift < 72) {
            slotShift = 30;
            if (bannerSprite != null) {
                bannerSprite.drawFrame(GameBase.graphics, 6, 0, (canvasWidth >> 1) + shakeX - hudShift, (canvasHeight >> 1) + shakeY, 0, 0, 0);
                if (++fillAnimFrame > 4)
                    fillAnimFrame = 0;
                int fillWidth = 58 * Actor.player.stats[20] / 40000;
                GameBase.graphics.setClip(0, 53 + shakeY, fillWidth + shakeX, 10);
                if (fillWidth > 7 || frameCount % 2 == 1)
                    bannerSprite.drawFrame(GameBase.graphics, 7, fillAnimFrame >> 1, (canvasWidth >> 1) + shakeX - hudShift, (canvasHeight >> 1) + shakeY, 0, 0, 0);
                GameBase.graphics.setClip(0, 0, 240, 320);
            }
        }

        if (sprites[6] == null)
            return;
        int row = 0;
        for (int slot = hudSlots.length - 1; slot >= 0; slot--) {
            if (hudSlots[slot][0] == -1)
                continue;
            hudSlots[slot][1] -= GameBase.frameTime;
            if (hudSlots[slot][1] <= 0 && currentState != 18) {
                if (isTimedLevel(loadedLevel)) {
                    resetLevel();
                }
            }
            if (hudSlots[slot][1] > 0) {
                sprites[6].setBlend(0, 255);
                if (hudSlots[slot][1] > 2500) {
                    if (frameCount % 2 == 1)
                        sprites[6].drawFrame(GameBase.graphics, hudSlots[slot][0], 0, 10 + row * 28, slotShift + 55, 0);
                } else {
                    // 剩余时间不足时逐渐淡出
                    int alpha;
                    if ((alpha = hudSlots[slot][1] / 100) == 0)
                        alpha = 1;
                    sprites[6].setBlend(0, alpha * 10);
                    sprites[6].drawFrame(GameBase.graphics, hudSlots[slot][0], 0, 10 + row * 28, slotShift + 55, 0);
                }
            } else {
                hudSlots[slot][0] = -1;
                hudSlots[slot][1] = 0;
            }
            row++;
        }
        sprites[6].setBlend(0, 255);
        updateHudSlots(-1, 0);
    }

    static void updateHudSlots(int slot, int time) {
        int[][] compacted = {{-1, 0}, {-1, 0}, {-1, 0}};

        int count = 0;
        for (int i = 0; i < hudSlots.length; i++) {
            if (hudSlots[i][0] != -1) {
                compacted[count] = hudSlots[i];
                count++;
            }
        }
        hudSlots = compacted;
        if (time == 0)
            return;
        if (count == hudSlots.length) {
            // 已满时丢弃最早的一项
            int w = 0;
            for (int i = 1; i < hudSlots.length; i++) {
                compacted[w] = hudSlots[i];
                w++;
            }
            (compacted[w] = new int[2])[0] = slot;
            compacted[w][1] = time;
            hudSlots = compacted;
        } else {
            hudSlots[count][0] = slot;
            hudSlots[count][1] = time;
        }
    }

    private static String formatTime(long elapsed) {
        long minutes = elapsed / 1000 / 60;
        long seconds = (elapsed / 1000 - minutes * 60);
        // Hundredths of a second are shown: 65430 ms gives "1 : 05 . 43". They are zero-padded,
        // so 5 shows as ". 05".
        long hundredths = (elapsed - seconds * 1000 - minutes * 60 * 1000) / 10;
        String secText;
        if (seconds < 10)
            secText = "0" + seconds;
        else
            secText = "" + seconds;
        return minutes + " : " + secText + " . " + (hundredths < 10 ? "0" : "") + hundredths;
    }

    private static String formatTimeOrPlaceholder(long elapsed) {
        if (elapsed <= 0)
            return "--  :  --  .  --";
        else
            return formatTime(elapsed);
    }

    static void resetLevel() {
        compact = false;
        PlayerUnit.suspended = false;
        totalTime = playTime;
        if (timeAttack) {
            menuStep = 2;
            targetScreen = 27;
            setMode(4);
        } else {
            stopChannel(0);
            releaseChannel(0);
            setMode(18);
        }
    }

    static void restartLevel() {
        compact = true;
        totalTime = 0;
        if (timeAttack) {
            menuStep = 2;
            targetScreen = 27;
            setMode(4);
        } else {
            stopChannel(0);
            releaseChannel(0);
            playSample(0, 1, false);
            setMode(19);
        }
    }

    public final void hideNotify() {
        if (currentState == 20)
            Screen.setPaused(true);
        try {
            if (currentMusic >= 0 && AudioTileManager.isStarted(0)) {
                lastMusic = currentMusic;
            }
            System.out.println("s_interruptedSoundID = " + lastMusic);
        } catch (Exception exception) {
            lastMusic = -1;
        }
        stopChannel(0);
        releaseChannel(0);
        // Hiding during state 13 without taskRunning switches to state 11, which works as a pause.
        if (currentState == 13 && !taskRunning) {
            spawnPaused = true;
            savedCursors[5] = 0;
            setMode(11);
        } else if (currentState == 11) {
            cursor = 0;
            colOffset = 0;
        }
        GameBase.onHide();
    }

    public final void showNotify() {
        if (currentState == 20)
            Screen.setPaused(false);
        onShow();
        resumeFrame = frameCount;
        choice = 0;
        dirty = true;
        clearKeys(-1);
    }

    private static void paintObjects() {
        if (taskSprites == null)
            return;
        try {
            for (int i = 0; i < 40; i++) {
                if (taskSprites[i] == null) {
                    continue;
                }
                taskSprites[i].paintAt(taskSprites[i].posX >> 8, taskSprites[i].posY >> 8);
                taskSprites[i].paintExtras();
            }
        } catch (Exception exception) {
            System.out.println("PaintTaskObjects()");
        }
    }

    private static void applyFade(int level) {
        int[] pixels = argbBuffer;
        int percent = level * 100 / 256;
        int alpha = percent * 255 / 100;
        int length = pixels.length;
        for (int i = 0; i < length; i++) {
            pixels[i] &= 0xffffff;
            // 品红色为透明色，不加 alpha
            if (pixels[i] != 16711935)
                pixels[i] |= alpha << 24;
        }
        GameBase.graphics.drawRGB(argbBuffer, 0, GameBase.getScreenWidth(), 0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight(), true);
    }

    /**
     * Sets the soft-key labels: right is the text id shown in the bottom-right corner, left the one
     * in the bottom-left corner, and a negative id shows nothing on that side. update() saves
     * rightSoftLabel, leftSoftLabel and flashing around a dialog and gives them back in this order.
     */
    static void setIcons(int right, int left, boolean blink) {
        rightSoftLabel = right;
        leftSoftLabel = left;
        flashing = blink;
    }

    /**
     * Draws the soft-key labels set by setIcons; flashing labels are hidden for five frames out
     * of every ten.
     */
    static void paintIcons(Graphics g) {
        // Nothing to draw the labels with before the splash has loaded the fonts.
        if (fonts == null || fonts[0] == null || flashing && frameCount % 10 < 5) {
            return;
        }
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        fonts[0].setTextColor(0);
        if (leftSoftLabel >= 0) {
            fonts[0].drawText(g, getString(leftSoftLabel), 2, getScreenHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (rightSoftLabel >= 0) {
            fonts[0].drawText(g, getString(rightSoftLabel), getScreenWidth() - 2, getScreenHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Prepares the Yes/No dialog for text id; choice 1 is Yes and 0 is No. A cancellable dialog
     * also answers No on BACK. The dialog is shown once dialogOpen is set: by the caller (state 3) or
     * by the pending action 2 that the caller requests.
     */
    static void showMessage(int id, int defaultChoice, boolean cancellable) {
        dialogType = 1;
        messageCancellable = cancellable;
        messageId = id;
        currentText = getString(id);
        choice = defaultChoice;
        labelText = fonts[0].wrapText(currentText, 220);
        fonts[0].measureText(labelText);
        messageHeight = Animation.measureHeight();
        dirty = true;
    }

    /**
     * Builds a menu from items, which stays unchanged: itemFlags gets a copy of the ids with their
     * flag bits. The cursor comes back to the row saved in savedCursors[slot] when the menu was
     * last left; rows is the most rows shown at once (menuScroll), colOffset the first one shown.
     */
    static void setMenu(int slot, int[] items, int rows) {
        menuCount = items.length;
        for (int i = 0; i < menuCount; i++) {
            itemFlags[i] = items[i];
        }
        menuScroll = rows;
        colOffset = 0;
        cursor = savedCursors[slot];
        dirty = true;
    }

    /**
     * Takes the item id out of the menu and closes the gap. With textOnly the flag bits are
     * ignored and only the text id (the low 28 bits) is compared. The saved cursor is a row of
     * the menu as it was shown, so it is only pulled back when it falls past the last row.
     */
    static void removeMenuItem(int id, boolean textOnly) {
        for (int i = 0; i < menuCount; i++) {
            if ((textOnly ? itemFlags[i] & 268435455 : itemFlags[i]) == id) {
                for (int j = i + 1; j < menuCount; j++) {
                    itemFlags[j - 1] = itemFlags[j];
                }
                menuCount--;
                break;
            }
        }
        if (cursor >= menuCount) {
            cursor = menuCount - 1;
        }
    }

    /**
     * UP and DOWN move the cursor, wrapping at both ends; the shown rows follow the cursor.
     */
    static void moveMenuSelection() {
        if (hasKey(1028, false)) {
            cursor--;
            if (cursor < 0) {
                cursor = menuCount - 1;
            }
            dirty = true;
        }
        if (hasKey(2304, false)) {
            cursor++;
            if (cursor >= menuCount) {
                cursor = 0;
            }
            dirty = true;
        }
        if (cursor < colOffset) {
            colOffset = cursor;
        } else if (cursor >= colOffset + menuScroll) {
            colOffset = cursor - menuScroll + 1;
        }
    }

    /**
     * Draws the shown rows centred from y down, 20 pixels apart, the selected one in palette 1.
     */
    static void paintMenu(Graphics g, int y) {
        int end = colOffset + menuScroll;
        if (end > menuCount) {
            end = menuCount;
        }
        for (int i = colOffset; i < end; i++) {
            fonts[0].setTextColor(i == cursor ? 1 : 0);
            fonts[0].drawText(g, getString(itemFlags[i] & 268435455), getScreenWidth() >> 1, y + (i - colOffset) * 20, 3);
        }
        fonts[0].setTextColor(0);
    }

    /**
     * Fills the menu with the levels of group groupStart and puts the cursor on the row saved in
     * savedCursors (8 for the story levels of state 10, 9 for time attack, where timeAttack is set).
     * A level past the furthest one open (furthestLevel, or timeAttackLimit in time attack) cannot be
     * chosen: canContinue tells whether the selected one can.
     */
    static void refreshMenu() {
        int[] group = levelGroups[groupStart];
        menuCount = group.length;
        for (int i = 0; i < menuCount; i++) {
            itemFlags[i] = group[i];
        }
        cursor = savedCursors[timeAttack ? 9 : 8];
        canContinue = getTabOffset(cursor) <= (timeAttack ? timeAttackLimit : furthestLevel);
        dirty = true;
    }

    /**
     * Level select input: UP and DOWN pick a level of the group, LEFT and RIGHT change the group
     * among the groups reached (0 to groupEnd), starting on its first level.
     */
    static void handleMenuInput() {
        int slot = timeAttack ? 9 : 8;
        moveMenuSelection();
        savedCursors[slot] = cursor;
        if (hasKey(4112, false) && groupStart > 0) {
            groupStart--;
            savedCursors[slot] = 0;
        }
        if (hasKey(8256, false) && groupStart < groupEnd) {
            groupStart++;
            savedCursors[slot] = 0;
        }
        refreshMenu();
    }

    /**
     * Returns the level index of row tab of group groupStart: the reverse of getGroupOffset.
     */
    static int getTabOffset(int tab) {
        int level = tab;
        for (int group = 0; group < groupStart; group++) {
            level += levelGroups[group].length;
        }
        return level;
    }

    /**
     * Draws the level select: the selected level's name as the title, one tab per level group in
     * its highlight colour (groups not reached only outlined, the selected one taller), and the
     * levels of the selected group by their names in the group table; locked levels in palette 4.
     */
    static void paintTabs() {
        backgroundSprite.drawFrame(graphics, 0, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0, 0, 0);
        bannerSprite.drawFrame(graphics, 12, 0, 7, 7, 0, 0, 0);
        fonts[0].setTextColor(0);
        fonts[0].drawText(graphics, getString(levelNameIds[getTabOffset(cursor)]), (getScreenWidth() >> 1) + 5, 12, 3);
        int tabX = (getScreenWidth() - levelGroups.length * 56 + 8) >> 1;
        for (int group = 0; group < levelGroups.length; group++) {
            int tabH = group == groupStart ? 28 : 20;
            setColor(highlightColors[group]);
            if (group <= groupEnd) {
                fillRect(tabX, 40, 48, tabH);
            } else {
                drawRect(tabX, 40, 48, tabH);
            }
            if (group == groupStart) {
                setColor(-1);
                drawRect(tabX, 40, 48, tabH);
            }
            tabX += 56;
        }
        int limit = timeAttack ? timeAttackLimit : furthestLevel;
        for (int i = 0; i < menuCount; i++) {
            if (getTabOffset(i) > limit) {
                fonts[0].setTextColor(4);
            } else {
                fonts[0].setTextColor(i == cursor ? 1 : 0);
            }
            fonts[0].drawText(graphics, getString(itemFlags[i] & 268435455), getScreenWidth() >> 1, 110 + i * 24, 3);
        }
        fonts[0].setTextColor(0);
        backgroundSprite.drawFrame(graphics, 1, 0, getScreenWidth() >> 1, getScreenHeight() >> 1, 0, 0, 0);
    }

    /**
     * Called once a tick by the menu states and by the dialog. An answered dialog (actionType 3)
     * closes from the sides (panelTime back to 0, the chosen button blinking meanwhile) and then
     * hands the keys back (dialogOpen false). Otherwise a panel that is opening (panelOpening 1) widens until
     * panelTime reaches 300 (300 ms), then panelOpening is 0; with apply, the switch the state has
     * requested through actionType and targetScreen is then carried out.
     */
    static void updateFade(boolean apply) {
        if (actionType == 3) {
            panelTime -= frameTime;
            if (panelTime <= 0L) {
                panelTime = 0L;
                actionType = 0;
                dialogOpen = false;
            }
            dirty = true;
            return;
        }
        if (panelOpening != 0) {
            panelTime += frameTime;
            if (panelTime >= 300L) {
                panelTime = 300L;
                panelOpening = 0;
            }
            dirty = true;
        }
        if (apply) {
            applyPendingAction();
        }
    }

    /**
     * Loads one piece a tick. loadType 0 is the splash (state 2 sets loadProgress itself every
     * tick, from 0 on), 1 the level loadedLevel (loadTotal 100), 2 the way back to the menu
     * (loadTotal 10); loadComplete is set with the last piece.
     */
    private static void loadStep() {
        switch(loadType) {
        case 0:
            switch(loadProgress) {
            case 0:
                GameBase.openResource("/2");
                fonts[0] = loadSprite(0, 1, false, false);
                break;
            case 1:
                fonts[1] = loadSprite(1, 1, false, false);
                GameBase.closeResource();
                break;
            case 2:
                // the title sprite that states 3 and 5 draw
                loadTitleImage();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Four sounds a tick; the entry of a sound is its id, a format byte and then the
                // file.
                if (loadProgress == 3) {
                    GameBase.openResource("/3");
                }
                for (int id = (loadProgress - 3) * 4; id < (loadProgress - 2) * 4 && id < soundData.length; id++) {
                    byte[] data = GameBase.loadBytes(id);
                    soundFormats[id] = data[0] & 255;
                    soundData[id] = new byte[data.length - 1];
                    System.arraycopy(data, 1, soundData[id], 0, data.length - 1);
                }
                if (loadProgress == 8) {
                    GameBase.closeResource();
                }
                break;
            case 9:
                AudioTileManager.initSounds(soundData.length);
                loadComplete = true;
                break;
            default:
                break;
            }
            loadProgress++;
            break;
        case 1:
            if (loadComplete) {
                return;
            }
            // Level L takes the entries L * 9 to L * 9 + 8 of "/6".
            switch(loadProgress) {
            case 0:
                // Story levels are numbered by currentLevel, time-attack levels by timeAttackLevel.
                if (timeAttack) {
                    loadedLevel = timeAttackLevel;
                } else {
                    loadedLevel = currentLevel;
                    if (currentLevel > furthestLevel) {
                        furthestLevel = currentLevel;
                    }
                }
                canvasWidth = GameBase.getScreenWidth();
                canvasHeight = GameBase.getScreenHeight();
                // The player's two forms and their overlays survive initSprites, so they are read
                // once; the tips of the loading screen draw them from this tick on.
                if (sprites[0] == null) {
                    GameBase.openResource("/7");
                    sprites[0] = loadSprite(0, 1, false, false);
                    sprites[2] = loadSprite(2, 1, false, false);
                    sprites[3] = loadSprite(3, 1, false, false);
                    sprites[19] = loadSprite(19, 1, false, false);
                    GameBase.closeResource();
                }
                break;
            case 10:
                GameBase.openResource("/6");
                levelData = GameBase.loadBytes(loadedLevel * 9);
                taskCode = GameBase.loadBytes(loadedLevel * 9 + 1);
                break;
            case 20:
                parallaxHeader = GameBase.loadBytes(loadedLevel * 9 + 2);
                parallaxTiles = GameBase.loadBytes(loadedLevel * 9 + 3);
                parallaxFlags = GameBase.loadBytes(loadedLevel * 9 + 4);
                break;
            case 30:
                mapHeader = GameBase.loadBytes(loadedLevel * 9 + 5);
                mapTiles = GameBase.loadBytes(loadedLevel * 9 + 6);
                mapFlags = GameBase.loadBytes(loadedLevel * 9 + 7);
                tileData = GameBase.loadBytes(loadedLevel * 9 + 8);
                GameBase.closeResource();
                // Sizes in 20-pixel tiles: layer 1 is the map and the collision map, layer 0 the
                // parallax. The camera stays between levelX/levelY and limitLeft/limitTop.
                parallaxWidth = GameBase.readShort(parallaxHeader, 0);
                parallaxHeight = GameBase.readShort(parallaxHeader, 2);
                mapWidth = GameBase.readShort(mapHeader, 0);
                mapHeight = GameBase.readShort(mapHeader, 2);
                levelX = 0;
                levelY = 0;
                limitLeft = mapWidth * 20 - canvasWidth;
                limitTop = mapHeight * 20 - canvasHeight;
                break;
            case 40:
                // A first reading of the script builds the paths and marks in animMask the sprite
                // slots its objects use; loadCurrentTask reads it again once the sprites are in.
                animMask = 0;
                loadScript(levelData);
                buildSegments();
                break;
            case 50:
            case 60: {
                if (loadProgress == 50) {
                    animMask |= 1L << 6 | 1L << 29 | 1L << 30 | 1L << 39;
                    GameBase.openResource("/7");
                }
                int first = loadProgress == 50 ? 0 : 32;
                for (int slot = first; slot < first + 32; slot++) {
                    if ((animMask & 1L << slot) != 0 && slot != 0 && slot != 2 && slot != 3 && slot != 19) {
                        sprites[slot] = loadSpriteInto(sprites[slot], slot, 1, false, false);
                    }
                }
                if (loadProgress == 60) {
                    GameBase.closeResource();
                }
                break;
            }
            case 70:
                layers = new Animation[2];
                GameBase.openResource("/" + (maxLines + getTileType(loadedLevel)));
                layers[0] = loadSprite(0, 1, false, false);
                layers[1] = loadSprite(1, 1, false, false);
                GameBase.closeResource();
                break;
            case 80:
                AudioTileManager.initTiles(canvasWidth, canvasHeight, 20, 20);
                effects = new AudioTileManager[2];
                AudioTileManager.createLayer(0, parallaxHeader, parallaxTiles, parallaxFlags, layers[0], false, 16, 0, 0);
                AudioTileManager.createLayer(1, mapHeader, mapTiles, mapFlags, layers[1], false, 16, 0, 0);
                break;
            case 90:
                loadCurrentTask();
                musicRequested = true;
                loadComplete = true;
                break;
            default:
                return;
            }
            loadProgress += 10;
            break;
        case 2:
            if (loadComplete) {
                return;
            }
            // releaseResources frees the level at the ticks 1 to 4 (and reads sprite 30 back for
            // the main menu).
            releaseResources();
            if (loadProgress == 9) {
                if (targetScreen == 6) {
                    playSample(0, 0, true);
                }
                loadComplete = true;
            }
            loadProgress++;
            break;
        default:
            break;
        }
    }

    /**
     * Carries out the switch that actionType asks for: 1 goes through the loading screen (state 4,
     * with the menuStep the caller set), 2 opens the dialog that showMessage set up, 4 goes to
     * targetScreen; an answered dialog (3) is closed by updateFade. From the loading screen it goes
     * on to targetScreen whatever actionType holds. Returns false when it did nothing.
     */
    private static boolean applyPendingAction() {
        if (currentState == 4) {
            actionType = 0;
            setMode(targetScreen);
            return true;
        }
        switch(actionType) {
        case 1:
            setMode(4);
            break;
        case 2:
            dialogOpen = true;
            break;
        case 4:
            setMode(targetScreen);
            break;
        default:
            return false;
        }
        actionType = 0;
        return true;
    }

    /**
     * Starts the level in play again from its beginning; its data stays loaded, and the objects,
     * the checkpoint, the clock and the activeBounds start afresh.
     */
    private static void prepareLevel() {
        clearLevelState();
        coinCount = 0;
        deathCount = 0;
        loadCurrentTask();
        musicRequested = true;
    }

    /**
     * Ends what the level's script left running: the task, its dialog box and the fade.
     */
    private static void clearLevelState() {
        stopTask();
        popupActor = null;
        popupVisible = false;
        waitingOnPopup = false;
        fadeActive = 0;
        fadeLevel = 0;
    }

    /**
     * The levels that grant an item (levelRequirements) end when the HUD slot of that item runs
     * out.
     */
    private static boolean isTimedLevel(int level) {
        if (levelRequirements[level][0] > 0) return true;
        return false;
    }

    // PlayerUnit calls this when the last life is lost.
    static void gameOver() {
        restartLevel();
    }
}
