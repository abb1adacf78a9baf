import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class AudioTileManager implements Runnable
{
    int                 posX;
    int                 posY;
    int                 flagsB;
    public int          progress;
    Animation           animation;
    private int         frame;
    private int         subFrame;
    private boolean     dirty;
    private static int  TIME_SCALE = 62;
    private static final int    CHANNEL_COUNT = 2;
    private static int  masterVolume;
    static int          soundCount;
    private static boolean      audioReady;
    private static byte[][]     soundData;
    private static int[]        soundTypes;
    private static Player[]     players;
    private static int[]        currentSound;
    private static int[]        priority;
    private static int[]        playState;
    private static int[]        volumeLevel;
    private static int[]        loopCount;
    private static int[]        queue;
    private static int[]        queueHead;
    private static int[]        queueSize;
    private static boolean      tilesReady      = false;
    private static int          LAYER_COUNT     = 4;
    private static int[]        tileDims;
    private static int[][]      layerState;
    private static byte[][][]   layerData;
    private static javax.microedition.lcdui.Image[][]     layerImages;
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

    final void play(final int frame) {
        this.setFrame(frame, -1);
    }

    void setFrame(final int frame, final int n) {
        if (this.dirty || frame != this.frame) {
            this.frame = frame;
            this.setSubFrame(0);
            this.dirty = false;
        }
    }

    final int getFrame() {
        return this.frame;
    }

    final int setSubFrame(int subFrame) {
        if (this.frame < 0) {
            return -1;
        }
        final int frameLength = this.getFrameLength();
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
    private static int queueIndex(final int n, final int n2) {
        return n * 7 * 5 + n2 * 5;
    }

    private static int queueField(final int n, final int n2) {
        return AudioTileManager.queue[queueIndex(n, AudioTileManager.queueHead[n]) + n2];
    }

    private static void enqueue(final int n, final int type, final int n3, final int n4, final int n5, final int n6) {
        if (!AudioTileManager.audioReady) {
            return;
        }
        final int n7 = AudioTileManager.queueHead[n];
        final int n8 = AudioTileManager.queueSize[n];
        final int wrapIndex = wrapIndex(n7 + n8);
        for (int i = 0; i < n8; ++i) {
            final int queueIndex = queueIndex(n, wrapIndex(wrapIndex - i - 1));
            if (AudioTileManager.queue[queueIndex] == type && ((type != 3 && type != 1) || AudioTileManager.queue[queueIndex + 2] >= n4)) {
                AudioTileManager.queue[queueIndex] = 0;
            }
        }
        final int queueIndex2;
        (AudioTileManager.queue = AudioTileManager.queue)[(queueIndex2 = queueIndex(n, wrapIndex))] = type;
        AudioTileManager.queue[queueIndex2 + 1] = n3;
        AudioTileManager.queue[queueIndex2 + 2] = n4;
        AudioTileManager.queue[queueIndex2 + 3] = n5;
        AudioTileManager.queue[queueIndex2 + 4] = n6;
        final int[] queueSize = AudioTileManager.queueSize;
        final int n9 = n;
        ++queueSize[n9];
    }

    static void initSounds(final int n) {
        AudioTileManager.players = new Player[2];
        AudioTileManager.currentSound = new int[2];
        AudioTileManager.priority = new int[2];
        AudioTileManager.playState = new int[2];
        AudioTileManager.volumeLevel = new int[2];
        AudioTileManager.loopCount = new int[2];
        AudioTileManager.queue = new int[AudioTileManager.CHANNEL_COUNT * 7 * 5];
        AudioTileManager.queueHead = new int[2];
        AudioTileManager.queueSize = new int[2];
        for (int i = 0; i < 2; ++i) {
            AudioTileManager.currentSound[i] = -1;
            AudioTileManager.queueHead[i] = 0;
            AudioTileManager.queueSize[i] = 0;
        }
        AudioTileManager.soundData = new byte[AudioTileManager.soundCount = 23][];
        AudioTileManager.soundTypes = new int[AudioTileManager.soundCount];
        AudioTileManager.masterVolume = 100;
        AudioTileManager.audioReady = true;
    }

    static void loadSound(final byte[] array, final int n, final int n2, final boolean b) {
        if (!AudioTileManager.audioReady) {
            return;
        }
        AudioTileManager.soundData[n2] = array;
        AudioTileManager.soundTypes[n2] = n;
    }

    final static void stopChannel(int n) {
        enqueue(n, 2, -1, -1, -1, -1);
    }

    static void queuePlay(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n2 < 0 || n4 == 0) {
            return;
        }
        enqueue(n, 3, n2, n5, n4, n3);
    }

    final static void pauseChannel(final int n) {
        final int type = 4;
        final int n2 = n;
        enqueue(n, 4, -1, -1, -1, -1);
    }

    private static void prepareChannel(final int n) throws Exception {
        final int queueField = queueField(n, 1);
        final int queueField2 = queueField(n, 2);
        if (AudioTileManager.playState[n] == 2 && AudioTileManager.priority[n] < queueField2) {
            return;
        }
        if (AudioTileManager.currentSound[n] == queueField && AudioTileManager.playState[n] != 0) {
            return;
        }
        releasePlayer(n);
        AudioTileManager.players[n] = Manager.createPlayer(new ByteArrayInputStream(AudioTileManager.soundData[queueField]), GameBase.getContentType(AudioTileManager.soundTypes[queueField]));
        if (AudioTileManager.players[n] == null) {
            return;
        }
        AudioTileManager.players[n].realize();
        AudioTileManager.players[n].prefetch();
        AudioTileManager.playState[n] = 1;
        AudioTileManager.currentSound[n] = queueField;
    }

    static void setMasterVolume(final int masterVolume) {
        if (!AudioTileManager.audioReady) {
            return;
        }
        AudioTileManager.masterVolume = masterVolume;
        int n = 0;
        try {
            while (n < 2) {
                if (AudioTileManager.players[n] != null) {
                    if (AudioTileManager.players[n] != null) {
                        ((VolumeControl)((Controllable)AudioTileManager.players[n]).getControl("VolumeControl")).setLevel(AudioTileManager.volumeLevel[n] * AudioTileManager.masterVolume * 100 / 10000);
                    }
                }
                ++n;
            }
        }
        catch (Exception ex) {}
    }

    static void processQueue() {
        if (!AudioTileManager.audioReady) {
            return;
        }
        for (int i = 0; i < 2; ++i) {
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
                    switch (queueField(i, 0)) {
                        case 3: {
                            final int n = i;
                            prepareChannel(i);
                            if (AudioTileManager.playState[n] == 1 && AudioTileManager.players[n] != null) {
                                final int queueField = queueField(n, 1);
                                final int queueField2 = queueField(n, 2);
                                final int queueField3 = queueField(n, 4);
                                final int queueField4 = queueField(n, 3);
                                if (queueField3 == 0) {
                                    AudioTileManager.players[n].setLoopCount(-1);
                                }
                                else {
                                    AudioTileManager.players[n].setLoopCount(queueField3);
                                }
                                ((VolumeControl)((Controllable)AudioTileManager.players[n]).getControl("VolumeControl")).setLevel(queueField4 * AudioTileManager.masterVolume * 100 / 10000);
                                AudioTileManager.players[n].start();
                                AudioTileManager.playState[n] = 2;
                                AudioTileManager.volumeLevel[n] = queueField4;
                                AudioTileManager.loopCount[n] = queueField3;
                                AudioTileManager.priority[n] = queueField2;
                                AudioTileManager.currentSound[n] = queueField;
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
                            final int n3 = i;
                            if (AudioTileManager.players[n3] != null) {
                                AudioTileManager.players[n3].stop();
                                AudioTileManager.playState[n3] = 1;
                                break;
                            }
                            break;
                        }
                        case 5: {
                            final int n4 = i;
                            if (AudioTileManager.playState[n4] == 2 && AudioTileManager.players[n4] != null) {
                                AudioTileManager.players[n4].stop();
                                AudioTileManager.playState[n4] = 3;
                                break;
                            }
                            break;
                        }
                        case 6: {
                            final int n5 = i;
                            if (AudioTileManager.playState[n5] == 3 && AudioTileManager.players[n5] != null) {
                                AudioTileManager.players[n5].start();
                                AudioTileManager.playState[n5] = 2;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                catch (Exception ex2) {}
                final int[] queueHead = AudioTileManager.queueHead;
                queueHead[i] = wrapIndex(queueHead[i] + 1);
                final int[] queueSize = AudioTileManager.queueSize;
                final int n6 = i;
                --queueSize[n6];
            }
        }
    }

    public void run() 
    {
        
    }

    protected static boolean isStarted(int i) {
        if (!AudioTileManager.audioReady) {
            return false;
        }
        if (AudioTileManager.players[i] == null) {
            return false;
        }
        if (AudioTileManager.players[i].getState() != 400) {
            return false;
        }
        return true;
    }

    private static void releasePlayer(final int n) throws Exception {
        if (!AudioTileManager.audioReady) {
            return;
        }
        if (AudioTileManager.players[n] != null) {
            AudioTileManager.players[n].stop();
            AudioTileManager.players[n].deallocate();
            AudioTileManager.players[n].close();
            AudioTileManager.players[n] = null;
            GameBase.onPlayerReleased();
        }
        AudioTileManager.playState[n] = 0;
    }

    static void updateAudio() {
        for (int i = 0; i < 2; ++i) {
            pauseChannel(i);
        }
        processQueue();
    }

    static void onIdle() {
    }

    static void initTiles(final int n, final int n2, final int n3, final int n4) {
        AudioTileManager.tileDims = new int[8];
        AudioTileManager.layerState = new int[AudioTileManager.LAYER_COUNT][15];
        AudioTileManager.layerData = new byte[AudioTileManager.LAYER_COUNT][2][];
        AudioTileManager.layerImages = new javax.microedition.lcdui.Image[AudioTileManager.LAYER_COUNT][1];
        AudioTileManager.layerGraphics = new Graphics[AudioTileManager.LAYER_COUNT][1];
        AudioTileManager.layerRenderers = new Animation[AudioTileManager.LAYER_COUNT];
        AudioTileManager.tileDims[0] = n;
        AudioTileManager.tileDims[1] = n2;
        AudioTileManager.tileDims[2] = 20;
        AudioTileManager.tileDims[4] = 0;
        AudioTileManager.tileDims[5] = 20;
        AudioTileManager.tileDims[7] = 0;
        AudioTileManager.tilesReady = true;
    }

    private final static boolean isLayerFlagSet(final int n, final int n2) {
        if ((AudioTileManager.layerState[n][14] & n2) != 0x0) {
            return true;
        }
        return false;
    }

    private final static void setLayerFlag(final int n, final int n2, final boolean b) {
        if (b) {
            final int[] array = AudioTileManager.layerState[n];
            final int n3 = 14;
            array[n3] |= n2;
        }
        else {
            final int[] array2 = AudioTileManager.layerState[n];
            final int n4 = 14;
            array2[n4] &= ~n2;
        }
    }

    static void createLayer(final int n, final byte[] array, final byte[] array2, final byte[] array3, final Animation layerRenderer, final boolean b, final int visible, final int repeatX, final int repeatY) 
    {
        boolean bool = false;
        boolean transform = false;
        int anchor = 16;
        int sharedImageLayer = -1;
        final int n2 = n;
        final byte[] array4 = array;
        final byte[] array5 = array2;
        final byte[] array6 = array3;
        final Animation layerRenderer2 = layerRenderer;

        if (!AudioTileManager.tilesReady) {
            
            return;
        }
        allocateLayer(n, false);
        AudioTileManager.layerData[n][0] = array5;
        AudioTileManager.layerData[n][1] = array6;
        AudioTileManager.layerState[n][2] = GameBase.readShort(array4, 0);
        AudioTileManager.layerState[n][3] = GameBase.readShort(array4, 2);

        AudioTileManager.layerState[n][4] = AudioTileManager.layerState[n][2] * AudioTileManager.tileDims[2];
        AudioTileManager.layerState[n][5] = AudioTileManager.layerState[n][3] * AudioTileManager.tileDims[5];
        AudioTileManager.layerRenderers[n] = layerRenderer2;

        if (sharedImageLayer > -1) {
            try {
                final int n3 = AudioTileManager.tileDims[0] % AudioTileManager.tileDims[2];
                AudioTileManager.layerState[n][6] = AudioTileManager.tileDims[0] - n3 + (1 + ((n3 != 0) ? 1 : 0)) * AudioTileManager.tileDims[2];
                final int n4 = AudioTileManager.tileDims[1] % AudioTileManager.tileDims[5];
                AudioTileManager.layerState[n][7] = AudioTileManager.tileDims[1] - n4 + (1 + ((n4 != 0) ? 1 : 0)) * AudioTileManager.tileDims[5];
                if (sharedImageLayer == n2) {
                    if (AudioTileManager.layerImages[n2][0] == null || AudioTileManager.layerImages[n2][0].getWidth() != AudioTileManager.layerState[n2][6] || AudioTileManager.layerImages[n2][0].getHeight() != AudioTileManager.layerState[n2][7]) {
                        AudioTileManager.layerImages[n2][0] = Image.createImage(AudioTileManager.layerState[n2][6], AudioTileManager.layerState[n2][7]);
                        AudioTileManager.layerGraphics[n2][0] = AudioTileManager.layerImages[n2][0].getGraphics();
                    }
                }
                else {
                    AudioTileManager.layerImages[n2][0] = AudioTileManager.layerImages[sharedImageLayer][0];
                    AudioTileManager.layerGraphics[n2][0] = AudioTileManager.layerGraphics[sharedImageLayer][0];
                }
                setLayerFlag(n2, 4, true);
            }
            catch (Exception ex) {}
        }
        final int[] array7 = AudioTileManager.layerState[n];
        final int n5 = 8;
        final int n6 = -1;
        array7[n5] = n6;
        final int[] array8 = AudioTileManager.layerState[n];
        final int n7 = 9;
        final int n8 = -1;
        array8[n7] = n8;
        final int[] array9 = AudioTileManager.layerState[n];
        final int n9 = 10;
        final int n10 = -1;
        array9[n9] = n10;
        final int[] array10 = AudioTileManager.layerState[n];
        final int n11 = 11;
        final int n12 = -1;
        array10[n11] = n12;
        final int[] array11 = AudioTileManager.layerState[n];
        final int n13 = 0;
        final int n14 = 1;
        array11[n13] = n14;
        final int[] array12 = AudioTileManager.layerState[n];
        final int n15 = 1;
        final int n16 = 1;
        array12[n15] = n16;
        final int[] array13 = AudioTileManager.layerState[n];
        final int n17 = 12;
        final int n18 = 0;
        array13[n17] = n18;
        final int[] array14 = AudioTileManager.layerState[n];
        final int n19 = 13;
        final int n20 = 0;
        array14[n19] = n20;
        setLayerFlag(n2, 1, bool);
        setLayerFlag(n2, 2, transform);
        setLayerFlag(n2, 8, (anchor == 32));
    }

    static void activateLayer(final int n) {
        allocateLayer(n, true);
    }

    private static void allocateLayer(final int n, final boolean b) {
        if (!AudioTileManager.tilesReady) {
            return;
        }
        AudioTileManager.layerState[n] = new int[15];
        if (b) {
            AudioTileManager.layerImages[n] = new javax.microedition.lcdui.Image[1];
            AudioTileManager.layerGraphics[n] = new Graphics[1];
        }
        AudioTileManager.layerData[n] = new byte[2][];
        AudioTileManager.layerRenderers[n] = null;
    }

    static void drawLayers(final Graphics graphics, final int n)
    {
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int i = 0;
        int n7 = 0;

        if (!AudioTileManager.tilesReady)
        {
            return;
        }

        final int n8 = n;
        final Graphics graphics2 = graphics;
        if (graphics2 != null) 
        {
            n2 = graphics2.getClipX();
            n3 = graphics2.getClipY();
            n4 = graphics2.getClipWidth();
            n5 = graphics2.getClipHeight();
        }
        n6 = AudioTileManager.tileDims[0];
        n7 = AudioTileManager.tileDims[1];
        if (n8 == -1) {
            for (int j = 0; j < AudioTileManager.LAYER_COUNT; ++j) {
                drawLayers(graphics2, j);
            }
            return;
        }
        if (AudioTileManager.layerState[n8][0] != 1 || AudioTileManager.layerState[n8][1] != 1) {
            return;
        }
        int prevRow = AudioTileManager.layerState[n8][12];
        int prevCol = AudioTileManager.layerState[n8][13];
        if (isLayerFlagSet(n8, 4))
        {
            int adjustedRow = prevRow;
            int adjustedCol = prevCol;
            if (adjustedRow < 0) {
                adjustedRow -= AudioTileManager.tileDims[2];
            }
            if (adjustedCol < 0) {
                adjustedCol -= AudioTileManager.tileDims[5];
            }
            final int cellStartCol = adjustedRow / AudioTileManager.tileDims[2];
            final int cellStartRow = adjustedCol / AudioTileManager.tileDims[5];
            final int cellEndCol = cellStartCol + AudioTileManager.layerState[n8][6] / AudioTileManager.tileDims[2] - 1;
            final int cellEndRow = cellStartRow + AudioTileManager.layerState[n8][7] / AudioTileManager.tileDims[5] - 1;
            int i8 = 0;
            int j2 = 0;
            if (AudioTileManager.layerState[n8][8] != cellStartCol || AudioTileManager.layerState[n8][10] != cellEndCol) {
                if (AudioTileManager.layerState[n8][8] >= cellStartCol && AudioTileManager.layerState[n8][10] >= cellEndCol) {
                    if (AudioTileManager.layerState[n8][8] > cellEndCol) {
                        i8 = cellStartCol;
                        j2 = cellEndCol;
                    }
                    else {
                        i8 = cellStartCol;
                        j2 = AudioTileManager.layerState[n8][8] - 1;
                    }
                }
                else if (AudioTileManager.layerState[n8][10] < cellStartCol) {
                    i8 = cellStartCol;
                    j2 = cellEndCol;
                }
                else {
                    i8 = AudioTileManager.layerState[n8][10] + 1;
                    j2 = cellEndCol;
                }
                drawTiles(AudioTileManager.layerGraphics[n8][0], n8, i8, cellStartRow, j2 - i8, cellEndRow - cellStartRow, 0, 0);
                AudioTileManager.layerState[n8][8] = cellStartCol;
                AudioTileManager.layerState[n8][10] = cellEndCol;
            }
            int k9 = 0;
            int l9 = 0;
            if (AudioTileManager.layerState[n8][9] != cellStartRow || AudioTileManager.layerState[n8][11] != cellEndRow) {
                if (AudioTileManager.layerState[n8][9] >= cellStartRow && AudioTileManager.layerState[n8][11] >= cellEndRow) {
                    if (AudioTileManager.layerState[n8][9] > cellEndRow) {
                        k9 = cellStartRow;
                        l9 = cellEndRow;
                    }
                    else {
                        k9 = cellStartRow;
                        l9 = AudioTileManager.layerState[n8][9] - 1;
                    }
                }
                else if (AudioTileManager.layerState[n8][11] < cellStartRow) {
                    k9 = cellStartRow;
                    l9 = cellEndRow;
                }
                else {
                    k9 = AudioTileManager.layerState[n8][11] + 1;
                    l9 = cellEndRow;
                }
                drawTiles(AudioTileManager.layerGraphics[n8][0], n8, cellStartCol, k9, cellEndCol - cellStartCol, l9 - k9, 0, 0);
                AudioTileManager.layerState[n8][9] = cellStartRow;
                AudioTileManager.layerState[n8][11] = cellEndRow;
            }
            if (graphics2 != null) {
                while (prevRow < 0) {
                    prevRow += AudioTileManager.layerState[n8][6];
                }
                while (prevCol < 0) {
                    prevCol += AudioTileManager.layerState[n8][7];
                }
                final int i9 = prevRow % AudioTileManager.layerState[n8][6];
                final int j3 = prevCol % AudioTileManager.layerState[n8][7];
                final int k10 = (prevRow + n6) % AudioTileManager.layerState[n8][6];
                final int l10 = (prevCol + n7) % AudioTileManager.layerState[n8][7];
                if (k10 > i9) {
                    if (l10 > j3) {
                        drawCachedImage(graphics2, n8, i9, j3, n6, n7, 0, 0);
                    }
                    else {
                        drawCachedImage(graphics2, n8, i9, j3, n6, n7 - l10, 0, 0);
                        drawCachedImage(graphics2, n8, i9, 0, n6, l10, 0, n7 - l10);
                    }
                }
                else if (l10 > j3) {
                    drawCachedImage(graphics2, n8, i9, j3, n6 - k10, n7, 0, 0);
                    drawCachedImage(graphics2, n8, 0, j3, k10, n7, n6 - k10, 0);
                }
                else {
                    drawCachedImage(graphics2, n8, i9, j3, n6 - k10, n7 - l10, 0, 0);
                    drawCachedImage(graphics2, n8, i9, 0, n6 - k10, l10, 0, n7 - l10);
                    drawCachedImage(graphics2, n8, 0, j3, k10, n7 - l10, n6 - k10, 0);
                    drawCachedImage(graphics2, n8, 0, 0, k10, l10, n6 - k10, n7 - l10);
                }
            }
        }
        else 
        {
            int cellStartCol2 = prevRow;
            int cellStartRow2 = prevCol;
            if (cellStartCol2 < 0) {
                cellStartCol2 -= AudioTileManager.tileDims[2];
            }
            if (cellStartRow2 < 0) {
                cellStartRow2 -= AudioTileManager.tileDims[5];
            }
            final int cellLogicalX = cellStartCol2 / AudioTileManager.tileDims[2];
            final int cellLogicalY = cellStartRow2 / AudioTileManager.tileDims[5];
            int drawWidth = n6;
            int drawHeight = n7;
            int cellColCount = drawWidth / AudioTileManager.tileDims[2];
            if (cellColCount * AudioTileManager.tileDims[2] < drawWidth) {
                cellColCount++;
            }
            int cellRowCount = drawHeight / AudioTileManager.tileDims[5];
            if (cellRowCount * AudioTileManager.tileDims[5] < drawHeight) {
                cellRowCount++;
            }
            drawTiles(graphics2, n8, cellLogicalX, cellLogicalY, cellColCount, cellRowCount, cellLogicalX * AudioTileManager.tileDims[2] - prevRow, cellLogicalY * AudioTileManager.tileDims[5] - prevCol);
        }

        if (graphics2 != null) {
            graphics2.setClip(n2, n3, n4, n5);
        }
    }

    private static void drawCachedImage(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        graphics.setClip(n6, n7, n4, n5);
        graphics.drawImage(AudioTileManager.layerImages[n][0], n6 - n2, n7 - n3, 0);
    }

    private static void drawTiles(final Graphics graphics, final int n, int n2, int n3, int n4, int n5, final int n6, final int n7)
    {
        final boolean layerFlagSet = isLayerFlagSet(n, 4);
        final boolean layerFlagSet2 = isLayerFlagSet(n, 1);
        final boolean layerFlagSet3 = isLayerFlagSet(n, 2);
        final int n8 = AudioTileManager.layerState[n][2];
        final int n9 = AudioTileManager.layerState[n][3];
        final byte[] array = AudioTileManager.layerData[n][0];
        final byte[] array2 = AudioTileManager.layerData[n][1];
        final int n10 = AudioTileManager.tileDims[2];
        final int n11 = AudioTileManager.tileDims[5];

        int n12 = 0;
        int n13 = 0;
        if (layerFlagSet) {
            n12 = n2 * AudioTileManager.tileDims[2] % AudioTileManager.layerState[n][6] + n6;
            n13 = n3 * AudioTileManager.tileDims[5] % AudioTileManager.layerState[n][7] + n7;
            if (n12 < 0) {
                n12 += AudioTileManager.layerState[n][6];
            }
            if (n13 < 0) {
                n13 += AudioTileManager.layerState[n][7];
            }
        }
        else {
            n12 = n6;
            n13 = n7;
        }
        if (layerFlagSet2) {
            while (n2 < 0) {
                n2 += n8;
            }
            while (n2 >= n8) {
                n2 -= n8;
            }
        }
        else {
            if (n2 < 0) {
                n4 += n2;
                n2 = 0;
            }
            if (n2 + n4 >= n8) {
                n4 = n8 - n2;
            }
        }
        if (layerFlagSet3) {
            while (n3 < 0) {
                n3 += n9;
            }
            while (n3 >= n9) {
                n3 -= n9;
            }
        }
        else {
            if (n3 < 0) {
                n5 += n3;
                n3 = 0;
            }
            if (n3 + n5 >= n9 && (n5 = n9 - n3) == 0) {
                return;
            }
        }

        while (true) {
            final int rowsLeft = n5;
            n5 = rowsLeft - 1;
            if (rowsLeft < 0) {
                return;
            }
            int n14 = n12;
            int colsLeft = n4;
            int n15 = n2;
            while (true) {
                final int count = colsLeft;
                colsLeft = count - 1;
                if (count < 0) {
                    break;
                }
                final int n16 = n15 + n3 * n8;
                final int n17;
                // 255 marks an empty cell
                if ((n16 < array.length) && (n17 = (array[n16] & 0xFF)) != 255)
                {
                    int b5;
                    if (array2 == null) 
                    {
                        b5 = 0;
                    }
                    else
                    {
                        b5 = array2[n16] & 0xFF;
                    }

                    if (AudioTileManager.layerRenderers[n].getTransformMode() == 0)
                    {
                        AudioTileManager.layerRenderers[n].drawTile(graphics, n17, n14, n13, b5);
                    }
                    else
                    {
                        int n18 = n14;
                        int n19 = n13;
                        if ((b5 & 0x1) != 0x0)
                        {
                            n18 += AudioTileManager.tileDims[2];
                        }
                        if ((b5 & 0x2) != 0x0)
                        {
                            n19 += AudioTileManager.tileDims[5];
                        }
                        AudioTileManager.layerRenderers[n].drawTransformedTile(graphics, n17, n18, n19, b5);
                    }
                }
                if (++n15 >= n8) {
                    if (!layerFlagSet2) {
                        break;
                    }
                    n15 = 0;
                }
                n14 += n10;
                if (layerFlagSet && n14 >= AudioTileManager.layerState[n][6]) {
                    n14 = 0;
                }
            }
            if (++n3 >= n9) {
                if (!layerFlagSet3) {
                    return;
                }
                n3 = 0;
            }
            n13 += n11;
            if (layerFlagSet && n13 >= AudioTileManager.layerState[n][7]) {
                n13 = 0;
            }
        }
    }

    static final void setScroll(final int n, final int n2, final int n3) {
        AudioTileManager.layerState[n][12] = n2;
        final int[] array = AudioTileManager.layerState[n];
        final int n4 = 13;
        int n5 = n3;
        if (isLayerFlagSet(n, 8)) {
            n5 = AudioTileManager.layerState[n][5] - AudioTileManager.tileDims[1] - n5;
        }
        array[n4] = n5;
        if (!isLayerFlagSet(n, 1)) {
            if (AudioTileManager.layerState[n][12] < 0) {
                AudioTileManager.layerState[n][12] = 0;
            }
            else if (AudioTileManager.layerState[n][12] + AudioTileManager.tileDims[0] > AudioTileManager.layerState[n][4]) {
                AudioTileManager.layerState[n][12] = AudioTileManager.layerState[n][4] - AudioTileManager.tileDims[0];
            }
        }
        if (!isLayerFlagSet(n, 2)) {
            if (AudioTileManager.layerState[n][13] < 0) {
                AudioTileManager.layerState[n][13] = 0;
            }
            else if (AudioTileManager.layerState[n][13] + AudioTileManager.tileDims[1] > AudioTileManager.layerState[n][5]) {
                AudioTileManager.layerState[n][13] = AudioTileManager.layerState[n][5] - AudioTileManager.tileDims[1];
            }
        }
    }

    final static int getScrollX(final int n) {
        return AudioTileManager.layerState[1][12];
    }

    final static int getScrollY(final int n) {
        if (isLayerFlagSet(1, 8)) {
            return AudioTileManager.layerState[1][5] - AudioTileManager.tileDims[1] - AudioTileManager.layerState[1][13];
        }
        return AudioTileManager.layerState[1][13];
    }

    final static int getLayerWidth(final int n) {
        return AudioTileManager.layerState[n][4];
    }

    final static int getLayerHeight(final int n) {
        return AudioTileManager.layerState[n][5];
    }
}
