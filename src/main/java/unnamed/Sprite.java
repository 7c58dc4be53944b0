package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One text bank: strings as indices into the bank's charset (negative values are control codes
 * and draw nothing). With loaded set the text is drawn with the glyph sheet, where cell i is
 * charset character i; otherwise with the system font.
 */
public final class Sprite {
    // 系统字体
    public static Font font;

    public static int charWidth;

    public static int lineHeight;

    /**
     * Each value is an index into charset, or a negative control code.
     */
    public short[][] strings;

    public String charset;

    public Animation glyphs;

    public boolean loaded;

    // 文字颜色 (系统字体)
    private static final int TEXT_COLOR = 0xffffff;

    /**
     * Reads text bank from pack /11: a u16 byte length and the UTF-8 charset, a u16 string count,
     * then each string as a u16 length and that many i16 values.
     */
    public void load(int bank) {
        Sound.openPack("/11");
        byte[] data = Sound.readEntry(bank);
        // readEntry returns a copy, so the pack can be closed before parsing.
        Sound.closePack();
        try {
            int length = (data[0] & 0xff) << 8 | data[1] & 0xff;
            charset = new String(data, 2, length, "UTF-8");
            int offset = 2 + length;
            // All lengths and values are big-endian; the string count follows the charset bytes.
            strings = new short[(data[offset] & 0xff) << 8 | data[offset + 1] & 0xff][];
            offset += 2;
            for (int index = 0; index < strings.length; index++) {
                strings[index] = new short[(data[offset] & 0xff) << 8 | data[offset + 1] & 0xff];
                offset += 2;
                for (int ch = 0; ch < strings[index].length; ch++) {
                    strings[index][ch] = (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
                    offset += 2;
                }
            }
        } catch (Exception ex) {
            // Bad data leaves the strings read so far and null entries for the rest.
            ex.printStackTrace();
        }
    }

    /** Puts the glyph sheet, when there is one, into the given cache slot. */
    public void setMode(int slot) {
        if (glyphs != null) {
            glyphs.addMemoryUsage(slot);
        }
    }

    public int getLineHeight() {
        // The sheet's first cell height, as an unsigned byte, is the line height for every glyph.
        return loaded ? glyphs.cellHeights[0] & 0xff : lineHeight;
    }

    private int glyphWidth(short ch) {
        if (ch < 0) {
            return 0;
        }
        if (loaded) {
            // Indices past the sheet's cells take no width, so drawText skips them too.
            return ch < glyphs.getCellCount() ? glyphs.cellWidths[ch] & 0xff : 0;
        }
        // With the system font every non-negative index must be inside charset.
        return font.charWidth(charset.charAt(ch));
    }

    private int textWidth(short[] text) {
        int width = 0;
        for (int index = 0; index < text.length; index++) {
            width += glyphWidth(text[index]);
        }
        return width;
    }

    /** Draws one line and returns the x where it ends. */
    public int drawText(Graphics g, short[] text, int x, int y, int anchor) {
        int width = textWidth(text);
        if ((anchor & Graphics.HCENTER) != 0) {
            // Halving floors: a 7 px line at x 20 starts at 17.
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        y = top(y, anchor, getLineHeight());
        if (loaded) {
            int drawX = x;
            for (int index = 0; index < text.length; index++) {
                int advance = glyphWidth(text[index]);
                // Control codes, indices past the sheet and zero-width cells are neither drawn nor
                // advance x.
                if (advance > 0) {
                    glyphs.drawCell(g, text[index], drawX, y, 0);
                    drawX += advance;
                }
            }
        } else {
            // The system font draws the whole line in one call, already placed at its left and
            // top.
            StringBuffer line = new StringBuffer();
            for (int index = 0; index < text.length; index++) {
                if (text[index] >= 0) {
                    line.append(charset.charAt(text[index]));
                }
            }
            drawString(g, line.toString(), x, y, Graphics.LEFT | Graphics.TOP, TEXT_COLOR);
        }
        // The right edge after anchoring, so callers can continue the text from there.
        return x + width;
    }

    /**
     * Splits text into lines of at most width pixels, the way TextPager does: a line that exactly
     * fills the width ends with its last character, a character that would overflow starts the
     * next line, and control codes take no width.
     */
    private short[][] wrap(short[] text, int width) {
        Vector lines = new Vector();
        int lineWidth = 0;
        int count = 0;
        int lineStart = 0;
        for (int index = 0; index < text.length; index++) {
            // Control codes and indices past the sheet stay in the line but add no width.
            if (text[index] < 0 || loaded && text[index] >= glyphs.getCellCount()) {
                count++;
                continue;
            }
            lineWidth += glyphWidth(text[index]);
            count++;
            // A line that exactly fills the width keeps its last character.
            if (lineWidth == width) {
                lines.addElement(subText(text, lineStart, count));
                lineStart = index + 1;
                lineWidth = 0;
                count = 0;
            } else if (lineWidth > width) {
                // Overflow: the line ends before this character, and index-- makes it the first of
                // the next line. Widths 4, 4, 4 in width 10 split as 4, 4 | 4.
                lines.addElement(subText(text, lineStart, count - 1));
                lineStart = index;
                index--;
                lineWidth = 0;
                count = 0;
            }
        }
        // The rest, even if it is only control codes; empty text gives no lines.
        if (count > 0) {
            lines.addElement(subText(text, lineStart, count));
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    public int countLines(short[] text, int width) {
        return wrap(text, width).length;
    }

    public int measureHeight(short[] text, int width) {
        return countLines(text, width) * getLineHeight();
    }

    /** Draws text wrapped to width; a vertical centre anchor centres the whole block on y. */
    public void drawTextWrapped(Graphics g, short[] text, int x, int y, int anchor, int width) {
        short[][] lines = wrap(text, width);
        y = top(y, anchor, lines.length * getLineHeight());
        // The vertical anchor is already applied to the whole block, so each line is drawn from
        // its top.
        anchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
        for (int line = 0; line < lines.length; line++) {
            drawText(g, lines[line], x, y + line * getLineHeight(), anchor);
        }
    }

    /** Draws lines firstLine..lastLine of a wrapped text, 2 px apart. */
    public void drawTextLines(Graphics g, short[][] lines, int x, int y, int anchor, int firstLine, int lastLine) {
        for (int line = firstLine; line <= lastLine && line < lines.length; line++) {
            drawText(g, lines[line], x, y, anchor);
            // Lines here are 2 px apart; drawTextWrapped puts them with no gap.
            y += getLineHeight() + 2;
        }
    }

    // The top of a block of the given height anchored at y by a vertical centre or bottom anchor
    private static int top(int y, int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // A 20 px block centred on y 50 starts at 40.
            return y - (height >> 1);
        }
        // Any other vertical anchor, baseline included, is taken as the top.
        return (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
    }

    public static short[] subText(short[] text, int start, int count) {
        short[] part = new short[count];
        System.arraycopy(text, start, part, 0, count);
        return part;
    }

    public static short[] concat(short[] first, short[] second) {
        short[] text = new short[first.length + second.length];
        System.arraycopy(first, 0, text, 0, first.length);
        System.arraycopy(second, 0, text, first.length, second.length);
        return text;
    }

    /** Draws a string with the system font; a vertical centre anchor is allowed too. */
    public static void drawString(Graphics g, String text, int x, int y, int anchor, int color) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // Graphics.drawString does not take VCENTER, so y is raised half a line and the anchor
            // becomes TOP.
            y -= lineHeight >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        // An anchor with only one axis gets LEFT or TOP added so drawString accepts it.
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        g.setFont(font);
        GraphicsUtil.setPaintColor(g, color);
        g.drawString(text, x, y, anchor);
    }

    private static Vector wrapString(String text, int width) {
        Vector lines = new Vector();
        int lineStart = 0;
        int lineWidth = 0;
        for (int index = 0; index < text.length(); index++) {
            int w = font.charWidth(text.charAt(index));
            // index > lineStart puts at least one character on each line, even one wider than
            // width, so no line is empty.
            if (lineWidth + w > width && index > lineStart) {
                lines.addElement(text.substring(lineStart, index));
                lineStart = index;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        // Empty text gives no lines and a height of 0.
        if (lineStart < text.length()) {
            lines.addElement(text.substring(lineStart));
        }
        return lines;
    }

    public static int wrappedHeight(String text, int width) {
        return wrapString(text, width).size() * lineHeight;
    }

    /**
     * Draws at most maxLines lines of text wrapped to width and returns the height drawn. A
     * vertical centre anchor centres the block on y.
     */
    public static int drawWrappedString(Graphics g, String text, int x, int y, int anchor, int width, int maxLines, int color) {
        Vector lines = wrapString(text, width);
        // Lines past maxLines are not drawn, and the block is centred on the drawn lines only.
        int count = Math.min(lines.size(), maxLines);
        y = top(y, anchor, count * lineHeight);
        anchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
        for (int line = 0; line < count; line++) {
            drawString(g, (String) lines.elementAt(line), x, y + line * lineHeight, anchor, color);
        }
        return count * lineHeight;
    }
}
