/*
 * Prepares a range of font strings as paged dialog text. paginate breaks each string by pixel
 * width into lines of at most 166 pixels, counts its pages, and marks the pager active. reset
 * clears that state and empties Cache when cacheLoaded is set. Results go into wrappedLines and
 * pageCounts, where index 0 is fromLine. While active is set, paginate returns without changes, so
 * reset must run before a new range is shown.
 */
package unnamed;

public final class TextPager implements Drawable {

    public static Sprite font;

    public static boolean active;

    public static boolean cacheLoaded;

    public static int linesPerPage;

    public static int paragraphIndex;

    public static int paragraphCount;

    public static int pageIndex;

    public static int[] pageCounts;

    public static int portraitOffset;

    public static int speaker;

    public static short[][][] wrappedLines;

    public static int panelHeight;

    public static void paginate(int id, int fromLine, int toLine) {
        // Sound stops even when paginate returns early.
        Sound.stop();
        if (active) {
            return;
        }
        if (fromLine == -1) {
            return;
        }
        font = GameScreen.texts[1];
        if (toLine < fromLine) {
            toLine = fromLine;
        }
        // number of text lines (with 2px spacing) that fit into 50 pixels
        int rows;
        for (rows = 0; rows * GameScreen.texts[1].getLineHeight() + (rows - 1 << 1) <= 50; rows++) {
        }
        // The loop stops one row past the fit. With line height 14, rows 3 take 42 + 4 = 46 pixels
        // and rows 4 take 62, so linesPerPage is 3.
        rows--;
        linesPerPage = rows;
        int textWidth = 166;
        wrappedLines = new short[paragraphCount = toLine - fromLine + 1][][];
        pageCounts = new int[paragraphCount];
        for (int line = 0; line < wrappedLines.length; line++) {
            short[] charSequence = font.strings[fromLine + line];
            short[][] wrapped = new short[font.countLines(charSequence, textWidth)][];
            int width = 0;
            int count = 0;
            int lineStart = 0;
            int lineCount = 0;
            for (int i = 0; i < charSequence.length; i++) {
                // Negative values are control entries: they count toward the line's length but add
                // no width.
                if (charSequence[i] < 0) {
                    count++;
                } else {
                    if (font.loaded) {
                        // With a loaded glyph sheet, indexes past its cell count stay in the line
                        // without width; otherwise width comes from Sprite.font for the mapped
                        // character.
                        if (charSequence[i] >= font.glyphs.getCellCount()) {
                            count++;
                            continue;
                        }
                        width += font.glyphs.cellWidths[charSequence[i]];
                    } else {
                        char charAt = font.charset.charAt(charSequence[i]);
                        width += Sprite.font.charWidth(charAt);
                    }
                    count++;
                    // An exact fit ends the line after this character.
                    if (width == textWidth) {
                        wrapped[lineCount] = Sprite.subText(charSequence, lineStart, count);
                        lineStart = i + 1;
                        width = 0;
                        count = 0;
                        lineCount++;
                    } else {
                        if (width > textWidth) {
                            // the current character starts the next line
                            wrapped[lineCount] = Sprite.subText(charSequence, lineStart, count - 1);
                            lineStart = i;
                            // i-- makes the loop measure this character again as the first of the
                            // new line.
                            i--;
                            width = 0;
                            count = 0;
                            lineCount++;
                        }
                    }
                }
            }
            // What is left after the last full line, control values at its end included
            if (count > 0) {
                wrapped[lineCount] = Sprite.subText(charSequence, lineStart, count);
            }
            wrappedLines[line] = wrapped;
            // Pages are rounded up, so 7 lines at 3 per page give 3 pages.
            pageCounts[line] = wrappedLines[line].length % linesPerPage == 0 ? wrappedLines[line].length / linesPerPage : (wrappedLines[line].length / linesPerPage) + 1;
        }
        paragraphIndex = 0;
        pageIndex = 0;
        // Starts the speaker's portrait off screen so it can slide into view.
        portraitOffset = -110;
        // The speaker is the first value of the first line of the first string.
        speaker = wrappedLines[0][0][0];
        panelHeight = 0;
        active = true;
    }

    /**
     * Returns the pager to inactive, so paginate accepts a new range.
     */
    public static void reset() {
        paragraphIndex = 0;
        paragraphCount = 0;
        pageIndex = 0;
        pageCounts = null;
        wrappedLines = null;
        panelHeight = 0;
        active = false;
        if (cacheLoaded) {
            Cache.clear();
            cacheLoaded = false;
        }
    }
}
