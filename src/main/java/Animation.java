/*
 * Holds a sprite's frame rectangles and animation step lists, read from a little-endian byte
 * record, and draws each frame as a shaded box placed by its offset and mirrored by flag bits.
 * drawFrame turns an animation and step into a frame id and hands it to drawAt. It also measures,
 * wraps and draws multi-line text with in-line palette escapes. The text methods share static font
 * and size state: init sets the font, measureText stores the block size that measureWidth and
 * measureHeight return, and drawLines re-measures first, so each draw overwrites those sizes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class Animation
{
    // text palette, picked by setTextColor and by "\<digit>" in the text
    private static final int[]  PALETTE = {
        0xFFFFFF,   // 0 white
        0xFF8000,   // 1 orange
        0x00C000,   // 2 green
        0x4080FF,   // 3 blue
        0x808080,   // 4 grey
        0xFF0000,   // 5 red
        0x00C0C0,   // 6 cyan
        0xC08040,   // 7 brown
        0xC0C0C0,   // 8 light grey
        0x000000    // 9 black
    };
    private static final int    OUTLINE_COLOR   = 0x000000;
    private static final int    BOX_COLOR       = 0x808080;
    /**
     * Shared by every instance and set only in init, so init has to run before any measuring,
     * wrapping or drawing of text.
     */
    private static Font         textFont;
    private static int          textWidth;
    private static int          textHeight;
    private int                 transformMode;
    private int[]               frameWidth;
    private int[]               frameHeight;
    private int[]               frameOffsetX;
    private int[]               frameOffsetY;
    /**
     * Indexed [animation][step] and holding frame ids into the frameWidth..frameOffsetY arrays;
     * animDurations has the same shape, one byte value per step.
     */
    private int[][]             animFrames;
    private int[][]             animDurations;
    private int                 blend;
    private int                 alpha;
    private int                 mode;
    private int                 priority;
    private int                 textColor;

    Animation() {
        this.frameWidth    = new int[0];
        this.frameHeight   = new int[0];
        this.frameOffsetX  = new int[0];
        this.frameOffsetY  = new int[0];
        this.animFrames    = new int[0][];
        this.animDurations = new int[0][];
    }

    /**
     * Record layout: one byte transformMode, u16 frame count, 8 bytes per frame (width, height,
     * signed x offset, signed y offset), u16 animation count, then per animation a u16 step count
     * and 3 bytes per step (u16 frame id, one byte duration).
     */
    Animation(final byte[] data) {
        int pos = 0;
        this.transformMode = data[pos++] & 0xFF;
        final int frameCount = readU16(data, pos);
        pos += 2;
        this.frameWidth   = new int[frameCount];
        this.frameHeight  = new int[frameCount];
        this.frameOffsetX = new int[frameCount];
        this.frameOffsetY = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            this.frameWidth[i]   = readU16(data, pos);
            this.frameHeight[i]  = readU16(data, pos + 2);
            // The short cast makes offsets signed: bytes 0xFB,0xFF read as 0xFFFB and become -5.
            this.frameOffsetX[i] = (short) readU16(data, pos + 4);
            this.frameOffsetY[i] = (short) readU16(data, pos + 6);
            pos += 8;
        }
        final int animCount = readU16(data, pos);
        pos += 2;
        this.animFrames    = new int[animCount][];
        this.animDurations = new int[animCount][];
        for (int i = 0; i < animCount; i++) {
            final int steps = readU16(data, pos);
            pos += 2;
            this.animFrames[i]    = new int[steps];
            this.animDurations[i] = new int[steps];
            for (int j = 0; j < steps; j++) {
                this.animFrames[i][j]    = readU16(data, pos);
                // Durations are one unsigned byte, so they run 0..255.
                this.animDurations[i][j] = data[pos + 2] & 0xFF;
                pos += 3;
            }
        }
    }

    /**
     * Little-endian: bytes 0x34,0x12 give 0x1234.
     */
    private static int readU16(final byte[] data, final int pos) {
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
    }

    /**
     * The count argument is not read; the measured text size is reset to zero until measureText
     * runs.
     */
    static void init(final int count) {
        Animation.textFont   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Animation.textWidth  = 0;
        Animation.textHeight = 0;
    }

    final int getTransformMode() {
        return this.transformMode;
    }

    /**
     * Like the other getters, an index at or past the end gives 0 instead of throwing.
     */
    final int getFrameCount(final int anim) {
        if (anim >= this.animFrames.length) {
            return 0;
        }
        return this.animFrames[anim].length;
    }

    final int getFrameDuration(final int anim, final int step) {
        if (anim >= this.animDurations.length || step >= this.animDurations[anim].length) {
            return 0;
        }
        return this.animDurations[anim][step];
    }

    final int getFrameWidth(final int frame) {
        if (frame >= this.frameWidth.length) {
            return 0;
        }
        return this.frameWidth[frame];
    }

    final int getFrameHeight(final int frame) {
        if (frame >= this.frameHeight.length) {
            return 0;
        }
        return this.frameHeight[frame];
    }

    final void setBlend(final int blend, final int alpha) {
        this.blend = blend;
        this.alpha = alpha;
    }

    final int getBlend() {
        return this.blend;
    }

    final void setMode(final int mode) {
        this.mode = mode;
    }

    final void setPriority(final int priority) {
        this.priority = priority;
    }

    final void drawFrame(final Graphics g, final int anim, final int step, final int x, final int y, final int flags) {
        this.drawFrame(g, anim, step, x, y, flags, 0, 0);
    }

    final void drawFrame(final Graphics g, final int anim, final int step, final int x, final int y, final int flags, final int dx, final int dy) {
        // An animation or step past the end draws nothing.
        if (anim >= this.animFrames.length || step >= this.animFrames[anim].length) {
            return;
        }
        this.drawAt(g, this.animFrames[anim][step], x + dx, y + dy, flags);
    }

    // bit 0 mirrors x, bit 1 mirrors y; a mirror flips the frame's offset around (x, y)
    final void drawAt(final Graphics g, final int frame, final int x, final int y, final int flags) {
        if (frame >= this.frameWidth.length) {
            return;
        }
        final int w = this.frameWidth[frame];
        final int h = this.frameHeight[frame];
        // A frame with zero or negative size draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        int left = x + this.frameOffsetX[frame];
        int top  = y + this.frameOffsetY[frame];
        // Mirroring reflects the box around x: with x = 100, offset -5 and width 20 the box spans
        // 95..115, mirrored it spans 85..105.
        if ((flags & 0x1) != 0x0) {
            left = x - this.frameOffsetX[frame] - w;
        }
        if ((flags & 0x2) != 0x0) {
            top = y - this.frameOffsetY[frame] - h;
        }
        // The caller's colour is saved here and put back after the box is drawn.
        final int color = g.getColor();
        // a plain box: a dark fill, a shade for each of four frame numbers, with a grey edge
        g.setColor(0x202020 * (1 + frame % 4));
        g.fillRect(left, top, w, h);
        g.setColor(Animation.BOX_COLOR);
        g.drawRect(left, top, w - 1, h - 1);
        g.setColor(color);
    }

    // (x, y) is the tile's top-left corner; the flags turn the tile inside its cell
    final void drawTile(final Graphics g, final int tile, final int x, final int y, final int flags) {
        this.drawAt(g, tile, x, y, 0);
    }

    // (x, y) is the corner the flags mirror onto (AudioTileManager adds the tile size per mirrored axis)
    final void drawTransformedTile(final Graphics g, final int tile, final int x, final int y, final int flags) {
        this.drawAt(g, tile, x, y, flags);
    }

    static int measureWidth() {
        return Animation.textWidth;
    }

    static int measureHeight() {
        return Animation.textHeight;
    }

    final void setTextColor(final int color) {
        this.textColor = color;
    }

    private static boolean isEscape(final String text, final int i, final int end) {
        // A backslash at the last position, or one not followed by a digit, is drawn as text.
        if (text.charAt(i) != '\\' || i + 1 >= end) {
            return false;
        }
        final char c = text.charAt(i + 1);
        return c >= '0' && c <= '9';
    }

    // width of text[from, to), palette escapes take no room
    private static int lineWidth(final String text, final int from, final int to) {
        int w = 0;
        int start = from;
        // Text is measured in runs between escapes; "ab\1cd" sums the widths of "ab" and "cd".
        for (int i = from; i < to; i++) {
            if (isEscape(text, i, to)) {
                w += Animation.textFont.substringWidth(text, start, i - start);
                // Steps over the digit so the next run starts after it.
                i++;
                start = i + 1;
            }
        }
        return w + Animation.textFont.substringWidth(text, start, to - start);
    }

    private static int lineEnd(final String text, final int from) {
        final int end = text.indexOf('\n', from);
        if (end < 0) {
            return text.length();
        }
        return end;
    }

    final void measureText(final String text) {
        int w = 0;
        int lines = 0;
        int from = 0;
        // A do-while, so empty text still counts as one line of height; a trailing '\n' adds no
        // extra line because the loop stops once from reaches the length.
        do {
            final int end = lineEnd(text, from);
            final int lw = lineWidth(text, from, end);
            if (lw > w) {
                w = lw;
            }
            lines++;
            from = end + 1;
        } while (from < text.length());
        Animation.textWidth  = w;
        // Height is line count times font height; width is the widest line.
        Animation.textHeight = lines * Animation.textFont.getHeight();
    }

    final String wrapText(final String text, final int width) {
        final StringBuffer out = new StringBuffer();
        int lineStart = 0;
        // lastSpace and lineStart are indexes into out, not into text, since inserted newlines
        // shift positions.
        int lastSpace = -1;
        final int length = text.length();
        for (int i = 0; i < length; i++) {
            final char c = text.charAt(i);
            // An escape pair is copied whole and never checked for width, so a break never falls
            // between the backslash and its digit.
            if (isEscape(text, i, length)) {
                out.append(c);
                out.append(text.charAt(++i));
                continue;
            }
            out.append(c);
            if (c == '\n') {
                lineStart = out.length();
                lastSpace = -1;
                continue;
            }
            if (c == ' ') {
                // Only the most recent space is kept; a break there keeps the words before it on
                // the line.
                lastSpace = out.length() - 1;
            }
            // A while, not an if: after one break the new line may still be too wide and need
            // another.
            while (lineWidth(out.toString(), lineStart, out.length()) > width) {
                if (lastSpace >= lineStart) {
                    // The space itself becomes the newline, so wrapping adds no characters in this
                    // case.
                    out.setCharAt(lastSpace, '\n');
                    lineStart = lastSpace + 1;
                    lastSpace = -1;
                }
                else if (out.length() - 1 > lineStart) {
                    out.insert(out.length() - 1, '\n');
                    lineStart = out.length() - 1;
                }
                else {
                    // A line holding one character that is already too wide is left as it is,
                    // which also ends the loop.
                    break;
                }
            }
        }
        return out.toString();
    }

    final void drawText(final Graphics g, final String text, final int x, final int y, final int anchor) {
        this.drawLines(g, text, x, y, anchor, false);
    }

    final void drawTextOutline(final Graphics g, final String text, final int x, final int y, final int anchor) {
        this.drawLines(g, text, x, y, anchor, true);
    }

    final void drawWrapped(final Graphics g, final String text, final int x, final int y, final int anchor) {
        this.drawLines(g, text, x, y, anchor, false);
    }

    // The '\n'-separated lines are placed as one block on the Graphics anchor bits (HCENTER 1,
    // VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32); each line is aligned on its own within it.
    private void drawLines(final Graphics g, final String text, final int x, final int y, final int anchor, final boolean outline) {
        // Measuring first fills textHeight, which the vertical anchor needs before any line is
        // drawn.
        this.measureText(text);
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            // VCENTER puts half the block above y: three 16-pixel lines (48) start 24 above.
            top = y - (Animation.textHeight >> 1);
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - Animation.textHeight;
        }
        final int color = g.getColor();
        final Font font = g.getFont();
        g.setFont(Animation.textFont);
        final int lineHeight = Animation.textFont.getHeight();
        // The palette is carried from line to line, so a colour set by an escape stays on the
        // following lines.
        int palette = this.textColor;
        int from = 0;
        do {
            final int end = lineEnd(text, from);
            final int lw = lineWidth(text, from, end);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left = x - (lw >> 1);
            }
            else if ((anchor & Graphics.RIGHT) != 0) {
                left = x - lw;
            }
            // The outline pass draws the line eight times in black at each neighbouring pixel,
            // then the coloured pass goes on top.
            if (outline) {
                g.setColor(Animation.OUTLINE_COLOR);
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx != 0 || dy != 0) {
                            // Palette -1 keeps the black colour and ignores escapes in this pass.
                            drawLine(g, text, from, end, left + dx, top + dy, -1);
                        }
                    }
                }
            }
            palette = drawLine(g, text, from, end, left, top, palette);
            top += lineHeight;
            from = end + 1;
        } while (from < text.length());
        // The caller's font and colour are restored so drawing text leaves the Graphics as it was.
        g.setFont(font);
        g.setColor(color);
    }

    // draws text[from, to) at (x, y) top-left; "\<digit>" switches the palette from there on.
    // With palette -1 the colour is left as set (outline pass). Returns the palette at the end.
    private static int drawLine(final Graphics g, final String text, final int from, final int to, int x, final int y, int palette) {
        if (palette >= 0) {
            g.setColor(Animation.PALETTE[palette]);
        }
        int start = from;
        for (int i = from; i < to; i++) {
            if (isEscape(text, i, to)) {
                g.drawSubstring(text, start, i - start, x, y, Graphics.TOP | Graphics.LEFT);
                // x moves on by the run's width so the next run starts where this one ended.
                x += Animation.textFont.substringWidth(text, start, i - start);
                i++;
                if (palette >= 0) {
                    // The digit picks one of PALETTE's ten entries: "\5" gives red.
                    palette = text.charAt(i) - '0';
                    g.setColor(Animation.PALETTE[palette]);
                }
                start = i + 1;
            }
        }
        g.drawSubstring(text, start, to - start, x, y, Graphics.TOP | Graphics.LEFT);
        return palette;
    }
}
