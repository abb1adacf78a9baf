import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Thresholds {
    private static Display display;
    private static int activeMode;
    private static int pendingMode;
    private static boolean modeChangePending;
    private static boolean screenFlag;
    public static int screenWidth;
    public static int screenHeight;
    static int boundsX1;
    static int boundsY1;
    static int boundsX2;
    static int boundsY2;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    private static int offsetX;
    private static int offsetY;
    static Entity focusEntity;
    static int[] bufferRect = new int[4];
    static int[] clipRect = new int[4];
    private static int frameCounter;
    /**
     * -1 means no row or column is selected.
     */
    private static int selectedRow = -1;
    private static int selectedColumn = -1;
    private static boolean selectionActive;
    private static int cursorX;
    private static int cursorY;
    public static boolean demoMode = false;
    private static Resource activeResource;
    /**
     * One entry per sound id, 23 in all; soundData and soundFormats are indexed by the same id, so
     * both must stay the same length.
     */
    private static byte[][] soundData = new byte[23][];
    private static int[] soundFormats = new int[23];
    /**
     * Index 1 holds the volume used for channels other than 0 and 1.
     */
    private static int[] volumes = {0, 100};
    private static int lastMusic = -1;
    private static int currentMusic = -1;
    private static boolean currentMusicLoops;
    private static int scrollX;
    private static int scrollY;
    private static int targetX;
    private static int targetY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static String message;
    /**
     * -1 means no touch position is recorded.
     */
    private static int touchX = -1;
    private static int touchY = -1;
    private static boolean touchActive = false;
    private static int[] valueBuffer = new int[10];
    private static int[] itemIds;
    private static int[] historyBuffer = new int[20];
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    private static int menuScroll;
    private static int menuCursor;
    private static boolean menuOpen = false;
    private static int menuX;
    private static int menuY;
    private static int menuStep = 1;
    private static int menuPage = 0;
    private static Image menuImage = null;
    private static int animFrame = 0;
    private static int animId = -1;
    private static int[] highlightColors = {14835037, 1201877, 16371768, 4249262};
    private static int[] menuItems70 = {92, 69, 154, 1879048262, 73, 74, 76, 78};
    private static int[] menuItems71 = {92, 69, 154, 1879048263, 73, 74, 76, 78};
    private static int[] menuItems72 = {92, 69, 154, 1879048264, 73, 74, 76, 78};
    private static int[] menuItemsBasic = {92, 69, 154, 73, 74, 76, 78};
    private static int[] shortMenuItems = {93, 94, 73, 74, 68, 78};
    private static int[] levelNameIds = {143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153};
    private static int[] confirmItems = {219, 218, 220};
    private static int[] optionsFull = {164, 165, 166};
    private static int[] optionsAlt = {164, 165, 167};
    private static int[] optionsShort = {164, 165};
    private static int[] optionsExtra = {164, 165, 167};
    private static int[][] optionSets = {optionsFull, optionsAlt, optionsShort, optionsExtra};
    private static boolean optionChanged = false;
    private static boolean optionConfirmed = false;
    private static int optionIndex;
    private static int optionCount;
    private static String optionText;
    private static int optionValue;
    private static boolean optionLocked;
    private static int textLength;
    private static int[] textOffsets;
    private static int resultScore = 0;
    private static int resultTime = 0;
    private static int resultHits = 0;
    private static int resultItems = 0;
    private static int resultBonus = 0;
    private static String[] rankLetters = {"S", "A", "B", "C"};
    /**
     * One target time per level, 11 in all, matching levelScores and levelTypes.
     */
    private static long[] levelTargetTimes = {70000L, 165000L, 100000L, 250000L, 140000L, 200000L, 93000L, 206000L, 120000L,
            170000L, 150000L};
    public static int score = 0;
    public static int highScore = 0;
    private static boolean soundEnabled;
    private static boolean musicRequested;
    private static boolean vibrationEnabled;
    public static int languageIndex;
    private static boolean paused;
    private static boolean resumed;
    private static int[] levelScores = new int[11];
    /**
     * Holds 55 records, five for each of the 11 levels.
     */
    private static int[] levelRecords = new int[55];
    private static int recordIndex = 0;
    private int cursor = 0;
    private int[] tutorialTextIds = {191, 192, 193, 194, 195, 196, 197, 198};
    private int[] helpTextIds = {167, 168, 169, 170, 242, 243, 244, 245};
    private static int helpPage = 0;
    private static int helpPageCount = 0;
    private boolean helpVisible = false;
    private static int fadeStep = 0;
    private static int fadeTarget = 0;
    private static int fadeColor = 0;
    private static boolean fading = false;
    private int pendingAction = -1;
    private static long lastTickTime = 0L;
    private static boolean timerRunning = false;
    private static Entity playerEntity;
    /**
     * Indexed by level; {-1} marks a level with no spawn group, and the last level has two groups.
     */
    public static final int[][] levelSpawnGroups = {{-1}, {17}, {-1}, {20}, {-1}, {23}, {-1}, {26}, {-1}, {29}, {32, 35}};
    private static int[] spawnTypes = {18, 21, 24, 27, 30, 33, 36};
    private static int spawnIndex;
    private static int spawnTimer;
    private static int spawnCount;
    private static boolean spawnPaused;
    public static Element[] elements;
    private static Element[] hiddenElements;
    public static Element[] overlayElements;
    private static Element titleElement;
    private static Element statusElement;
    private static Element popupElement;
    private static Element cursorElement;
    private static String statusText;
    private static int statusX;
    private static int statusY;
    private static long statusTime;
    private boolean statusVisible = false;
    private static boolean statusDirty = false;
    private static AudioTileManager[] audioPlayers;
    private static byte[] audioBuffer;
    private static long audioTime;
    private static int audioState;
    /**
     * The grid size is parsed from the text after the slash, so gridColumns becomes 12 and
     * gridRows becomes 8.
     */
    private static int gridColumns = Integer.parseInt("/12".substring("/12".indexOf(47) + 1, "/12".length()));
    private static int gridRows = Integer.parseInt("/8".substring("/8".indexOf(47) + 1, "/8".length()));
    private static int[] levelTypes = {0, 256, 0, 1025, 1, 513, 3, 259, 2, 258, 514};
    private static byte[] mapData;
    private static byte[] tileData;
    private static byte[] layerData;
    private static byte[] objectData;
    private static byte[] collisionData;
    private static byte[] eventData;
    public static int level;
    public static Entity[] entities;
    public static int entityCount;
    /**
     * Fixed capacities: at most 400 active entities and 200 spare ones, with no growth.
     */
    public static Entity[] activeEntities = new Entity[400];
    public static int activeEntityCount;
    private static Entity[] spareEntities = new Entity[200];
    private static int spareCount;
    private static int spareIndex;
    private static int[] entityOrder;
    private static int[][] entityTable;
    private static int tableRows;
    private static int tableColumns;
    /**
     * tileIds and tileFlags share a capacity of 1500 and are meant to be indexed together.
     */
    private static short[] tileIds = new short[1500];
    private static int lastTile = -1;
    private static int tileCount;
    private static short[] tileFlags = new short[1500];
    private static boolean tilesDirty;
    private static byte[] tileBuffer;
    private static int tileOffset = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static boolean cameraLocked = false;
    public static boolean cameraMoved = false;
    public static int cameraSpeed;
    public static int worldWidth = 0;
    public static int worldHeight = 0;
    private static int shakeX = 0;
    private static int shakeY = 0;
    private static int shakeTime = 0;
    private static int shakePower = 0;
    static int mapWidth;
    static int mapHeight;
    private static int mapColumns;
    private static int mapRows;
    private static int[][] pathNodes = new int[600][];
    private static int pathLength = 0;
    private static int pathLimit = 10;
    public static int[][] triggers;
    private static int triggerCount;
    private static String inputText = "";
    private static int[] keyStates = new int[32];
    private static boolean inputLocked = false;
    private static int inputCursor;
    private static int inputLength;
    private static String[] codePrefixes = {"00", "01", "99", "98", "03", "09"};
    private static byte[] saveData;
    static boolean saveDirty;
    private static boolean loaded;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static int iconX;
    private static int iconY;
    private static int iconSize;
    static Entity[] hudEntities;
    private static int[] hudValues;
    private static boolean hudVisible = false;
    private static boolean hudBlink = false;
    private static int blinkTimer = 0;
    private static Entity targetEntity = null;
    private static int targetTimer = 0;
    private static boolean targetLocked = false;
    private static int targetColumn = -1;
    private static int targetRow = -1;
    private static boolean dragging = false;
    private static int dragX = 0;
    private static int dragY = 0;
    private static int itemHeight = 48;
    private static int visibleItems = 7;
    private static int listTop = 0;
    private static int listIndex = 0;
    private static int listOffset = 0;
    private static int listCount = 0;
    private static String nextLabel = "5 >>";
    private static String[] lines;
    private static int lineCount;
    private static int lineIndex;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static long textTime = 0L;
    private static String title;
    private static int[][] slots = {{-1, 0}, {-1, 0}, {-1, 0}};
    private static int slotWidth = 72;
    private static int slotIndex = 0;
    static boolean slotsChanged = false;
    private static boolean slotSelected = false;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static boolean popupVisible;
    private static int[] popupItems;
    private static int popupIndex;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;

    static {
        short[][] ss = {{80, 14, 113, 255}, {8, 0, 8, 0}};
        popupItems = null;
        popupIndex = 0;
    }

    // Channel 1 picks a free effect channel; channel 0 is the music channel.
    static void playSample(int channel, int sound, boolean loop) {
        if (soundEnabled) {
            try {
                // The sample is loaded before a channel is chosen, so it is loaded even when no
                // effect channel turns out to be free.
                AudioTileManager.loadSound(soundData[sound], soundFormats[sound], sound, true);
                // Any channel other than 0 or 1 is queued as is at the volume in volumes[1];
                // channels 0 and 1 always use 100.
                int group = volumes[1];
                if (channel == 1) {
                    group = 100;
                    boolean found = false;

                    // Effect channels are numbered from 1 to SoundConfig.channelCount inclusive;
                    // channel 0 is never picked here.
                    for(int i = 1; i <= SoundConfig.channelCount; ++i) {
                        // The scan checks the music channel's state, not channel i, so while music
                        // is playing no effect channel is ever chosen and the sample is dropped.
                        if (!AudioTileManager.isStarted(i) && !isChannelBusy(0)) {
                            found = true;
                            channel = i;
                            break;
                        }
                    }

                    // When no channel qualifies, the request is discarded rather than queued, so a
                    // burst of effects can silently lose some sounds.
                    if (!found) {
                        return;
                    }
                } else if (channel == 0) {
                    // A music request never interrupts music that is already playing; the new
                    // track is ignored until channel 0 stops.
                    if (AudioTileManager.isStarted(channel)) {
                        return;
                    }

                    // The track and its loop flag are recorded before queuing, so they describe
                    // the last accepted request even if queuing then throws.
                    currentMusic = sound;
                    currentMusicLoops = loop;
                    group = 100;
                }

                // A looping sound is queued with a repeat count of 0 and a one-shot sound with 1;
                // the last argument is 0 for the music channel and 1 for any effect channel.
                AudioTileManager.queuePlay(channel, sound, loop ? 0 : 1, group, channel == 0 ? 0 : 1);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

        }
    }

    /**
     * The channel argument is ignored; only channel 0 is paused.
     */
    static void stopChannel(int channel) {
        if (soundEnabled) {
            AudioTileManager.pauseChannel(0);
        }
    }

    /**
     * The channel argument is ignored; only channel 0 is acted on.
     */
    static void startChannel(int channel) {
        if (soundEnabled) {
            AudioTileManager.stopChannel(0);
        }
    }

    /**
     * Reports false whenever sound is disabled or the query throws, so callers treat an unknown
     * state as idle.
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
     * Picks the music for the current state and starts it only when channel 0 is idle, so calling
     * it every frame does not restart music that is already playing.
     */
    private static void playStateSound() {
        try {
            if (!AudioTileManager.isStarted(0)) {
                if (soundEnabled) {
                    // Playing effects are paused first so the new music starts on its own.
                    for(int channel = 1; channel <= SoundConfig.channelCount; ++channel) {
                        if (isChannelBusy(channel)) {
                            AudioTileManager.pauseChannel(channel);
                        }
                    }
                }

                // Demo mode takes priority over every level test.
                if (demoMode) {
                    playSample(0, 3, false);
                } else if (isVisibleTile(level)) {
                    playSample(0, 8, false);
                } else if (isSpecialTile(level)) {
                    if (isTileOne(level)) {
                        playSample(0, 3, false);
                    } else {
                        playSample(0, 9, false);
                    }
                } else if ((levelTypes[level] & 255) == 0) {
                    playSample(0, 4, false);
                } else if (isTileOne(level)) {
                    playSample(0, 6, false);
                } else if (isTileTwo(level)) {
                    playSample(0, 7, false);
                } else if (isTileThree(level)) {
                    playSample(0, 5, false);
                }

                // The request flag is cleared even when no branch matched and no music was
                // started.
                musicRequested = false;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

    }

    /**
     * The mode is only recorded here; activeMode stays unchanged until the pending change is
     * applied elsewhere, so several calls in one frame keep just the last mode.
     */
    private static void setMode(int mode) {
        pendingMode = mode;
        modeChangePending = true;
    }
}
