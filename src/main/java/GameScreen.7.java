import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase implements Thresholds {
    private static int currentState;
    private static boolean paused;
    public static int frameCount;

    static int canvasWidth;
    static int canvasHeight;
    static int frameCount2;
    static int cameraX;
    static int cameraY;
    static int[] counters = new int[4];
    private static int bonusTimer;

    private static int pendingAction = -1;//存储被中断声音的ID
    private static int pendingSlot = -1;
    private static int menuStep;
    private static int lives;
    private static int[] levelScores = new int[10];
    private static int cursor;
    private static int colOffset;
    private static int choice;
    private static boolean blinking = false;
    private static long playTime = 0;//记录关卡时间

    private static boolean fontLoaded;
    public static Animation[] sprites;
    public static Animation[] fonts;
    private static Animation bannerSprite;
    private static String labelText;
    private static boolean dirty = false;
    public static int currentLevel2;
    public static int bonusX = 0;
    public static int bonusY = 0;

    static boolean canFire;
    static Actor[] itemList;

    private static Actor bossObject = null;
    private static int bossAnimFrame = 0;
    private static boolean bossActive = false;


    private static int dialogIndex = -1;//判断是哪个人物在讲话
    private static int dialogLine = -1;
    private static boolean aimed = false;
    private static int boxX = 0;
    private static int boxY = 0;
    private static int boxWidth = 48;
    private static int boxHeight = 7;
    private static int boxDx = 0;
    private static int boxDy = 0;
    private static int chargeCount = 0;
    private static int chargeMax = 0;
    private static String[] helpLines;

    private static long deadline = 0L;
    private static String hintText2;

    private static int[][] defaultSlots = {{-1, 0}, {-1, 0}, {-1, 0}};

    private static int hudShift = 72;
    private static int animFrame2 = 0;
    static boolean debugOn = false;

    private static boolean compact = false;
    private static int laneA;
    private static int[] argbBuffer;


    private static void setupDialog(int index, int line) {
        dialogIndex = index;//哪个人物在讲话
        dialogLine = line;//第几句台词
        aimed = true;
        bossActive = false;

        if (dialogIndex < 3 && itemList[dialogIndex] != null) {
            // Positions are fixed point with 8 fractional bits; shifting by 8 gives pixels, then
            // the layer-1 scroll turns world coordinates into screen coordinates.
            boxX = (itemList[dialogIndex].posX >> 8) - AudioTileManager.getScrollX(1);
            boxY = (itemList[dialogIndex].posY >> 8) - AudioTileManager.getScrollY(1) - 7;
            // Boxes anchored on the right half are shifted left by their 48-pixel width so they
            // stay on screen.
            if (boxX > 120)
                boxX -= 48;

        } else if (dialogIndex == 3) {
            if (bossObject == null) {
                // The speaker for index 3 is created once near the player and reused on later
                // calls; the reuse path starts its animation at frame 16 instead of 0.
                bossObject = new Actor(68, 40, Actor.player.posX >> 8, (Actor.player.posY >> 8) - 20, null);
                bossObject.velX = 512;
                bossObject.velY = -512;
                bossObject.facing = Actor.player.facing;
                ((AudioTileManager) bossObject).flags |= 0xc0000000;
                bossObject.setAction(1, 6);
                bossAnimFrame = 0;

            } else {
                bossAnimFrame = 16;
            }
            boxX = (bossObject.posX >> 8) - AudioTileManager.getScrollX(1);
            boxY = (bossObject.posY >> 8) - AudioTileManager.getScrollY(1) - 7;
            if (boxX > 120)
                boxX -= 48;
        }

        // Per-step offset so the box reaches the top-left corner in about seven steps; integer
        // division truncates toward zero, so a start of 100 moves 14 per step.
        boxDx = (0 - boxX) / 7;
        boxDy = (0 - boxY) / 7;
        boxWidth = 48;
        boxHeight = 7;

        int lineNo = dialogLine;
        String s1 = "\\4" + GameBase.getText(221) + " \\1" + GameBase.getText(lineNo);

        if (dialogIndex == 1 && (PlayerUnit.actionMask & 1) != 0)
            s1 = "\\4" + GameBase.getText(222) + " \\1" + GameBase.getText(lineNo);
        else if (dialogIndex == 2)
            s1 = "\\4" + GameBase.getText(224) + " \\1" + GameBase.getText(lineNo);
        else if (dialogIndex == 3)
            s1 = "\\4" + GameBase.getText(223) + " \\1" + GameBase.getText(lineNo);

        labelText = s1;
        // Wraps to 200 pixels before paging, because the page split below relies on the newlines
        // this inserts.
        labelText = fonts[0].wrapText(labelText, 200);

        // 统计行数
        int startIdx = 0;
        int searchFrom = 0;
        int lineCount = 0;
        // Counts wrapped lines by newlines; a newline that is the last character does not start a
        // new line, so "a\nb\n" counts 2 and an empty string counts 1.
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
        // Two lines per page, rounded up: 5 wrapped lines give 2 + 1 = 3 pages, 4 lines give
        // exactly 2.
        String[] ss = new String[pageCount = (lineCount >> 1) + lineCount % 2];
        for (int p = 0; p < pageCount; p++)
            ss[p] = "";

        int pos = 0;
        for (int p = 0; p < pageCount; p++) {
            int k = 0;
            do {
                k++;
                // Appends one line per pass until two are taken; the final segment sets k to 2 so
                // the current page closes, and any pages after it stay empty strings.
                if ((pos = labelText.indexOf('\n', pos)) >= 0 && pos != labelText.length() - 1) {
                    ss[p] = ss[p] + labelText.substring(startIdx, pos) + '\n';
                    startIdx = ++pos;
                } else {
                    pos = labelText.length();
                    ss[p] = ss[p] + labelText.substring(startIdx, pos);
                    k = 2;
                }
            } while (k < 2);
        }

        helpLines = ss;
        chargeCount = 0;
        // Paging restarts at the first page of the new text.
        chargeMax = helpLines.length;
    }


    private static void drawRoundedBox(Graphics graphics, int x, int y, int width, int height, int color) {
        int inset = 0; //离边距离
        int lineFrame = color;
        int savedColor = graphics.getColor();

        for (int row = 0; row < height; row++) {
            inset = 0;
            // Inset per row rounds the corners: 5, 3, 2, 1, 1 pixels in from each end for the
            // outer five rows at top and bottom. Heights under 10 let the top and bottom rules
            // overlap, and a later match wins.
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
                // Middle rows draw the left edge, the fill and the right edge as separate spans,
                // leaving a one-pixel gap at x + inset + 1 and at the right end.
                graphics.drawLine(x + inset, y + row, x + inset + 1, y + row);
                graphics.drawLine(x + inset + 2, y + row, (x + width) - inset - 2, y + row);
                graphics.setColor(lineFrame);
                graphics.drawLine((x + width) - inset - 1, y + row, (x + width) - inset, y + row);
            }
        }
        graphics.setColor(savedColor);
    }

    private static void updateHud() {
        if (debugOn)
            return;

        if (currentState == 13) {

            deadline += GameBase.frameDelta;
        }

        // The clock is capped at 599000 ms, which formatTime shows as 9 : 59 . 0, so the minutes
        // never grow past one digit.
        if (deadline > 599000)
            deadline = 599000;

        hintText2 = formatTime(deadline);

        int blinkFrame = 0;
        if (bannerSprite != null) {

            if (Actor.player.stats[13] == 0) {
                if (frameCount % 2 == 1)
                    blinkFrame = 1;
            } else {
                blinkFrame = 0;
            }
            if (Actor.boss != null)
                bannerSprite.drawFrame(GameBase.graphics, 11, blinkFrame, (canvasWidth >> 1) + bonusX, (canvasHeight >> 1) + bonusY, 0, 0, 0);
            else
                bannerSprite.drawFrame(GameBase.graphics, 3, blinkFrame, (canvasWidth >> 1) + bonusX, (canvasHeight >> 1) + bonusY, 0, 0, 0);

            int abs = Math.abs(Actor.player.velX >> 8);
            int abs2 = Math.abs(Actor.player.velY >> 8);
            // Squared speed in pixels per frame, capped at 676 (26 squared), scales the bar from 0
            // to 60 pixels: a speed of 13 gives 169 and a 15-pixel bar.
            int i7 = (abs) * (abs) + (abs2) * (abs2);
            if (i7 > 676)
                i7 = 676;
            int i8 = 60 * i7 / 676;

            GameBase.graphics.setClip(49 + bonusX, 291 + bonusY, i8, 4);
            bannerSprite.drawFrame(GameBase.graphics, 4, 0, (canvasWidth >> 1) + bonusX, (canvasHeight >> 1) + bonusY, 0, 0, 0);

            if (Actor.boss != null) {
                Actor.player.stats[15] = 0;
                int maxHp = isSolidSpecial(currentLevel2) ? 6 : 8;
                // Gauge width is proportional to the boss's remaining value out of 6 or 8 and
                // shrinks from the left, because the clip starts 54 - width in.
                int gaugeWidth = 54 * Actor.boss.stats[1] / maxHp;
                GameBase.graphics.setClip(132 + bonusX + (54 - gaugeWidth), 298 + bonusY, gaugeWidth, 5);
                bannerSprite.drawFrame(GameBase.graphics, 10, 0, (canvasWidth >> 1) + bonusX, (canvasHeight >> 1) + bonusY, 0, 0, 0);
            } else {
                // The fuel bar is 122 pixels at a value of 100 and blinks on odd frames only when
                // full.
                int fuelWidth = 122 * Actor.player.stats[15] / 100;
                GameBase.graphics.setClip(72 + bonusX, 298 + bonusY, fuelWidth, 6);
                if (Actor.player.stats[15] == 100) {
                    if (frameCount % 2 == 1)
                        blinkFrame = 1;
                } else {
                    blinkFrame = 0;
                }
                bannerSprite.drawFrame(GameBase.graphics, 5, blinkFrame, (canvasWidth >> 1) + bonusX, (canvasHeight >> 1) + bonusY, 0, 0, 0);
            }
            // The full 240x320 clip is restored so later drawing is not cut to the bar.
            GameBase.graphics.setClip(0, 0, 240, 320);
        }
        fonts[0].drawString(GameBase.graphics, hintText2, 2 + bonusX, 29 + bonusY, 0);

        fonts[0].drawString(GameBase.graphics, new StringBuffer().append("").append(Actor.player.stats[14]).toString(), 55 + bonusX, 5 + bonusY, 0);


        // The counter is capped at 999 so its three digits never overflow; it is written back into
        // the stats.
        if (Actor.player.stats[13] >= 999)
            Actor.player.stats[13] = 999;
        int[] delay;
        (delay = new int[3])[0] = Actor.player.stats[13] % 10;
        delay[1] = Actor.player.stats[13] / 10 % 10;
        delay[2] = Actor.player.stats[13] / 100;
        String s18 = new StringBuffer().append("").append(delay[2]).append(delay[1]).append(delay[0]).toString();
        fonts[1].setPalette(1);
        fonts[1].drawString(GameBase.graphics, s18, 31 + bonusX, 304 + bonusY, 0);

        int slotShift = 0;
        if (findRegion(Actor.player) >= 0) {
            // The panel slides 8 pixels per frame, between 0 (shown) and 72 (hidden).
            if ((hudShift -= 8) < 0)
                hudShift = 0;
        } else if ((hudShift += 8) > 72)
            hudShift = 72;
        if (hudShift < 72) {
            slotShift = 30;
            if (bannerSprite != null) {
                bannerSprite.drawFrame(GameBase.graphics, 6, 0, (canvasWidth >> 1) + bonusX - hudShift, (canvasHeight >> 1) + bonusY, 0, 0, 0);
                if (++animFrame2 > 4)
                    animFrame2 = 0;
                // Fill is 58 pixels at a value of 40000; below 8 pixels it is drawn only on odd
                // frames, so it blinks.
                int fillWidth = 58 * Actor.player.stats[20] / 40000;
                GameBase.graphics.setClip(0, 53 + bonusY, fillWidth + bonusX, 10);
                if (fillWidth > 7 || frameCount % 2 == 1)
                    bannerSprite.drawFrame(GameBase.graphics, 7, animFrame2 >> 1, (canvasWidth >> 1) + bonusX - hudShift, (canvasHeight >> 1) + bonusY, 0, 0, 0);
                GameBase.graphics.setClip(0, 0, 240, 320);
            }
        }

        if (sprites[6] == null)
            return;
        int row = 0;
        for (int i12 = defaultSlots.length - 1; i12 >= 0; i12--) {
            if (defaultSlots[i12][0] == -1)
                continue;
            defaultSlots[i12][1] -= GameBase.frameDelta;
            // An expired slot resets the level only in timed levels, and not while state 18 is
            // active, so reset is not triggered again.
            if (defaultSlots[i12][1] <= 0 && currentState != 18) {
                if (isTimedLevel(currentLevel2)) {
                    resetLevel();
                }
            }
            if (defaultSlots[i12][1] > 0) {
                sprites[6].setAlpha(0, 255);
                if (defaultSlots[i12][1] > 2500) {
                    if (frameCount % 2 == 1)
                        sprites[6].drawSprite(GameBase.graphics, defaultSlots[i12][0], 0, 10 + row * 28, slotShift + 55, 0);
                } else {
                    // 剩余时间不足时逐渐淡出
                    int alpha;
                    // Under 2500 ms the alpha fades in steps of 10 as the time drops: 1500 ms
                    // gives 150. The minimum is 10, so the icon never disappears before it
                    // expires.
                    if ((alpha = defaultSlots[i12][1] / 100) == 0)
                        alpha = 1;
                    sprites[6].setAlpha(0, alpha * 10);
                    sprites[6].drawSprite(GameBase.graphics, defaultSlots[i12][0], 0, 10 + row * 28, slotShift + 55, 0);
                }
            } else {
                defaultSlots[i12][0] = -1;
                defaultSlots[i12][1] = 0;
            }
            row++;
        }
        sprites[6].setAlpha(0, 255);
        // Compacts only; a time of 0 adds no new entry.
        updateHudSlots(-1, 0);
    }

    static void updateHudSlots(int slot, int time) {
        int[][] compacted = {{-1, 0}, {-1, 0}, {-1, 0}};

        int count = 0;
        for (int i4 = 0; i4 < defaultSlots.length; i4++) {
            if (defaultSlots[i4][0] != -1) {
                // Live entries move to the front while keeping their order; the same row arrays
                // are reused, not copied.
                compacted[count] = defaultSlots[i4];
                count++;
            }
        }
        defaultSlots = compacted;
        if (time == 0)
            return;
        // When all three slots are live, the oldest one at index 0 is dropped and the new entry
        // goes last.
        if (count == defaultSlots.length) {
            // 已满时丢弃最早的一项
            int w = 0;
            for (int i5 = 1; i5 < defaultSlots.length; i5++) {
                compacted[w] = defaultSlots[i5];
                w++;
            }
            compacted[w][0] = slot;
            compacted[w][1] = time;
            defaultSlots = compacted;
        } else {
            defaultSlots[count][0] = slot;
            defaultSlots[count][1] = time;
        }
    }

    private static String formatTime(long elapsed) {
        long minutes = elapsed / 1000 / 60;
        long seconds = (elapsed / 1000 - minutes * 60);
        // Hundredths of a second are shown even though the name says tenths: 65430 ms gives "1 :
        // 05 . 43". They are not zero-padded, so 5 shows as ". 5".
        long tenths = (elapsed - seconds * 1000 - minutes * 60 * 1000) / 10;
        String secText;
        if (seconds < 10)
            secText = new StringBuffer().append("0").append(seconds).toString();
        else
            secText = new StringBuffer().append("").append(seconds).toString();
        return new StringBuffer().append(minutes).append(" : ").append(secText).append(" . ").append(tenths).toString();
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
        // The elapsed clock is kept as the result, while restartLevel clears it to 0.
        playTime = deadline;
        if (blinking) {
            menuStep = 2;
            lives = 27;
            setMode(4);
        } else {
            stopChannel(0);
            startChannel(0);
            setMode(18);
        }
    }

    static void restartLevel() {
        compact = true;
        playTime = 0;
        if (blinking) {
            menuStep = 2;
            lives = 27;
            setMode(4);
        } else {
            stopChannel(0);
            startChannel(0);
            playSample(0, 1, false);
            setMode(19);
        }
    }

    public final void hideNotify() {
        if (currentState == 20)
            Screen.setPaused(true);
        GameScreen gameScreen = this;
        try {
            // Sound 0 is remembered only if it was still playing when the screen was hidden, so it
            // can be resumed later.
            if (pendingSlot >= 0 && AudioTileManager.isStarted(0)) {
                pendingAction = pendingSlot;
            }
            System.out.println(new StringBuffer().append("s_interruptedSoundID = ").append(pendingAction).toString());
        } catch (Exception exception) {
            pendingAction = -1;
        }
        stopChannel(0);
        startChannel(0);
        // Hiding during state 13 without canFire switches to state 11, which works as a pause.
        if (currentState == 13 && !canFire) {
            fontLoaded = true;
            levelScores[5] = 0;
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
        GameScreen gameScreen = this;
        gameScreen.onShow();
        laneA = frameCount;
        choice = 0;
        dirty = true;
        clearKeys(-1);
    }

    private static void paintObjects() {
        if (itemList == null)
            return;
        try {
            // The list is assumed to hold at least 40 entries; an exception stops painting for the
            // rest of this frame.
            for (int i1 = 0; i1 < 40; i1++) {
                if (itemList[i1] == null) {
                    continue;
                }
                itemList[i1].paintAt(itemList[i1].posX >> 8, itemList[i1].posY >> 8);
                itemList[i1].paintExtras();
            }
        } catch (Exception exception) {
            System.out.println("PaintTaskObjects()");
        }
    }

    private static void applyFade(int level) {
        int[] pixels = argbBuffer;
        // Level 0-256 becomes a percent and then an alpha value: 128 gives 50 and then 127.
        // Integer rounding loses a little on the way.
        int percent = level * 100 / 256;
        int[] pixels1 = pixels;
        int alpha = percent * 255 / 100;
        int length = pixels1.length;
        for (int i4 = 0; i4 < length; i4++) {
            // Existing alpha is cleared first so the new value replaces it instead of being ORed
            // into old bits.
            pixels1[i4] &= 0xffffff;
            // 品红色为透明色，不加 alpha
            if (pixels1[i4] != 16711935)
                pixels1[i4] |= alpha << 24;
        }
        GameBase.graphics.drawRGB(argbBuffer, 0, GameBase.getScreenWidth(), 0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight(), true);
    }
}
