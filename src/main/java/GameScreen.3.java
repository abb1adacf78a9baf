import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements GameConstants {
    private static Display display;
    private static boolean stateFlag;
    public static int frameCounter;
    static int viewWidth;
    static int viewHeight;
    static int cameraX;
    static int cameraY;
    public static int modeValue;
    static int[] stateParams = new int[4];
    private static int currentLevel = -1;
    private static int lastLevel = -1;
    private static boolean progressFlag;
    private static int lives;
    private static int progressCounter;
    private static PlayerUnit loadingUnit;
    private static int loadType;
    private static int loadProgress;
    private static int loadTotal;
    private static int menuStep;
    private static int targetScreen;
    private static boolean loadingStarted;
    private static boolean loadComplete;
    private static boolean loadingVisible;
    private static boolean showBackground;
    private static String loadingMessage;
    private static int transitionMode;
    private static int levelGroup = 0;
    private static int[] levelIds = {143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153};
    private static int[] thirdGroup = {164, 165};
    private static int[] fourthGroup = {164, 165, 167};
    private static int[][] levelGroups = {GameScreen.firstGroup, GameScreen.secondGroup, thirdGroup, fourthGroup};
    private static int[] pixelBuffer;
    private static boolean thirdOption;
    private static boolean vibrationEnabled;
    public static int unlockMask;
    private static boolean firstOption;
    private static boolean secondOption;
    private static int[] levelRecords = new int[11];
    private static int[] levelStats = new int[55];
    private int[] heroFrames = {191, 192, 193, 194, 195, 196, 197, 198};
    private int[] enemyFrames = {167, 168, 169, 170, 242, 243, 244, 245};
    private static int tipStep = 0;
    private static int levelStep = 0;
    private static boolean resultFlag = false;
    public static final int[][] levelRequirements = {{-1}, {17}, {-1}, {20}, {-1}, {23}, {-1}, {26}, {-1}, {29}, {32, 35}};
    private static boolean optionFlag;
    public static Animation[] sprites;
    public static Animation[] fonts;
    private static Animation loadingIcon;
    private static Animation loadingFrame;
    private static String tipText;
    private boolean screenFlag = false;
    private static boolean globalFlag = false;
    public static int currentArea;
    private static Actor[] actors = new Actor[200];
    private static int actorCount;
    public static int shakeX = 0;
    public static int shakeY = 0;
    private static int shakeTime = 0;
    private static int shakeDuration = 0;
    private static int shakeAmountX = 0;
    private static int shakeAmountY = 0;
    private static int loadTimer = 0;
    static boolean popupAnimating;
    private static int popupState;
    private static boolean popupPending = false;
    private static Actor popupActor = null;
    private static int popupTicks = 0;
    private static boolean popupClosing = false;
    private static int popupLevel = -1;
    private static boolean popupVisible = false;
    private static int popupX = 0;
    private static int popupY = 0;
    private static int popupWidth = 48;
    private static int popupHeight = 7;
    private static int popupDx = 0;
    private static int popupDy = 0;
    private static int popupPage = 0;
    private static String moreLabel = "5 >>";
    private static String[] popupTexts;
    private static int letterboxSize;
    private static int letterboxMode;
    private static int letterboxTarget;
    private static int fadeActive;
    private static int fadeLevel;

    // Replaces "%sN" (N = 0..9) in the format with args[N].
    private static String formatMessage(String format, String[] args) {
        String result = "";
        if (format.indexOf('%') < 0) {
            return format;
        }
        int start = 0;
        int pos = 0;
        do {
            // A '%' in the last position ends the scan, and the rest of the text is copied as it
            // is.
            if ((pos = format.indexOf('%', pos)) >= 0 && pos != format.length() - 1) {
                if (format.charAt(pos + 1) != 's') {
                    // The message built here is discarded, so a non-'s' marker is not rejected. It
                    // still goes on to the digit check.
                    new StringBuffer().append("Invalid string format pattern '").append(format).append("'");
                }
                int argIndex;
                // This reads pos + 2 without a length check. A format ending in "%s" throws
                // StringIndexOutOfBoundsException. Only a single digit is taken, so "%s12" becomes
                // args[1] followed by "2".
                if ((argIndex = format.charAt(pos + 2) - 48) >= 0 && argIndex <= 9) {
                    result = new StringBuffer().append(result).append(format.substring(start, pos)).toString();
                    // args must hold an entry for every index used in the format, or the lookup
                    // throws.
                    result = new StringBuffer().append(result).append(args[argIndex]).toString();
                    pos = start = pos + 3;
                } else {
                    pos++;
                }
            } else {
                result = new StringBuffer().append(result).append(format.substring(start)).toString();
                pos = -1;
            }
        } while (pos >= 0);
        return result;
    }

    static String getString(int id) {
        return GameCanvas.getText(id);
    }

    private static void fillPixelBuffer(int color) {
        if (pixelBuffer == null) {
            pixelBuffer = new int[256];
        }

        // Only the first entry is compared, so the buffer is refilled only when the colour
        // changes. This relies on every fill writing the whole array.
        if (pixelBuffer[0] != color) {
            for(int i = 0; i < pixelBuffer.length; ++i) {
                pixelBuffer[i] = color;
            }
        }
    }

    private static void fillTiles(int x, int y, int width, int height) {
        int oldClipX = GameCanvas.getClipX();
        int oldClipY = GameCanvas.getClipY();
        int oldClipWidth = GameCanvas.getClipWidth();
        int oldClipHeight = GameCanvas.getClipHeight();
        int clipX = x > oldClipX ? x : oldClipX;
        int clipY = y > oldClipY ? y : oldClipY;
        // This computes the right and bottom edges of the intersection with the current clip, and
        // the next two lines turn them into width and height. With no overlap, the width or height
        // goes zero or negative.
        int clipWidth = x + width < oldClipX + oldClipWidth ? x + width : oldClipX + oldClipWidth;
        int clipHeight = y + height < oldClipY + oldClipHeight ? y + height : oldClipY + oldClipHeight;
        clipWidth -= clipX;
        clipHeight -= clipY;
        GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
        int tileSize = 16;

        // Tiles are stepped in 16-pixel blocks from x and y. The clip trims the last partial tile,
        // so nothing draws outside the given rectangle.
        for(int tx = x; tx < x + width; tx += tileSize) {
            for(int ty = y; ty < y + height; ty += tileSize) {
                GameCanvas.graphics.drawRGB(pixelBuffer, 0, tileSize, tx, ty, tileSize, tileSize, true);
            }
        }

        GameCanvas.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private static String addThousandsSeparators(String input) {
        StringBuffer sb = new StringBuffer(input);
        int separatorCount = 0;
        // Strings shorter than five characters are returned unchanged, so "1234" stays without a
        // separator. For "1234567", separatorCount is 2, and spaces go in at offsets 4 and then 1,
        // giving "1 234 567".
        if (input.length() >= 5) {
            for(int i = 3; input.length() > i; i += 3) {
                ++separatorCount;
            }

            for(int i = 1; i <= separatorCount; ++i) {
                // Insertion runs from the right, so the earlier offsets, counted from the original
                // length, are not shifted by spaces already inserted.
                sb.insert(input.length() - i * 3, ' ');
            }

            return new String(sb);
        } else {
            return input;
        }
    }

    /**
     * Stores the value little-endian, low byte first, and returns the offset just past the four
     * bytes written.
     */
    private static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte)value;
        data[offset++] = (byte)(value >>> 8);
        data[offset++] = (byte)(value >>> 16);
        data[offset++] = (byte)(value >>> 24);
        return offset;
    }

    /**
     * Reverses writeInt: little-endian, and each byte is masked with 255 so sign extension cannot
     * smear high bits. The last byte needs no mask before shifting by 24, but it has one anyway.
     */
    private static int readInt(byte[] data, int offset) {
        return (data[offset++] & 255) | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | (data[offset] & 255) << 24;
    }

    private static void saveSettings() {
        try {
            // The record is 275 bytes: eight flag and value bytes, 11 level records and 55 stats
            // at four bytes each (264), and one trailing byte, so 8 + 264 + 1 = 273. The last two
            // bytes stay zero.
            byte[] data = new byte[275];
            RecordStore rs = RecordStore.openRecordStore("sn", true);
            int pos = 0;
            data[pos++] = (byte)(firstOption ? 1 : 0);
            data[pos++] = (byte)(secondOption ? 1 : 0);
            data[pos++] = (byte)(thirdOption ? 1 : 0);
            data[pos++] = (byte)(vibrationEnabled ? 1 : 0);
            data[pos++] = (byte)(progressFlag ? 1 : 0);
            // currentLevel, lives and unlockMask are cut to one byte each. Only the low eight bits
            // of unlockMask survive a save.
            data[pos++] = (byte)currentLevel;
            data[pos++] = (byte)lives;
            data[pos++] = (byte)unlockMask;

            int i;
            for(i = 0; i < 11; ++i) {
                pos = writeInt(data, pos, levelRecords[i]);
            }

            for(i = 0; i < 55; ++i) {
                pos = writeInt(data, pos, levelStats[i]);
            }

            data[pos] = (byte)lastLevel;
            // This overwrites record 1, so loadSettings must have created it first. On a fresh
            // store the exception is caught and printed, and nothing is saved.
            rs.setRecord(1, data, 0, 275);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void loadSettings() {
        try {
            byte[] data = new byte[275];
            RecordStore rs;
            // On an empty store a zeroed record is added and the in-memory defaults are kept. A
            // later load of that record would read every flag as false and currentLevel as 0.
            if ((rs = RecordStore.openRecordStore("sn", true)) == null || rs.getNumRecords() <= 0) {
                rs.addRecord(data, 0, 275);
            } else {
                rs.getRecord(1, data, 0);
                int pos = 0;
                firstOption = (data[pos++] & 255) != 0;
                secondOption = (data[pos++] & 255) != 0;
                thirdOption = (data[pos++] & 255) != 0;
                vibrationEnabled = (data[pos++] & 255) != 0;
                progressFlag = (data[pos++] & 255) != 0;
                // This is read as a signed byte, so a saved -1 comes back as -1. The trailing
                // lastLevel byte is masked instead, so a saved -1 comes back as 255.
                currentLevel = data[pos++];
                lives = data[pos++] & 255;
                unlockMask = data[pos++] & 255;

                int i;
                for(i = 0; i < 11; ++i) {
                    levelRecords[i] = readInt(data, pos);
                    pos += 4;
                }

                for(i = 0; i < 55; ++i) {
                    levelStats[i] = readInt(data, pos);
                    pos += 4;
                }

                lastLevel = data[pos] & 255;
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void resetState() {
        currentLevel = -1;
        lives = 0;
        lastLevel = -1;
        progressCounter = 0;
        levelGroup = 0;
        progressFlag = false;

        for(int i = 0; i < levelRecords.length; ++i) {
            levelRecords[i] = 0;
        }

        for(int i = 0; i < levelStats.length; ++i) {
            levelStats[i] = 0;
        }

        unlockMask = 0;
    }

    private static boolean hasLives() {
        if (lives > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void drawLabel(int left, int top, String label, int x, int y, int color) {
        fonts[0].setPalette(0);
        fonts[0].drawString(GameCanvas.graphics, label, x, y, 3);
    }

    private static void render() {
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        AudioTileManager.drawLayers(GameCanvas.graphics, 0);
        // layer 1 goes in once, just before the first actor that stands in front of it
        boolean frontLayerDrawn = false;

        for(int i = 0; i < actorCount; ++i) {
            Actor actor = actors[i];
            // Actors are drawn in array order. Layer 1 must come before the first actor whose
            // layer is above -10, so this assumes actors are ordered by layer.
            if (!frontLayerDrawn && actor.layer > -10) {
                AudioTileManager.drawLayers(GameCanvas.graphics, 1);
                frontLayerDrawn = true;
            }

            actor.draw();
        }

        // If no actor is in front, the front layer still has to be drawn once after all actors.
        if (!frontLayerDrawn) {
            AudioTileManager.drawLayers(GameCanvas.graphics, 1);
        }

        // debug overlay: tile grid with tile values
        if (isCheatActive(1)) {
            int camX = cameraX;
            int camY = cameraY;
            int firstCol = camX / 20;
            int firstRow = camY / 20;
            int lastCol = (camX + viewWidth) / 20;
            int lastRow = (camY + viewHeight) / 20;
            int screenX = firstCol * 20 - camX;

            for(int gx = firstCol; gx <= lastCol; ++gx) {
                int screenY = firstRow * 20 - camY;

                for(int gy = firstRow; gy <= lastRow; ++gy) {
                    // screenX + cameraX is back in world space, so this gets the tile at the grid
                    // cell being outlined.
                    int tile = getTile((screenX + cameraX) / 20, (screenY + cameraY) / 20);
                    GameCanvas.graphics.setColor(1613039);
                    GameCanvas.graphics.drawRect(screenX, screenY, 20, 20);
                    GameCanvas.graphics.drawString((new StringBuffer()).append("").append(tile).toString(), screenX + 10, screenY + 10, 0);
                    screenY += 20;
                }

                screenX += 20;
            }
        }

        if (isCheatActive(1)) {
            Actor.drawDebugInfo(GameCanvas.graphics);
        }

        if (!popupVisible) {
            updateHud();
        }

        // screen shake: flip the offsets each frame until the duration runs out
        if (shakeTime < shakeDuration) {
            // The sign alternates every frame between +amount and -amount. shakeTime is not reset
            // here, so a new shake must clear it as well as setting shakeDuration.
            shakeX = shakeX == shakeAmountX ? -shakeAmountX : shakeAmountX;
            shakeY = shakeY == shakeAmountY ? -shakeAmountY : shakeAmountY;
            shakeTime += GameCanvas.frameDelta;
        } else {
            shakeDuration = 0;
            shakeX = 0;
            shakeY = 0;
        }

        if (fadeActive != 0) {
            int level = fadeLevel;
            GameCanvas.graphics.setClip(0, 0, viewWidth, viewHeight);
            if (level != 0) {
                if (level == 100) {
                    GameCanvas.graphics.setColor(21);
                    GameCanvas.fillBox(0, 0, viewWidth, viewHeight);
                } else {
                    GameCanvas.graphics.setClip(0, 0, viewWidth, viewHeight);
                    // fadeLevel runs from 0 to 100 and maps to alpha from 0 to 255. For example,
                    // 50 gives 127 in the top byte. Level 100 uses an opaque fill instead of the
                    // per-pixel blend.
                    fillPixelBuffer(level * 255 / 100 << 24 | 21 & 16777215);
                    fillTiles(0, 0, viewWidth, viewHeight);
                }
            }
        }

        switch(letterboxMode) {
            case 1:
            case 4:
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.setClip(0, 0, viewWidth, viewHeight);
                GameCanvas.graphics.fillRect(0, 0, viewWidth, letterboxTarget);
                GameCanvas.graphics.fillRect(0, 0 + viewHeight - letterboxTarget, viewWidth, letterboxTarget);
                break;
            case 2:
            case 5:
                // Mode 2 or 5 shrinks the bars by one pixel per frame, then switches to mode 0 (no
                // bars).
                if (letterboxSize > 0) {
                    --letterboxSize;
                } else {
                    letterboxMode = 0;
                }

                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.setClip(0, 0, viewWidth, viewHeight);
                GameCanvas.graphics.fillRect(0, 0, viewWidth, letterboxSize);
                GameCanvas.graphics.fillRect(0, 0 + viewHeight - letterboxSize, viewWidth, letterboxSize);
                break;
            case 3:
            case 6:
                // Mode 3 or 6 grows the bars by one pixel per frame up to letterboxTarget, then
                // holds in mode 1.
                if (letterboxSize < letterboxTarget) {
                    ++letterboxSize;
                } else {
                    letterboxMode = 1;
                }

                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.setClip(0, 0, viewWidth, viewHeight);
                GameCanvas.graphics.fillRect(0, 0, viewWidth, letterboxSize);
                GameCanvas.graphics.fillRect(0, 0 + viewHeight - letterboxSize, viewWidth, letterboxSize);
                break;
            default:
                break;
        }

        if (popupVisible) {
            // The box grows from its start point by 27 by 4 pixels per frame while still offset.
            // Once popupX or popupY reaches 0 or below, it snaps to full size, 240 by 36, at the
            // origin. Text is drawn only after that snap.
            if (popupAnimating && popupVisible && (popupTicks >= 16 || popupLevel < 3) && !popupClosing) {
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
                popupActor.x += popupActor.vx;
                popupActor.y += popupActor.vy;
                ++popupTicks;
                if (popupClosing) {
                    popupActor.setClosing(true);
                }

                popupActor.paintFrame(0, 6);
            }

            // After 16 ticks with closing set, the popup's actor is removed and all popup state is
            // cleared, so the next popup starts fresh.
            if (popupTicks >= 16 && popupClosing) {
                if (popupActor != null) {
                    removeActor(popupActor);
                    popupActor = null;
                }

                popupPending = false;
                popupVisible = false;
                popupState = 0;
            } else if ((popupTicks >= 16 || popupLevel < 3) && !popupClosing) {
                int boxX = popupX;
                int boxY = popupY;
                int boxWidth = popupWidth;
                int boxHeight = popupHeight;
                GameCanvas.setClip(boxX, boxY, boxWidth, boxHeight);
                drawRoundedBox(GameCanvas.graphics, boxX, boxY, boxWidth, boxHeight, 255);
                drawRoundedBox(GameCanvas.graphics, boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3, 0);
                drawRoundedBox(GameCanvas.graphics, boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5, 16777215);
                if (popupX == 0 && popupY == 0) {
                    fonts[0].setPalette(1);
                    fonts[0].drawString(GameCanvas.graphics, popupTexts[popupPage], boxX + 8, boxY + 3, 20);
                }

                // This blinks the "more" label, shown 2 frames out of every 4.
                if (frameCounter % 4 > 1) {
                    fonts[0].drawString(GameCanvas.graphics, moreLabel, boxX + boxWidth - 3, boxY + boxHeight - 3, 40);
                }

                GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            }
        }

        Actor.endFrame();
    }

    private static void startLevel() {
        int id = 0;

        // Key masks are checked in a fixed order, so when several are held, the first match picks
        // the screen. If none match, id stays 0.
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
            boolean started;
            if (started = Screen.open(id)) {
                setMode(6);
                playSample(0, 0, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void showHelp() {
        try {
            Screen.paint(GameCanvas.graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void updatePhase(int state) {
        if (state == 0) {
            setIcons(-1, -1, false);
            int step = menuStep;
            loadComplete = false;
            loadingStarted = true;
            loadProgress = 0;
            loadType = step;
            loadTimer = 0;
            loadingMessage = "";
            switch(loadType) {
            case 0:
                loadTotal = 10;
                break;
            case 1:
                loadTotal = 100;
                loadProgress = 0;

                // This calls releaseResources 11 times, for progress 0 through 10, before the bar
                // is reset to 0.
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
            stopChannel(0);
            startChannel(0);
            if (loadType == 1) {
                loadTitleImage();
            }
        }

        if (state == 3) {
            menuStep = 5;
            loadingUnit = null;
        }

        if (state == 1) {
            loadStep();
            // On the tips screen (menuStep 1), the load waits for keys 16416 before continuing.
            // Other steps continue as soon as loading completes.
            if (loadComplete && (hasKey(16416, false) || menuStep != 1)) {
                applyPendingAction();
                clearKeys(-1);
            }
        }

        if (state == 2 && loadingVisible) {
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            if (showBackground) {
                drawBackground();
            }

            if (loadingVisible) {
                int barWidth;
                // The bar is 174 pixels wide at full progress and is clamped when loadProgress
                // overruns loadTotal. For example, 5 of 10 gives 87.
                if ((barWidth = 174 * loadProgress / loadTotal) > 174) {
                    barWidth = 174;
                }

                if (loadingFrame == null) {
                    GameCanvas.setColor(16777215);
                    GameCanvas.drawBox(33, 286, 174, 16);
                    GameCanvas.setColor(9437184);
                    // With barWidth below 2, the fill width is zero or negative.
                    GameCanvas.fillBox(34, 287, barWidth - 2, 14);
                    return;
                }

                if (menuStep == 1) {
                    fillPixelBuffer(-2130706433);
                    fillTiles(0, 53, GameCanvas.screenWidth(), 202);
                    GameCanvas.setClip(0, 53, GameCanvas.screenWidth(), 202);
                    // Tip step 0 picks a tip and its animation. Step 1 waits until that animation
                    // reaches its last frame, then goes back to step 0 to pick another tip.
                    switch(tipStep) {
                    case 0:
                        // pick one of four tips and a matching animation
                        int variant;
                        int frameOffset;
                        int textOffset;
                        if (!isVisibleTile(currentArea)) {
                            variant = GameCanvas.abs(GameCanvas.nextRandom()) % 4;
                            frameOffset = 0;
                            textOffset = 0;
                            if (loadingUnit == null) {
                                loadingUnit = new PlayerUnit();
                                loadingUnit.animation = sprites[0];
                            }
                        } else {
                            variant = GameCanvas.abs(GameCanvas.nextRandom()) % 4;
                            frameOffset = 4;
                            textOffset = 4;
                            if (loadingUnit == null) {
                                loadingUnit = new PlayerUnit();
                                loadingUnit.animation = sprites[19];
                            }
                        }

                        // Hero and enemy frames are paired by index. The first four entries serve
                        // the one area type and the last four the other, chosen by isVisibleTile,
                        // so both arrays must keep 8 entries.
                        loadingUnit.setAction(this.enemyFrames[frameOffset + variant], 0);
                        tipText = GameCanvas.getText(this.heroFrames[textOffset + variant]);
                        tipText = fonts[0].wrapText(tipText, 220);
                        fonts[0].layoutText(tipText);
                        tipStep = 1;
                        break;
                    case 1:
                        if (loadingUnit.getFrame() == loadingUnit.getFrameCount() - 1) {
                            tipStep = 0;
                        }
                        break;
                    default:
                        break;
                    }

                    loadingUnit.setPosition(120, 143);
                    loadingUnit.update();
                    loadingUnit.tick(GameCanvas.frameDelta);
                    if (loadingUnit.getAction() == 170) {
                        sprites[2].setFrameOffset(0, 179);
                        sprites[2].drawFrame(GameCanvas.graphics, 4, frameCounter % 4, 120, 143, 0, 0, 0);
                        sprites[3].drawFrame(GameCanvas.graphics, 4, frameCounter % 4, 120, 143, 0, 0, 0);
                    }

                    GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                    fonts[0].setPalette(4);
                    fonts[0].drawMultiline(GameCanvas.graphics, tipText, GameCanvas.screenWidth() >> 1, 145, 17);
                    loadingFrame.drawFrame(GameCanvas.graphics, 2, 0, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0, 0, 0);
                    loadingFrame.drawFrame(GameCanvas.graphics, 3, 0, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0, 0, 0);
                    loadingIcon.drawFrame(GameCanvas.graphics, 12, 0, 5, 43, 0, 0, 0);
                    fonts[0].setPalette(4);
                    fonts[0].drawString(GameCanvas.graphics, GameCanvas.getText(199), (GameCanvas.screenWidth() >> 1) + 5, 48, 3);
                }

                if (loadType != 0 && !loadComplete) {
                    fonts[1].setPalette(1);
                    fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(61), GameCanvas.screenWidth() >> 1, 262, 3);
                }

                if (loadComplete && menuStep == 1) {
                    fonts[0].setPalette(5);
                    if (frameCounter % 10 >= 5) {
                        fonts[0].drawString(GameCanvas.graphics, GameCanvas.getText(63), GameCanvas.screenWidth() >> 1, 286, 3);
                        return;
                    }
                } else {
                    loadingFrame.drawFrame(GameCanvas.graphics, 13, 0, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0, 0, 0);
                    GameCanvas.setClip(33, 286, barWidth, 16);
                    loadingFrame.drawFrame(GameCanvas.graphics, 14, 0, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0, 0, 0);
                    GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
                }
            }
        }

    }

    private static void vibrate(int duration) {
        if (vibrationEnabled) {
            // The duration argument is ignored. The vibration always lasts 300 ms.
            if (display.vibrate(300)) {
                System.out.println("vibrate ok");
            } else {
                System.out.println("vibrate no");
            }
        }

    }

    private void advanceLevel() {
        // An entry of -1 never blocks. Otherwise the requirement maps to an unlockMask bit: 17 is
        // bit 0, 20 is bit 1, up to 32 as bit 5. Only the first entry of each row is checked. Once
        // step 2 has been shown, the next call goes past this check.
        if (levelStep != 2 && levelRequirements[currentLevel][0] > 0 && (unlockMask >> (levelRequirements[currentLevel][0] - 17) / 3 & 1) == 0) {
            levelStep = 2;
        } else if (currentLevel >= levelIds.length - 1) {
            levelStep = 0;
        } else {
            ++currentLevel;
            int groupEnd = 0;

            // groupEnd is the total count of levels up to and including the current group.
            // Crossing it moves to the next group, by one group at most per call.
            for(int group = 0; group <= levelGroup; ++group) {
                groupEnd += levelGroups[group].length;
            }

            if (currentLevel >= groupEnd) {
                ++levelGroup;
            }

            int indexInGroup = currentLevel;

            for(int group = 0; group < levelGroup; ++group) {
                indexInGroup -= levelGroups[group].length;
            }

            // entries with the sign bit set are skipped
            if ((levelGroups[levelGroup][indexInGroup] & -2147483648) == Integer.MIN_VALUE) {
                ++currentLevel;
            }

            // After the skip, currentLevel can pass the last index, which ends the sequence
            // through step 0.
            if (currentLevel > levelIds.length - 1) {
                levelStep = 0;
            } else {
                levelStep = 1;
            }
        }

        applyState();
    }

    /**
     * Step 0 returns to the menu through mode 4. Steps 1 and 2 only set the transition and target,
     * and leave the switch to whoever reads them.
     */
    private static void applyState() {
        switch(levelStep) {
        case 0:
            menuStep = 2;
            targetScreen = 28;
            setMode(4);
            return;
        case 1:
            transitionMode = 4;
            targetScreen = 22;
            break;
        case 2:
            transitionMode = 4;
            targetScreen = 23;
            return;
        default:
            break;
        }

    }
}
