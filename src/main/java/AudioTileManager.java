/*
 * Drives three kinds of game output: a sprite frame player per instance, a two-channel sound queue
 * built on MIDP media Players, and four scrolling tile-map layers. Sound calls only add commands
 * to per-channel ring buffers; processQueue later runs them in order, creating, prefetching,
 * starting, stopping and closing Players and keeping per-channel state in parallel static arrays.
 * Tile layers get their map size from createLayer and their scroll from setScroll. drawLayers then
 * either draws the visible tiles straight to the target or refreshes only newly exposed strips of
 * a per-layer cache image and copies it out with wrap-around. initSounds and initTiles must run
 * first, or the guarded methods return without acting.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class AudioTileManager implements Runnable
{
    /**
     * Screen position of the sprite, passed with flagsB to Animation.drawFrame by draw.
     */
    int                 posX;
    int                 posY;
    int                 flagsB;
    /**
     * Reset to 0 each time setSubFrame runs.
     */
    public int          progress;
    Animation           animation;
    /**
     * Current animation index; -1 means nothing is set, and draw, getFrameLength and getDuration
     * then do nothing or return -1 or 0.
     */
    private int         frame;
    private int         subFrame;
    /**
     * Starts true so the first setFrame call resets even when the frame number is unchanged.
     */
    private boolean     dirty;
    /**
     * Multiplier that getDuration applies to the duration stored in the Animation.
     */
    private static int  TIME_SCALE = 62;
    private static final int    CHANNEL_COUNT = 2;
    /**
     * Percent scale applied over each channel's volume; initSounds sets it to 100.
     */
    private static int  masterVolume;
    static int          soundCount;
    private static boolean      audioReady;
    private static byte[][]     soundData;
    private static int[]        soundTypes;
    private static Player[]     players;
    private static int[]        currentSound;
    /**
     * Priority of the sound each channel last started; a lower number wins, see prepareChannel.
     */
    private static int[]        priority;
    /**
     * Per channel: 0 no player, 1 prepared or stopped, 2 playing, 3 stopped by command 5 and
     * resumable by command 6.
     */
    private static int[]        playState;
    private static int[]        volumeLevel;
    private static int[]        loopCount;
    /**
     * Command fields per slot: 0 type, 1 sound, 2 priority, 3 volume, 4 loops; type 0 is a
     * cancelled entry.
     */
    private static int[]        queue;
    private static int[]        queueHead;
    private static int[]        queueSize;
    private static boolean      tilesReady      = false;
    private static int          LAYER_COUNT     = 4;
    /**
     * Slot 0 is view width, 1 view height, 2 tile width, 5 tile height.
     */
    private static int[]        tileDims;
    /**
     * Per layer: 0 and 1 must both be 1 to draw, 2 and 3 map columns and rows, 4 and 5 pixel size,
     * 6 and 7 cache image size, 8 to 11 the first and last column and row already in the cache, 12
     * and 13 scroll, 14 flag bits.
     */
    private static int[][]      layerState;
    /**
     * Per layer: [0] tile index per cell, [1] optional transform byte per cell.
     */
    private static byte[][][]   layerData;
    private static Image[][]    layerImages;
    private static Graphics[][] layerGraphics;
    private static Animation[]  layerRenderers;

    AudioTileManager() {
        this.posX     = 0;
        this.posY     = 0;
        this.frame    = -1;
        this.subFrame = 0;
        this.animation = null;
        this.flagsB   = 0;
        this.progress = 0;
        this.dirty    = true;
    }

    final void setPosition(final int x, final int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Same as setFrame with no mode, so replaying the current frame keeps its subframe.
     */
    final void play(final int frame) {
        this.setFrame(frame, -1);
    }

    void setFrame(final int frame, final int mode) {
        // Only a new frame number, or the first call, restarts at subframe 0; repeated calls with
        // the same number leave playback where it is.
        if (this.dirty || frame != this.frame) {
            this.frame = frame;
            this.setSubFrame(0);
            this.dirty = false;
        }
    }

    final int getFrame() {
        return this.frame;
    }

    /**
     * Folds a subframe index back into the frame's length and returns it, or returns -1 when no
     * frame is set.
     */
    final int setSubFrame(int subFrame) {
        if (this.frame < 0) {
            return -1;
        }
        final int frameLength = this.getFrameLength();
        // Reduces by whole lengths only while strictly greater: with 4 subframes, 9 becomes 5 then
        // 1, and 4 stays 4.
        while (subFrame > frameLength) {
            subFrame -= frameLength;
        }
        this.subFrame = subFrame;
        this.progress = 0;
        return subFrame;
    }

    final int getSubFrame() {
        return this.subFrame;
    }

    final int getFrameLength() {
        if (this.frame >= 0) {
            return this.animation.getFrameCount(this.frame);
        }
        return -1;
    }

    /**
     * Stored duration of the current subframe times TIME_SCALE; a stored 2 gives 124.
     */
    final int getDuration() {
        if (this.frame >= 0) {
            return this.animation.getFrameDuration(this.frame, this.subFrame) * AudioTileManager.TIME_SCALE;
        }
        return 0;
    }

    final void draw() {
        if (this.frame < 0) {
            return;
        }
        this.animation.drawFrame(GameBase.graphics, this.frame, this.subFrame, this.posX, this.posY, this.flagsB, 0, 0);
    }

    /**
     * Maps any index into 0..6, the ring size: 8 becomes 1 and -1 becomes 6.
     */
    private static int wrapIndex(int index) {
        while (index >= 7) {
            index -= 7;
        }
        while (index < 0) {
            index += 7;
        }
        return index;
    }

    // Each channel owns a ring buffer of 7 commands, 5 ints per command.
    private static int queueIndex(final int channel, final int slot) {
        // Channel 1, slot 2 gives 35 + 10 = 45.
        return channel * 7 * 5 + slot * 5;
    }

    /**
     * Reads one field of the oldest pending command on the channel.
     */
    private static int queueField(final int channel, final int field) {
        return AudioTileManager.queue[queueIndex(channel, AudioTileManager.queueHead[channel]) + field];
    }

    /**
     * Appends a command after the pending ones; does nothing before initSounds.
     */
    private static void enqueue(final int channel, final int type, final int sound, final int soundPriority, final int volume, final int loops) {
        if (!AudioTileManager.audioReady) {
            return;
        }
        final int head = AudioTileManager.queueHead[channel];
        final int size = AudioTileManager.queueSize[channel];
        final int tail = wrapIndex(head + size);
        // Walks pending commands from newest to oldest and cancels older ones of the same type by
        // setting their type to 0, which processQueue skips. Types 3 and 1 are cancelled only when
        // their priority number is at least the new one, so a queued sound with a lower number
        // survives.
        for (int i = 0; i < size; ++i) {
            final int entry = queueIndex(channel, wrapIndex(tail - i - 1));
            if (AudioTileManager.queue[entry] == type && ((type != 3 && type != 1) || AudioTileManager.queue[entry + 2] >= soundPriority)) {
                AudioTileManager.queue[entry] = 0;
            }
        }
        final int newEntry = queueIndex(channel, tail);
        AudioTileManager.queue[newEntry] = type;
        AudioTileManager.queue[newEntry + 1] = sound;
        AudioTileManager.queue[newEntry + 2] = soundPriority;
        AudioTileManager.queue[newEntry + 3] = volume;
        AudioTileManager.queue[newEntry + 4] = loops;
        ++AudioTileManager.queueSize[channel];
    }

    /**
     * Allocates all channel arrays, marks each channel as having no current sound, and sizes the
     * sound table for 23 entries.
     */
    static void initSounds(final int count) {
        AudioTileManager.players = new Player[AudioTileManager.CHANNEL_COUNT];
        AudioTileManager.currentSound = new int[AudioTileManager.CHANNEL_COUNT];
        AudioTileManager.priority = new int[AudioTileManager.CHANNEL_COUNT];
        AudioTileManager.playState = new int[AudioTileManager.CHANNEL_COUNT];
        AudioTileManager.volumeLevel = new int[AudioTileManager.CHANNEL_COUNT];
        AudioTileManager.loopCount = new int[AudioTileManager.CHANNEL_COUNT];
        AudioTileManager.queue = new int[AudioTileManager.CHANNEL_COUNT * 7 * 5];
        AudioTileManager.queueHead = new int[AudioTileManager.CHANNEL_COUNT];
        AudioTileManager.queueSize = new int[AudioTileManager.CHANNEL_COUNT];
        for (int i = 0; i < AudioTileManager.CHANNEL_COUNT; ++i) {
            AudioTileManager.currentSound[i] = -1;
            AudioTileManager.queueHead[i] = 0;
            AudioTileManager.queueSize[i] = 0;
        }
        AudioTileManager.soundData = new byte[AudioTileManager.soundCount = 23][];
        AudioTileManager.soundTypes = new int[AudioTileManager.soundCount];
        AudioTileManager.masterVolume = 100;
        // Set last, so guarded methods act only once every array exists.
        AudioTileManager.audioReady = true;
    }

    /**
     * Stores the raw bytes and a format code; nothing is decoded until prepareChannel builds a
     * Player from them.
     */
    static void loadSound(final byte[] data, final int format, final int sound, final boolean b) {
        if (!AudioTileManager.audioReady) {
            return;
        }
        AudioTileManager.soundData[sound] = data;
        AudioTileManager.soundTypes[sound] = format;
    }

    final static void releaseChannel(int channel) {
        // Command 2 closes the channel's Player when processed.
        enqueue(channel, 2, -1, -1, -1, -1);
    }

    static void queuePlay(final int channel, final int sound, final int loops, final int volume, final int soundPriority) {
        // A negative sound or zero volume queues nothing.
        if (sound < 0 || volume == 0) {
            return;
        }
        enqueue(channel, 3, sound, soundPriority, volume, loops);
    }

    final static void pauseChannel(final int channel) {
        // Command 4 stops the Player but keeps it prepared, state 1.
        enqueue(channel, 4, -1, -1, -1, -1);
    }

    /**
     * Makes sure the head command's sound has a prefetched Player, leaving state 1 when it builds
     * one.
     */
    private static void prepareChannel(final int channel) throws Exception {
        final int sound = queueField(channel, 1);
        final int soundPriority = queueField(channel, 2);
        // A playing sound keeps the channel if its priority number is lower than the request's:
        // playing at 1, a request at 3 is ignored and one at 0 replaces it.
        if (AudioTileManager.playState[channel] == 2 && AudioTileManager.priority[channel] < soundPriority) {
            return;
        }
        // The same sound with a live Player is reused rather than rebuilt; if it is already
        // playing, state stays 2 and processQueue does not restart it.
        if (AudioTileManager.currentSound[channel] == sound && AudioTileManager.playState[channel] != 0) {
            return;
        }
        releasePlayer(channel);
        // The Player reads from the stored bytes through an in-memory stream; GameBase maps the
        // format code to a content type.
        AudioTileManager.players[channel] = Manager.createPlayer(new ByteArrayInputStream(AudioTileManager.soundData[sound]), GameBase.getContentType(AudioTileManager.soundTypes[sound]));
        if (AudioTileManager.players[channel] == null) {
            return;
        }
        // Realize then prefetch, the order MMAPI moves through, so start in processQueue begins
        // with less delay.
        AudioTileManager.players[channel].realize();
        AudioTileManager.players[channel].prefetch();
        AudioTileManager.playState[channel] = 1;
        AudioTileManager.currentSound[channel] = sound;
    }

    /**
     * Saves the new scale and reapplies it to every existing Player.
     */
    static void setMasterVolume(final int masterVolume) {
        if (!AudioTileManager.audioReady) {
            return;
        }
        AudioTileManager.masterVolume = masterVolume;
        int channel = 0;
        try {
            while (channel < AudioTileManager.CHANNEL_COUNT) {
                if (AudioTileManager.players[channel] != null) {
                    if (AudioTileManager.players[channel] != null) {
                        ((VolumeControl)AudioTileManager.players[channel].getControl("VolumeControl")).setLevel(AudioTileManager.volumeLevel[channel] * AudioTileManager.masterVolume * 100 / 10000);
                    }
                }
                ++channel;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Runs all pending commands on both channels in order.
     */
    static void processQueue() {
        if (!AudioTileManager.audioReady) {
            return;
        }
        for (int i = 0; i < AudioTileManager.CHANNEL_COUNT; ++i) {
            // A channel marked playing whose Player is no longer started is moved to 1, so its old
            // priority no longer blocks a new play command.
            if (AudioTileManager.queueSize[i] > 0 && AudioTileManager.playState[i] == 2) {
                boolean started = false;
                try {
                    started = isStarted(i);
                }
                catch (Exception ex) {}
                if (!started) {
                    AudioTileManager.playState[i] = 1;
                }
            }
            while (AudioTileManager.queueSize[i] > 0) {
                try {
                    // Type 3 plays, 2 releases, 1 only prepares, 4 stops, 5 pauses, 6 resumes; 0
                    // and unknown types are skipped.
                    switch (queueField(i, 0)) {
                        case 3: {
                            prepareChannel(i);
                            // Only starts when prepareChannel left a fresh or stopped Player; a
                            // blocked or already playing request falls through.
                            if (AudioTileManager.playState[i] == 1 && AudioTileManager.players[i] != null) {
                                final int sound = queueField(i, 1);
                                final int soundPriority = queueField(i, 2);
                                final int loops = queueField(i, 4);
                                final int volume = queueField(i, 3);
                                if (loops == 0) {
                                    // A loop count of 0 is taken as play forever, MMAPI's -1.
                                    AudioTileManager.players[i].setLoopCount(-1);
                                }
                                else {
                                    AudioTileManager.players[i].setLoopCount(loops);
                                }
                                ((VolumeControl)AudioTileManager.players[i].getControl("VolumeControl")).setLevel(volume * AudioTileManager.masterVolume * 100 / 10000);
                                AudioTileManager.players[i].start();
                                AudioTileManager.playState[i] = 2;
                                AudioTileManager.volumeLevel[i] = volume;
                                AudioTileManager.loopCount[i] = loops;
                                AudioTileManager.priority[i] = soundPriority;
                                AudioTileManager.currentSound[i] = sound;
                            }
                            break;
                        }
                        case 2: {
                            releasePlayer(i);
                            break;
                        }
                        case 1: {
                            prepareChannel(i);
                            break;
                        }
                        case 4: {
                            if (AudioTileManager.players[i] != null) {
                                AudioTileManager.players[i].stop();
                                AudioTileManager.playState[i] = 1;
                                break;
                            }
                            break;
                        }
                        case 5: {
                            if (AudioTileManager.playState[i] == 2 && AudioTileManager.players[i] != null) {
                                AudioTileManager.players[i].stop();
                                AudioTileManager.playState[i] = 3;
                                break;
                            }
                            break;
                        }
                        case 6: {
                            if (AudioTileManager.playState[i] == 3 && AudioTileManager.players[i] != null) {
                                AudioTileManager.players[i].start();
                                AudioTileManager.playState[i] = 2;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                catch (Exception ex2) {}
                // The head advances even when the command threw, so a failing command is dropped
                // rather than retried.
                AudioTileManager.queueHead[i] = wrapIndex(AudioTileManager.queueHead[i] + 1);
                --AudioTileManager.queueSize[i];
            }
        }
    }

    public void run() 
    {
        
    }

    /**
     * True only when the channel has a Player in state 400, MMAPI's STARTED.
     */
    protected static boolean isStarted(int channel) {
        if (!AudioTileManager.audioReady) {
            return false;
        }
        if (AudioTileManager.players[channel] == null) {
            return false;
        }
        if (AudioTileManager.players[channel].getState() != 400) {
            return false;
        }
        return true;
    }

    /**
     * Stops, deallocates and closes the Player in that order, drops the reference and tells
     * GameBase. The state becomes 0 even when there was no Player.
     */
    private static void releasePlayer(final int channel) throws Exception {
        if (!AudioTileManager.audioReady) {
            return;
        }
        if (AudioTileManager.players[channel] != null) {
            AudioTileManager.players[channel].stop();
            AudioTileManager.players[channel].deallocate();
            AudioTileManager.players[channel].close();
            AudioTileManager.players[channel] = null;
            GameBase.onPlayerReleased();
        }
        AudioTileManager.playState[channel] = 0;
    }

    /**
     * Queues a stop on both channels and runs the queue at once; any earlier pending commands
     * still run first.
     */
    static void updateAudio() {
        for (int i = 0; i < AudioTileManager.CHANNEL_COUNT; ++i) {
            pauseChannel(i);
        }
        processQueue();
    }

    static void onIdle() {
    }

    /**
     * Allocates state for four layers and records the view size. Tile width and height are both
     * set to 20 here.
     */
    static void initTiles(final int viewWidth, final int viewHeight, final int tileWidth, final int tileHeight) {
        AudioTileManager.tileDims = new int[8];
        AudioTileManager.layerState = new int[AudioTileManager.LAYER_COUNT][15];
        AudioTileManager.layerData = new byte[AudioTileManager.LAYER_COUNT][2][];
        AudioTileManager.layerImages = new Image[AudioTileManager.LAYER_COUNT][1];
        AudioTileManager.layerGraphics = new Graphics[AudioTileManager.LAYER_COUNT][1];
        AudioTileManager.layerRenderers = new Animation[AudioTileManager.LAYER_COUNT];
        AudioTileManager.tileDims[0] = viewWidth;
        AudioTileManager.tileDims[1] = viewHeight;
        AudioTileManager.tileDims[2] = 20;
        AudioTileManager.tileDims[4] = 0;
        AudioTileManager.tileDims[5] = 20;
        AudioTileManager.tileDims[7] = 0;
        AudioTileManager.tilesReady = true;
    }

    /**
     * Flag bits in slot 14: 1 wraps columns, 2 wraps rows, 4 draws through the cache image, 8
     * measures vertical scroll from the bottom.
     */
    private final static boolean isLayerFlagSet(final int layer, final int flag) {
        if ((AudioTileManager.layerState[layer][14] & flag) != 0x0) {
            return true;
        }
        return false;
    }

    private final static void setLayerFlag(final int layer, final int flag, final boolean set) {
        if (set) {
            AudioTileManager.layerState[layer][14] |= flag;
        }
        else {
            AudioTileManager.layerState[layer][14] &= ~flag;
        }
    }

    /**
     * Loads a layer's map and sets it visible at scroll 0, with cache markers cleared so the first
     * draw fills the whole cache.
     */
    static void createLayer(final int layer, final byte[] header, final byte[] tiles, final byte[] transforms, final Animation layerRenderer, final boolean b, final int visible, final int repeatX, final int repeatY) 
    {
        boolean wrapX = false;
        boolean wrapY = false;
        int anchor = 16;
        int sharedImageLayer = -1;

        if (!AudioTileManager.tilesReady) {
            
            return;
        }
        // Zeroes the state first, so flags and scroll from an earlier map do not carry over.
        allocateLayer(layer, false);
        AudioTileManager.layerData[layer][0] = tiles;
        AudioTileManager.layerData[layer][1] = transforms;
        // Map columns and rows come from byte offsets 0 and 2 of the header.
        AudioTileManager.layerState[layer][2] = GameBase.readShort(header, 0);
        AudioTileManager.layerState[layer][3] = GameBase.readShort(header, 2);

        // Pixel size is cells times 20: 30 by 12 cells gives 600 by 240.
        AudioTileManager.layerState[layer][4] = AudioTileManager.layerState[layer][2] * AudioTileManager.tileDims[2];
        AudioTileManager.layerState[layer][5] = AudioTileManager.layerState[layer][3] * AudioTileManager.tileDims[5];
        AudioTileManager.layerRenderers[layer] = layerRenderer;

        if (sharedImageLayer > -1) {
            try {
                final int widthRemainder = AudioTileManager.tileDims[0] % AudioTileManager.tileDims[2];
                // Cache width is the view width rounded down to whole tiles plus one tile, plus
                // one more when there was a remainder: a 176 wide view gives 160 + 40 = 200.
                AudioTileManager.layerState[layer][6] = AudioTileManager.tileDims[0] - widthRemainder + (1 + ((widthRemainder != 0) ? 1 : 0)) * AudioTileManager.tileDims[2];
                final int heightRemainder = AudioTileManager.tileDims[1] % AudioTileManager.tileDims[5];
                AudioTileManager.layerState[layer][7] = AudioTileManager.tileDims[1] - heightRemainder + (1 + ((heightRemainder != 0) ? 1 : 0)) * AudioTileManager.tileDims[5];
                if (sharedImageLayer == layer) {
                    // The cache image is rebuilt only when missing or of the wrong size.
                    if (AudioTileManager.layerImages[layer][0] == null || AudioTileManager.layerImages[layer][0].getWidth() != AudioTileManager.layerState[layer][6] || AudioTileManager.layerImages[layer][0].getHeight() != AudioTileManager.layerState[layer][7]) {
                        AudioTileManager.layerImages[layer][0] = Image.createImage(AudioTileManager.layerState[layer][6], AudioTileManager.layerState[layer][7]);
                        AudioTileManager.layerGraphics[layer][0] = AudioTileManager.layerImages[layer][0].getGraphics();
                    }
                }
                else {
                    // Another layer's cache image and Graphics are shared rather than allocated.
                    AudioTileManager.layerImages[layer][0] = AudioTileManager.layerImages[sharedImageLayer][0];
                    AudioTileManager.layerGraphics[layer][0] = AudioTileManager.layerGraphics[sharedImageLayer][0];
                }
                setLayerFlag(layer, 4, true);
            }
            catch (Exception ex) {}
        }
        // -1 marks no columns or rows cached, which forces a full refresh on the next draw.
        AudioTileManager.layerState[layer][8] = -1;
        AudioTileManager.layerState[layer][9] = -1;
        AudioTileManager.layerState[layer][10] = -1;
        AudioTileManager.layerState[layer][11] = -1;
        AudioTileManager.layerState[layer][0] = 1;
        AudioTileManager.layerState[layer][1] = 1;
        AudioTileManager.layerState[layer][12] = 0;
        AudioTileManager.layerState[layer][13] = 0;
        setLayerFlag(layer, 1, wrapX);
        setLayerFlag(layer, 2, wrapY);
        setLayerFlag(layer, 8, (anchor == 32));
    }

    static void activateLayer(final int layer) {
        allocateLayer(layer, true);
    }

    /**
     * Replaces the layer's state with zeros, which hides it, since drawLayers needs slots 0 and 1
     * set to 1. withImages also drops any cache image.
     */
    private static void allocateLayer(final int layer, final boolean withImages) {
        if (!AudioTileManager.tilesReady) {
            return;
        }
        AudioTileManager.layerState[layer] = new int[15];
        if (withImages) {
            AudioTileManager.layerImages[layer] = new Image[1];
            AudioTileManager.layerGraphics[layer] = new Graphics[1];
        }
        AudioTileManager.layerData[layer] = new byte[2][];
        AudioTileManager.layerRenderers[layer] = null;
    }

    /**
     * Draws one layer, or all four from 0 to 3 when layer is -1, and restores the caller's clip
     * afterwards because cache copies change it.
     */
    static void drawLayers(final Graphics graphics, final int layer)
    {
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        int viewWidth = 0;
        int viewHeight = 0;

        if (!AudioTileManager.tilesReady)
        {
            return;
        }

        if (graphics != null) 
        {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
        }
        viewWidth = AudioTileManager.tileDims[0];
        viewHeight = AudioTileManager.tileDims[1];
        if (layer == -1) {
            for (int j = 0; j < AudioTileManager.LAYER_COUNT; ++j) {
                drawLayers(graphics, j);
            }
            return;
        }
        if (AudioTileManager.layerState[layer][0] != 1 || AudioTileManager.layerState[layer][1] != 1) {
            return;
        }
        int scrollX = AudioTileManager.layerState[layer][12];
        int scrollY = AudioTileManager.layerState[layer][13];
        if (isLayerFlagSet(layer, 4))
        {
            int adjustedX = scrollX;
            int adjustedY = scrollY;
            // Integer division rounds toward zero, so a negative scroll is first moved back one
            // tile: -5 gives cell -1 instead of 0.
            if (adjustedX < 0) {
                adjustedX -= AudioTileManager.tileDims[2];
            }
            if (adjustedY < 0) {
                adjustedY -= AudioTileManager.tileDims[5];
            }
            final int cellStartCol = adjustedX / AudioTileManager.tileDims[2];
            final int cellStartRow = adjustedY / AudioTileManager.tileDims[5];
            // The cache holds cache width over tile width columns, 10 for a 200 wide cache.
            final int cellEndCol = cellStartCol + AudioTileManager.layerState[layer][6] / AudioTileManager.tileDims[2] - 1;
            final int cellEndRow = cellStartRow + AudioTileManager.layerState[layer][7] / AudioTileManager.tileDims[5] - 1;
            int firstCol = 0;
            int lastCol = 0;
            // Only columns not already in the cache are drawn. Moving right from cells 3..12 to
            // 5..14 draws 13..14, moving left draws from the new start to one before the old
            // start, and ranges that do not overlap are redrawn whole.
            if (AudioTileManager.layerState[layer][8] != cellStartCol || AudioTileManager.layerState[layer][10] != cellEndCol) {
                if (AudioTileManager.layerState[layer][8] >= cellStartCol && AudioTileManager.layerState[layer][10] >= cellEndCol) {
                    if (AudioTileManager.layerState[layer][8] > cellEndCol) {
                        firstCol = cellStartCol;
                        lastCol = cellEndCol;
                    }
                    else {
                        firstCol = cellStartCol;
                        lastCol = AudioTileManager.layerState[layer][8] - 1;
                    }
                }
                else if (AudioTileManager.layerState[layer][10] < cellStartCol) {
                    firstCol = cellStartCol;
                    lastCol = cellEndCol;
                }
                else {
                    firstCol = AudioTileManager.layerState[layer][10] + 1;
                    lastCol = cellEndCol;
                }
                // drawTiles takes last minus first and draws one more than that, so both ends are
                // included.
                drawTiles(AudioTileManager.layerGraphics[layer][0], layer, firstCol, cellStartRow, lastCol - firstCol, cellEndRow - cellStartRow, 0, 0);
                AudioTileManager.layerState[layer][8] = cellStartCol;
                AudioTileManager.layerState[layer][10] = cellEndCol;
            }
            int firstRow = 0;
            int lastRow = 0;
            if (AudioTileManager.layerState[layer][9] != cellStartRow || AudioTileManager.layerState[layer][11] != cellEndRow) {
                if (AudioTileManager.layerState[layer][9] >= cellStartRow && AudioTileManager.layerState[layer][11] >= cellEndRow) {
                    if (AudioTileManager.layerState[layer][9] > cellEndRow) {
                        firstRow = cellStartRow;
                        lastRow = cellEndRow;
                    }
                    else {
                        firstRow = cellStartRow;
                        lastRow = AudioTileManager.layerState[layer][9] - 1;
                    }
                }
                else if (AudioTileManager.layerState[layer][11] < cellStartRow) {
                    firstRow = cellStartRow;
                    lastRow = cellEndRow;
                }
                else {
                    firstRow = AudioTileManager.layerState[layer][11] + 1;
                    lastRow = cellEndRow;
                }
                // Rows exposed by vertical movement are drawn across the full cached column range.
                drawTiles(AudioTileManager.layerGraphics[layer][0], layer, cellStartCol, firstRow, cellEndCol - cellStartCol, lastRow - firstRow, 0, 0);
                AudioTileManager.layerState[layer][9] = cellStartRow;
                AudioTileManager.layerState[layer][11] = cellEndRow;
            }
            if (graphics != null) {
                while (scrollX < 0) {
                    scrollX += AudioTileManager.layerState[layer][6];
                }
                while (scrollY < 0) {
                    scrollY += AudioTileManager.layerState[layer][7];
                }
                // The cache is used as a wrap-around surface: scroll modulo cache size is where
                // the view starts, and when the end modulo size falls before the start, the view
                // crosses an edge.
                final int srcX = scrollX % AudioTileManager.layerState[layer][6];
                final int srcY = scrollY % AudioTileManager.layerState[layer][7];
                final int endX = (scrollX + viewWidth) % AudioTileManager.layerState[layer][6];
                final int endY = (scrollY + viewHeight) % AudioTileManager.layerState[layer][7];
                if (endX > srcX) {
                    if (endY > srcY) {
                        // No crossing: a single copy.
                        drawCachedImage(graphics, layer, srcX, srcY, viewWidth, viewHeight, 0, 0);
                    }
                    else {
                        // Crossing the bottom edge: the upper part of the view comes from srcY
                        // down, the rest from the top of the cache.
                        drawCachedImage(graphics, layer, srcX, srcY, viewWidth, viewHeight - endY, 0, 0);
                        drawCachedImage(graphics, layer, srcX, 0, viewWidth, endY, 0, viewHeight - endY);
                    }
                }
                else if (endY > srcY) {
                    // Crossing the right edge: cache 200, scroll 150, view 176 gives end 126, so
                    // 50 pixels come from x 150 and 126 pixels from x 0, placed at 50.
                    drawCachedImage(graphics, layer, srcX, srcY, viewWidth - endX, viewHeight, 0, 0);
                    drawCachedImage(graphics, layer, 0, srcY, endX, viewHeight, viewWidth - endX, 0);
                }
                else {
                    // Crossing both edges takes four copies, one per corner piece.
                    drawCachedImage(graphics, layer, srcX, srcY, viewWidth - endX, viewHeight - endY, 0, 0);
                    drawCachedImage(graphics, layer, srcX, 0, viewWidth - endX, endY, 0, viewHeight - endY);
                    drawCachedImage(graphics, layer, 0, srcY, endX, viewHeight - endY, viewWidth - endX, 0);
                    drawCachedImage(graphics, layer, 0, 0, endX, endY, viewWidth - endX, viewHeight - endY);
                }
            }
        }
        else 
        {
            int adjustedX = scrollX;
            int adjustedY = scrollY;
            if (adjustedX < 0) {
                adjustedX -= AudioTileManager.tileDims[2];
            }
            if (adjustedY < 0) {
                adjustedY -= AudioTileManager.tileDims[5];
            }
            final int cellLogicalX = adjustedX / AudioTileManager.tileDims[2];
            final int cellLogicalY = adjustedY / AudioTileManager.tileDims[5];
            int drawWidth = viewWidth;
            int drawHeight = viewHeight;
            // Tiles needed to cover the view, rounded up: 176 over 20 gives 9.
            int cellColCount = drawWidth / AudioTileManager.tileDims[2];
            if (cellColCount * AudioTileManager.tileDims[2] < drawWidth) {
                cellColCount++;
            }
            int cellRowCount = drawHeight / AudioTileManager.tileDims[5];
            if (cellRowCount * AudioTileManager.tileDims[5] < drawHeight) {
                cellRowCount++;
            }
            // Offset places the first tile relative to the scroll: scroll 45 gives cell 2 drawn at
            // 40 - 45 = -5.
            drawTiles(graphics, layer, cellLogicalX, cellLogicalY, cellColCount, cellRowCount, cellLogicalX * AudioTileManager.tileDims[2] - scrollX, cellLogicalY * AudioTileManager.tileDims[5] - scrollY);
        }

        if (graphics != null) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Clips to the target rectangle and draws the whole cache image shifted so its point srcX,
     * srcY lands on destX, destY; anchor 0 is top left.
     */
    private static void drawCachedImage(final Graphics graphics, final int layer, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(AudioTileManager.layerImages[layer][0], destX - srcX, destY - srcY, 0);
    }

    /**
     * Draws a block of colCount+1 by rowCount+1 cells starting at startCol, row, either into the
     * cache image at positions that wrap at its size or straight to the target at the given
     * offsets.
     */
    private static void drawTiles(final Graphics graphics, final int layer, int startCol, int row, int colCount, int rowCount, final int offsetX, final int offsetY)
    {
        final boolean cached = isLayerFlagSet(layer, 4);
        final boolean wrapX = isLayerFlagSet(layer, 1);
        final boolean wrapY = isLayerFlagSet(layer, 2);
        final int mapCols = AudioTileManager.layerState[layer][2];
        final int mapRows = AudioTileManager.layerState[layer][3];
        final byte[] tiles = AudioTileManager.layerData[layer][0];
        final byte[] transforms = AudioTileManager.layerData[layer][1];
        final int tileWidth = AudioTileManager.tileDims[2];
        final int tileHeight = AudioTileManager.tileDims[5];

        int startX = 0;
        int y = 0;
        if (cached) {
            // Places the block inside the cache by pixel position modulo cache size, wrapping
            // negatives back in range.
            startX = startCol * AudioTileManager.tileDims[2] % AudioTileManager.layerState[layer][6] + offsetX;
            y = row * AudioTileManager.tileDims[5] % AudioTileManager.layerState[layer][7] + offsetY;
            if (startX < 0) {
                startX += AudioTileManager.layerState[layer][6];
            }
            if (y < 0) {
                y += AudioTileManager.layerState[layer][7];
            }
        }
        else {
            startX = offsetX;
            y = offsetY;
        }
        // Wrapping layers fold the start cell into the map; others cut off the part outside it.
        if (wrapX) {
            while (startCol < 0) {
                startCol += mapCols;
            }
            while (startCol >= mapCols) {
                startCol -= mapCols;
            }
        }
        else {
            if (startCol < 0) {
                colCount += startCol;
                startCol = 0;
            }
            if (startCol + colCount >= mapCols) {
                colCount = mapCols - startCol;
            }
        }
        if (wrapY) {
            while (row < 0) {
                row += mapRows;
            }
            while (row >= mapRows) {
                row -= mapRows;
            }
        }
        else {
            if (row < 0) {
                rowCount += row;
                row = 0;
            }
            if (row + rowCount >= mapRows && (rowCount = mapRows - row) == 0) {
                return;
            }
        }

        // Counts are checked before they are decremented, so each loop runs one more time than its
        // count.
        while (true) {
            final int rowsLeft = rowCount;
            rowCount = rowsLeft - 1;
            if (rowsLeft < 0) {
                return;
            }
            int x = startX;
            int colsLeft = colCount;
            int col = startCol;
            while (true) {
                final int count = colsLeft;
                colsLeft = count - 1;
                if (count < 0) {
                    break;
                }
                final int cell = col + row * mapCols;
                final int tile;
                // 255 marks an empty cell
                if ((cell < tiles.length) && (tile = (tiles[cell] & 0xFF)) != 255)
                {
                    int transform;
                    if (transforms == null) 
                    {
                        transform = 0;
                    }
                    else
                    {
                        transform = transforms[cell] & 0xFF;
                    }

                    // Renderers with a nonzero transform mode get the point moved one tile right
                    // for transform bit 1 and one tile down for bit 2 before drawTransformedTile.
                    if (AudioTileManager.layerRenderers[layer].getTransformMode() == 0)
                    {
                        AudioTileManager.layerRenderers[layer].drawTile(graphics, tile, x, y, transform);
                    }
                    else
                    {
                        int drawX = x;
                        int drawY = y;
                        if ((transform & 0x1) != 0x0)
                        {
                            drawX += AudioTileManager.tileDims[2];
                        }
                        if ((transform & 0x2) != 0x0)
                        {
                            drawY += AudioTileManager.tileDims[5];
                        }
                        AudioTileManager.layerRenderers[layer].drawTransformedTile(graphics, tile, drawX, drawY, transform);
                    }
                }
                // Past the last column, a wrapping layer restarts at column 0; others end the row.
                if (++col >= mapCols) {
                    if (!wrapX) {
                        break;
                    }
                    col = 0;
                }
                x += tileWidth;
                // In the cache the pen wraps to x 0 at the cache width, matching the wrap used by
                // the copy in drawLayers.
                if (cached && x >= AudioTileManager.layerState[layer][6]) {
                    x = 0;
                }
            }
            if (++row >= mapRows) {
                if (!wrapY) {
                    return;
                }
                row = 0;
            }
            y += tileHeight;
            if (cached && y >= AudioTileManager.layerState[layer][7]) {
                y = 0;
            }
        }
    }

    /**
     * Stores a layer's scroll and clamps each non-wrapping axis to 0..size minus view.
     */
    static final void setScroll(final int layer, final int x, final int y) {
        AudioTileManager.layerState[layer][12] = x;
        int scrollY = y;
        if (isLayerFlagSet(layer, 8)) {
            // Bottom-anchored layers count y up from the bottom: height 240, view 208 and y 0 give
            // 32.
            scrollY = AudioTileManager.layerState[layer][5] - AudioTileManager.tileDims[1] - scrollY;
        }
        AudioTileManager.layerState[layer][13] = scrollY;
        if (!isLayerFlagSet(layer, 1)) {
            if (AudioTileManager.layerState[layer][12] < 0) {
                AudioTileManager.layerState[layer][12] = 0;
            }
            else if (AudioTileManager.layerState[layer][12] + AudioTileManager.tileDims[0] > AudioTileManager.layerState[layer][4]) {
                AudioTileManager.layerState[layer][12] = AudioTileManager.layerState[layer][4] - AudioTileManager.tileDims[0];
            }
        }
        if (!isLayerFlagSet(layer, 2)) {
            if (AudioTileManager.layerState[layer][13] < 0) {
                AudioTileManager.layerState[layer][13] = 0;
            }
            else if (AudioTileManager.layerState[layer][13] + AudioTileManager.tileDims[1] > AudioTileManager.layerState[layer][5]) {
                AudioTileManager.layerState[layer][13] = AudioTileManager.layerState[layer][5] - AudioTileManager.tileDims[1];
            }
        }
    }

    final static int getScrollX(final int layer) {
        return AudioTileManager.layerState[1][12];
    }

    /**
     * Reverses the bottom-anchored conversion from setScroll, so the value read back is the one
     * given.
     */
    final static int getScrollY(final int layer) {
        if (isLayerFlagSet(1, 8)) {
            return AudioTileManager.layerState[1][5] - AudioTileManager.tileDims[1] - AudioTileManager.layerState[1][13];
        }
        return AudioTileManager.layerState[1][13];
    }

    /**
     * Pixel width computed in createLayer.
     */
    final static int getLayerWidth(final int layer) {
        return AudioTileManager.layerState[layer][4];
    }

    final static int getLayerHeight(final int layer) {
        return AudioTileManager.layerState[layer][5];
    }
}
