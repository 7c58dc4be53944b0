// Writes every resource of the game into src/main/resources. Run from the project root:
//   java tools/ResourceGenerator.java
// The art is placeholders: one flat colour per frame, at the sizes the game's layout draws. Text
// (the glyph sheet and the digits) is rendered from the WenQuanYi Zen Hei font (Debian's
// fonts-wqy-zenhei). Formats are the ones Sound, Sprite and Animation read.

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Builds every resource in memory with small big- and little-endian writers and the Sheet and
 * Level builders, then saves each with write or png. Order matters only where one result feeds
 * another, as charset0 feeds both bank 0 and the glyph sheet.
 */
public class ResourceGenerator {
    static final String OUT = "src/main/resources/";

    // One palette for every sheet, ARGB 4444; index 0 is transparent
    static final int CLEAR = 0, WHITE = 1, BLACK = 2, RED = 3, GREEN = 4, BLUE = 5, YELLOW = 6, CYAN = 7, MAGENTA = 8,
            ORANGE = 9, BROWN = 10, GREY = 11, DARK = 12, NAVY = 13, SKY = 14, GOLD = 15;
    /**
     * Sixteen entries, so any index fits the 4-bit colour field of the run-length encoding in
     * Sheet.bytes. RED, index 3, is 0xFE22: alpha F, red E, green 2, blue 2.
     */
    static final int[] PALETTE = {0x0000, 0xFFFF, 0xF000, 0xFE22, 0xF2C3, 0xF36E, 0xFFE2, 0xF2EE, 0xFE3E, 0xFF82,
            0xF852, 0xF999, 0xF333, 0xF126, 0xF9CF, 0xFEB3};

    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        // If this family is not installed, AWT does not throw but substitutes its default font, so
        // glyph widths and shapes then depend on the machine.
        Font font = new Font("WenQuanYi Zen Hei Sharp", Font.PLAIN, 12);
        write("1", pack(uiSheet()));
        // Ids 0 to 50 all get an entry, and those no sheet is built for stay empty. pack then
        // gives each of them equal start and end offsets, and every later id keeps its position.
        byte[][] animations = new byte[51][];
        for (int id = 0; id < animations.length; id++) {
            animations[id] = new byte[0];
        }
        animations[1] = logoSheet();
        animations[2] = exitSheet();
        animations[28] = digitSheet(font);
        animations[29] = hudSheet();
        animations[30] = resultSheet();
        // Fills ids 3, 5-11, 17-19, 21 and 22, none of which overlap the ids set just above.
        Levels.addSheets(animations);
        write("2", pack(animations));
        String[] bank0 = Texts.bank0();
        String[] bank1 = Texts.bank1();
        // The glyph sheet is built from bank 0's charset alone, so its cell i matches index i in
        // bank 0. Bank 1 writes its own charset in its own header, and its indices count within
        // that.
        String charset0 = charset(bank0);
        write("11", pack(textBank(bank0, charset0), textBank(bank1, charset(bank1)), glyphSheet(font, charset0)));
        // Both arrays go out as bare big-endian u16 values with no count in front. Their lengths,
        // 600 and 60 values, follow only from the pack's offsets.
        write("12", pack(shorts(Levels.moveTable()), shorts(Levels.moveParams())));
        write("free_c1.bin", config());
        // pay code and destination in the file's stored form (placeholder numbers)
        write("dcn.bin", "DJSMSCode2:33|x\nDJSMSDest2:7339333333x\nDJSMSDesc2:\u77ed\u4fe1\u8ba1\u8d39\u8bf4\u660e\n"
                .getBytes(StandardCharsets.UTF_8));
        // Flat, fully opaque images; the last argument is 0xRRGGBB.
        png("splash.png", 176, 208, 0x1d2a4a);
        png("logo1.png", 120, 60, 0x3366cc);
        png("logo2.png", 120, 60, 0xcc6633);
        png("ui_map.png", 176, 208, 0x2a3a2a);
        png("ui_loadbg.png", 88, 208, 0x202838);
        png("ui_line.png", 176, 2, 0xaaaaaa);
        png("snslogo.png", 40, 16, 0x44aa44);
        // Level files s0 to s7. Level's width table has exactly eight entries, so a level 8 would
        // throw ArrayIndexOutOfBoundsException.
        for (int level = 0; level < 8; level++) {
            write("s" + level, Levels.pack(level));
        }
    }

    static void write(String name, byte[] data) throws IOException {
        // try-with-resources closes the stream even when the write fails. An existing file of the
        // same name is truncated and replaced.
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }

    static void png(String name, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        ImageIO.write(image, "png", new File(OUT + name));
    }

    /** A pack: u16 entry count, count + 1 u32 offsets into the data that follows, big-endian. */
    static byte[] pack(byte[]... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16be(out, entries.length);
        // Offsets count from the first data byte, not from the start of the pack. Two entries of 3
        // and 5 bytes give count 2, offsets 0, 3 and 8, then 8 data bytes: 22 bytes in all.
        int offset = 0;
        for (byte[] entry : entries) {
            u32be(out, offset);
            offset += entry.length;
        }
        // The closing offset equals the total data length, so entry i always spans offset i to
        // offset i + 1. An empty entry has two equal offsets.
        u32be(out, offset);
        for (byte[] entry : entries) {
            out.writeBytes(entry);
        }
        return out.toByteArray();
    }

    static void u16be(ByteArrayOutputStream out, int value) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so no masking is needed. Bits
        // above 16 are lost, and negatives come out as two's complement: -6 becomes FF FA.
        out.write(value >> 8);
        out.write(value);
    }

    static void u32be(ByteArrayOutputStream out, int value) {
        u16be(out, value >> 16);
        u16be(out, value);
    }

    static void u16le(ByteArrayOutputStream out, int value) {
        // Low byte first. Sheet.bytes and the Level objects use this order, while packs, text
        // banks, config records and scripts use u16be.
        out.write(value);
        out.write(value >> 8);
    }

    static byte[] shorts(short[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (short value : values) {
            u16be(out, value);
        }
        return out.toByteArray();
    }

    /** Every character of the strings, in order of first use. */
    static String charset(String[] strings) {
        // LinkedHashSet drops repeats but keeps first-insertion order, so {"aba", "cb"} gives
        // "abc".
        Set<Character> chars = new LinkedHashSet<>();
        for (String s : strings) {
            for (char c : s.toCharArray()) {
                chars.add(c);
            }
        }
        StringBuilder sb = new StringBuilder();
        chars.forEach(sb::append);
        return sb.toString();
    }

    /**
     * A text bank: u16 byte length and the UTF-8 charset, u16 string count, then each string as a
     * u16 length and i16 values: charset indices, or a speaker code (-255..-242) written as "{n}".
     */
    static byte[] textBank(String[] strings, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chars = charset.getBytes(StandardCharsets.UTF_8);
        // The prefix is the UTF-8 byte count, not the character count. Each CJK character takes
        // three bytes, so 100 of them are prefixed 300.
        u16be(out, chars.length);
        out.writeBytes(chars);
        u16be(out, strings.length);
        for (String s : strings) {
            List<Integer> values = new ArrayList<>();
            // Only a leading {n} is read as a speaker code; braces later in the string are
            // ordinary characters. "{255}abc" yields -255 (written FF 01) and then three indices,
            // a length of 4.
            if (s.startsWith("{")) {
                values.add(-Integer.parseInt(s.substring(1, s.indexOf('}'))));
                s = s.substring(s.indexOf('}') + 1);
            }
            for (char c : s.toCharArray()) {
                // In main, each bank's charset comes from the same strings, so indexOf finds every
                // character. The braces and digits of a speaker code also land in the charset,
                // though only the value after them is written.
                values.add(charset.indexOf(c));
            }
            u16be(out, values.size());
            for (int v : values) {
                u16be(out, v);
            }
        }
        return out.toByteArray();
    }

    static boolean[] render(Font font, char c, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        // The baseline sits at ascent - 1, so the glyph's top lands near row 0. Anything past
        // width or height falls outside the image and is lost.
        g.drawString(String.valueOf(c), 0, g.getFontMetrics().getAscent() - 1);
        boolean[] pixels = new boolean[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels are visited row-major. Alpha above 127 counts as on, so antialiased edges
            // become hard 1-bit pixels.
            pixels[i] = (image.getRGB(i % width, i / width) >>> 24) > 127;
        }
        return pixels;
    }

    /** The glyph sheet: cell i is charset character i, 1-bit pixels (compression mode 512). */
    static byte[] glyphSheet(Font font, String charset) {
        // The 1x1 image only supplies a Graphics that can give FontMetrics.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        java.awt.FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        Sheet sheet = new Sheet();
        for (char c : charset.toCharArray()) {
            // Widths are clamped to 1..12. A zero-width character still gets a 1-pixel cell, and a
            // wider one is cut to 12 columns by render.
            int width = Math.max(1, Math.min(12, metrics.charWidth(c)));
            boolean[] on = render(font, c, width, 12);
            int[] pixels = new int[on.length];
            for (int i = 0; i < on.length; i++) {
                pixels[i] = on[i] ? 1 : 0;
            }
            // Cells are added in charset order, so cell i is character i, and every cell is 12
            // pixels tall.
            sheet.cells.add(new Cell(width, 12, pixels));
        }
        // A two-colour palette, index 0 transparent and 1 white, matches the 0/1 pixels above.
        return sheet.bytes(new int[]{0x0000, 0xFFFF}, true);
    }

    /**
     * Pixels are palette indices in row-major order, width * height of them.
     */
    static final class Cell {
        final int width, height;
        final int[] pixels;

        Cell(int width, int height, int[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }

    /**
     * A sprite sheet in Animation's format: cells, pieces (tiles placed relative to the drawing
     * point, with clip rects: 0 body, 1 attack), and actions (anchors) whose entries are frames.
     */
    static final class Sheet {
        /**
         * Layouts: tiles hold {cell, x, y}; rects hold the clip rects of all pieces end to end;
         * pieces hold {tile count, first tile, rect count, left, top, width, height}; actions hold
         * one piece index per frame.
         */
        final List<Cell> cells = new ArrayList<>();
        final List<int[]> tiles = new ArrayList<>();
        final List<int[]> rects = new ArrayList<>();
        final List<int[]> pieces = new ArrayList<>();
        final List<int[]> actions = new ArrayList<>();

        /**
         * Adds a solid cell of one palette index and returns its index for a tile to use.
         */
        int cell(int width, int height, int color) {
            int[] pixels = new int[width * height];
            java.util.Arrays.fill(pixels, color);
            cells.add(new Cell(width, height, pixels));
            return cells.size() - 1;
        }

        /** tiles: {x, y, width, height, colour} each; rects: {left, top, width, height} each. */
        int piece(int[][] tileList, int[]... rectList) {
            // A piece owns the tiles from first onward, so the tiles added here are contiguous.
            int first = tiles.size();
            // The bounds start at 0,0, so the drawing point is always inside them. A single 60x12
            // tile at (12, 56) gives left 0, top 0, width 72 and height 68.
            int left = 0, top = 0, right = 0, bottom = 0;
            for (int[] t : tileList) {
                // A sixth tile value is an existing cell index to reuse. Without it, a new solid
                // cell of the tile's size and colour is made.
                tiles.add(new int[]{t.length > 5 ? t[5] : cell(t[2], t[3], t[4]), t[0], t[1]});
                left = Math.min(left, t[0]);
                top = Math.min(top, t[1]);
                right = Math.max(right, t[0] + t[2]);
                bottom = Math.max(bottom, t[1] + t[3]);
            }
            for (int[] r : rectList) {
                rects.add(r);
            }
            // Only the rect count is stored, not where the rects start, so the rects of successive
            // pieces follow one another in piece order.
            pieces.add(new int[]{tileList.length, first, rectList.length, left, top, right - left, bottom - top});
            return pieces.size() - 1;
        }

        int box(int x, int y, int width, int height, int color, int[]... rectList) {
            return piece(new int[][]{{x, y, width, height, color}}, rectList);
        }

        void action(int... framePieces) {
            actions.add(framePieces);
        }

        byte[] bytes() {
            return bytes(PALETTE, false);
        }

        byte[] bytes(int[] palette, boolean oneBit) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);
            out.write(0);
            // Bits 0 and 24 are always set. 256 and 65536 are added only when the sheet has
            // pieces, the same condition that writes the tables below.
            int flags = 1 | 0x1000000 | (pieces.isEmpty() ? 0 : 256 | 65536);
            // The 32-bit flags go out as two u16le halves, low half first.
            u16le(out, flags);
            u16le(out, flags >>> 16);
            u16le(out, cells.size());
            for (Cell c : cells) {
                // Width and height take one byte each, so a cell must be under 256 pixels each
                // way; the 176-wide panels fit.
                out.write(c.width);
                out.write(c.height);
            }
            if (!pieces.isEmpty()) {
                u16le(out, tiles.size());
                for (int[] t : tiles) {
                    // A tile's cell index is split: its low 8 bits go here, and bits 8-9 move to
                    // bits 6-7 of the last byte. Cell 300 (0x12C) writes 0x2C first and (300 >> 2)
                    // & 0xC0 = 0x40 last, so indices up to 1023 fit.
                    out.write(t[0]);
                    // Offsets are signed and stored as 16-bit two's complement: -16 is written F0
                    // FF.
                    u16le(out, t[1]);
                    u16le(out, t[2]);
                    out.write((t[0] >> 2) & 0xC0);
                }
                u16le(out, rects.size());
                for (int[] r : rects) {
                    for (int v : r) {
                        u16le(out, v);
                    }
                }
                u16le(out, pieces.size());
                // Each piece header is one byte of tile count, the first tile as u16le, and one
                // byte of rect count. All the bounds follow in a second table after every header.
                for (int[] p : pieces) {
                    out.write(p[0]);
                    u16le(out, p[1]);
                    out.write(p[2]);
                }
                for (int[] p : pieces) {
                    for (int i = 3; i < 7; i++) {
                        u16le(out, p[i]);
                    }
                }
                // Frames of all actions form one entry list of seven bytes each: the piece's low
                // byte, a zero byte, two zero u16 values, and the piece's bits 8-9 in the top bits
                // of the last byte, as for tile cells.
                int entries = 0;
                for (int[] a : actions) {
                    entries += a.length;
                }
                u16le(out, entries);
                for (int[] a : actions) {
                    for (int piece : a) {
                        out.write(piece);
                        out.write(0);
                        u16le(out, 0);
                        u16le(out, 0);
                        out.write((piece >> 2) & 0xC0);
                    }
                }
                u16le(out, actions.size());
                // Each action gives its frame count as one byte and the index of its first entry.
                // Actions of 4 and 2 frames get starts 0 and 4.
                int start = 0;
                for (int[] a : actions) {
                    out.write(a.length);
                    u16le(out, start);
                    start += a.length;
                }
            }
            // This part is written whether or not there are pieces. A sheet of bare cells, like
            // the glyph sheet, is just the header, the cell sizes and this image part.
            u16le(out, 17476);
            out.write(1);
            // The palette size is one byte, and the colours follow as u16le ARGB 4444.
            out.write(palette.length);
            for (int color : palette) {
                u16le(out, color);
            }
            u16le(out, oneBit ? 512 : 25840);
            for (Cell c : cells) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                if (oneBit) {
                    // One-bit mode packs 8 pixels per byte, most significant bit first, running
                    // across row ends and padding only the last byte. A 5x12 cell has 60 pixels
                    // and takes 8 bytes, the last four bits zero.
                    for (int i = 0; i < c.pixels.length; i += 8) {
                        int b = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            b = b << 1 | (i + bit < c.pixels.length ? c.pixels[i + bit] : 0);
                        }
                        data.write(b);
                    }
                } else {
                    // runs of up to 16 pixels: colour index in the low 4 bits, run - 1 above
                    for (int i = 0; i < c.pixels.length; ) {
                        int run = 1;
                        while (run < 16 && i + run < c.pixels.length && c.pixels[i + run] == c.pixels[i]) {
                            run++;
                        }
                        // 20 pixels of colour 3 give F3 for the first 16 and 33 for the last 4. An
                        // index above 15 would spill into the run bits.
                        data.write(c.pixels[i] | (run - 1) << 4);
                        i += run;
                    }
                }
                // Each cell's data is prefixed by its byte length, so cells can be located without
                // decoding them.
                u16le(out, data.size());
                out.writeBytes(data.toByteArray());
            }
            return out.toByteArray();
        }
    }

    /** Pieces 0-4 soft keys, 8-29 menu pages, 31-39 panel frame, 40 pager arrow; action 0 page arrows. */
    static byte[] uiSheet() {
        // Pieces are numbered in creation order, so the doc comment's numbering holds only while
        // every call stays in place. Adding a call anywhere but the end shifts all later indices.
        Sheet s = new Sheet();
        int[] softKeys = {GREEN, ORANGE, GREEN, RED, GREY};
        // Pieces 0-7: the first five take the softKeys colours, and pieces 5-7 are grey.
        for (int i = 0; i < 8; i++) {
            s.box(1, 1, 16, 13, i < softKeys.length ? softKeys[i] : GREY);
        }
        // Piece 8 holds five tiles, and its bounds run from 0,0 to 176 x 145.
        s.piece(new int[][]{{0, 4, 176, 22, NAVY}, {20, 116, 30, 10, GREY}, {85, 116, 30, 10, GREY},
                {20, 135, 30, 10, GREY}, {85, 135, 30, 10, GREY}});
        // A negative x places a box to the left of its drawing point.
        s.box(-16, 28, 12, 12, RED);
        s.box(0, 28, 12, 12, DARK);
        s.box(0, 28, 4, 12, GREY);
        s.box(-16, 56, 12, 12, CYAN);
        s.box(0, 56, 12, 12, DARK);
        s.box(0, 56, 4, 12, GREY);
        s.box(0, 28, 12, 12, RED);
        s.box(0, 56, 12, 12, CYAN);
        s.piece(new int[][]{{12, 56, 60, 12, GREY}, {12, 74, 60, 12, GREY}, {12, 92, 60, 12, GREY},
                {12, 110, 60, 12, GREY}, {12, 128, 60, 12, GREY}});
        s.box(0, 4, 176, 22, BROWN);
        s.piece(new int[][]{{12, 56, 60, 12, GREY}, {12, 75, 60, 12, GREY}, {12, 94, 60, 12, GREY}, {12, 113, 60, 12, GREY}});
        s.box(0, 4, 176, 22, BROWN);
        s.box(0, 0, 148, 20, NAVY);
        s.box(0, 1, 16, 16, ORANGE);
        s.box(0, 0, 148, 20, NAVY);
        s.box(0, 1, 16, 16, SKY);
        s.box(0, 0, 4, 4, GREY);
        s.box(0, 2, 14, 14, GOLD);
        s.box(0, 4, 176, 22, NAVY);
        s.box(0, 4, 176, 26, MAGENTA);
        s.box(0, 0, 12, 10, GOLD);
        // Piece 30 is a transparent 1x1 box. It keeps the frame pieces at 31-39 and the arrow at
        // 40.
        s.box(0, 0, 1, 1, CLEAR);
        s.box(0, 0, 176, 2, GOLD);
        s.box(0, 0, 6, 6, ORANGE);
        s.box(-6, 0, 6, 6, ORANGE);
        s.box(0, -2, 176, 2, GOLD);
        s.box(0, -6, 6, 6, ORANGE);
        s.box(-6, -6, 6, 6, ORANGE);
        s.box(0, 0, 2, 208, GOLD);
        s.box(-2, 0, 2, 208, GOLD);
        s.box(-12, -3, 24, 6, ORANGE);
        s.box(0, -10, 8, 6, WHITE);
        int[] arrows = new int[4];
        // These are arrow pieces 41-44. frame & 1 drops both arrows one pixel on odd frames, so y
        // runs 8, 9, 8, 9.
        for (int frame = 0; frame < 4; frame++) {
            arrows[frame] = s.piece(new int[][]{{4, 8 + (frame & 1), 6, 10, YELLOW}, {166, 8 + (frame & 1), 6, 10, YELLOW}});
        }
        s.action(arrows);
        return s.bytes();
    }

    static byte[] logoSheet() {
        Sheet s = new Sheet();
        int[] frames = new int[12];
        for (int i = 0; i < frames.length; i++) {
            // Sizes grow by 8 from 10. Frame 0 is 10x5 at (-5, -2); frame 11, the only white one,
            // is 98x49 at (-49, -24).
            int size = 10 + i * 8;
            frames[i] = s.box(-size / 2, -size / 4, size, size / 2, i < 11 ? SKY : WHITE);
        }
        s.action(frames);
        return s.bytes();
    }

    static byte[] exitSheet() {
        Sheet s = new Sheet();
        for (int action = 0; action < 4; action++) {
            // Four one-frame actions. Each box call makes its own cell and piece, so the four are
            // identical copies.
            s.action(s.box(0, 64, 176, 80, NAVY));
        }
        return s.bytes();
    }

    /** Pieces 0-9 digits (white), 10-19 digits (yellow), 20 '/', 21 ':', 22 '%', 27-36 digits (green), 37 '-', 38 '%'. */
    static byte[] digitSheet(Font font) {
        Sheet s = new Sheet();
        // 39 glyphs. The piece index equals the glyph index, since the sheet starts empty and each
        // loop pass adds one piece. Indices 0-9 are white, 10-22 yellow, 23-26 grey and 27-38
        // green.
        String glyphs = "0123456789" + "0123456789" + "/:%" + "000\u65a9" + "0123456789" + "-%";
        int[] colors = new int[glyphs.length()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = i < 10 ? WHITE : i < 23 ? YELLOW : i < 27 ? GREY : GREEN;
        }
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        java.awt.FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        for (int i = 0; i < glyphs.length(); i++) {
            char c = glyphs.charAt(i);
            // Unlike glyphSheet, the width is not clamped, so each glyph keeps the font's full
            // width.
            int width = metrics.charWidth(c);
            boolean[] on = render(font, c, width, 12);
            int[] pixels = new int[on.length];
            for (int p = 0; p < on.length; p++) {
                pixels[p] = on[p] ? colors[i] : CLEAR;
            }
            s.cells.add(new Cell(width, 12, pixels));
            // The sixth tile value reuses the rendered cell rather than making a solid one, so the
            // piece is exactly as wide as the glyph.
            s.piece(new int[][]{{0, 0, width, 12, 0, s.cells.size() - 1}});
        }
        return s.bytes();
    }

    /**
     * Pieces 0 panel, 1 slot, 2 heart, 3 last slot, 4 energy, 5 portrait, 8/9 12/13 16/17 skill
     * icons ready / short; actions 0 hit flash, 1-3 skill short, 4-6 skill used.
     */
    static byte[] hudSheet() {
        Sheet s = new Sheet();
        // Pieces 0-5 come in doc order. 6 and 7 are transparent 1x1 boxes, so the skill icons
        // start at 8.
        s.box(0, 0, 108, 31, DARK);
        s.box(0, 0, 10, 6, GREY);
        s.box(0, 0, 9, 6, RED);
        s.box(0, 0, 10, 6, WHITE);
        s.box(0, 0, 10, 6, CYAN);
        s.box(2, 2, 24, 24, SKY);
        s.box(0, 0, 1, 1, CLEAR);
        s.box(0, 0, 1, 1, CLEAR);
        int[] ready = {ORANGE, MAGENTA, YELLOW};
        for (int skill = 0; skill < 3; skill++) {
            // Each skill adds a ready icon and a grey one at x 2, 24 and 46, giving pieces 8/9,
            // 12/13 and 16/17. The two transparent boxes after each of the first two skills fill
            // 10/11 and 14/15.
            s.box(2 + skill * 22, -22, 20, 20, ready[skill]);
            s.box(2 + skill * 22, -22, 20, 20, GREY);
            if (skill < 2) {
                s.box(0, 0, 1, 1, CLEAR);
                s.box(0, 0, 1, 1, CLEAR);
            }
        }
        // Action 0 flips the portrait from red back to sky, using pieces 18 and 19.
        s.action(s.box(2, 2, 24, 24, RED), s.box(2, 2, 24, 24, SKY));
        for (int used = 0; used < 2; used++) {
            for (int skill = 0; skill < 3; skill++) {
                int x = 2 + skill * 22;
                // Four frames alternate white with grey (used 0, actions 1-3) or with the skill's
                // ready colour (used 1, actions 4-6).
                s.action(s.box(x, -22, 20, 20, WHITE), s.box(x, -22, 20, 20, used == 0 ? GREY : ready[skill]),
                        s.box(x, -22, 20, 20, WHITE), s.box(x, -22, 20, 20, used == 0 ? GREY : ready[skill]));
            }
        }
        return s.bytes();
    }

    /** Action 0 the title growing, actions 1-5 the rank stamp for ranks 0-4. */
    static byte[] resultSheet() {
        Sheet s = new Sheet();
        int[] title = new int[6];
        for (int i = 0; i < title.length; i++) {
            // Title frames are 30, 57, 84, 111, 138 and 165 wide, all 20 tall.
            title[i] = s.box(0, 0, 30 + i * 27, 20, GOLD);
        }
        s.action(title);
        int[] rankColors = {GREY, GREEN, BLUE, MAGENTA, GOLD};
        for (int rank = 0; rank < 5; rank++) {
            // Two frames per rank: a 60x60 white square, then a 48x48 one in the rank colour, both
            // centred on the drawing point.
            s.action(s.box(-30, -30, 60, 60, WHITE), s.box(-24, -24, 48, 48, rankColors[rank]));
        }
        return s.bytes();
    }

    /** /free_c1.bin: 24 u16-length-prefixed UTF-8 "key=value" records in the order GameScreen reads. */
    static byte[] config() {
        String[] records = {"channelID=100", "channelInfo=\u6e20\u9053\u8bf4\u660e", "msg=00", "num=10660000", "price=2",
                "p1_des=\u5f00\u542f\u5b8c\u6574\u7248\u6e38\u620f", "p1_price=6",
                "p2_des=\u590d\u6d3b\u4e24\u6b21", "p2_price=2",
                "p3_des=\u6b66\u5668\u5347\u4e00\u7ea7", "p3_price=4",
                "p4_des=\u83b7\u5f97\u7279\u6b8a\u9053\u5177", "p4_price=4",
                "p5_des=\u83b7\u5f9730000\u91d1\u94b1", "p5_price=4",
                "p6_des=\u590d\u6d3b\u4e24\u6b21\u5e76\u83b7\u5f9720000\u91d1\u94b1", "p6_price=6",
                "p7_des=\u6fc0\u6d3b\u6e38\u620f", "p7_price=8",
                "des_pre=", "des_back=\u5ba2\u670d\u7535\u8bdd\uff1a4000000000", "url=",
                "about=\u5236\u4f5c\u4eba\u5458|\u7b56\u5212\uff1a\u5360\u4f4d\u540d\u5b57\u4e00|\u7a0b\u5e8f\uff1a\u5360\u4f4d\u540d\u5b57\u4e8c|\u7f8e\u672f\uff1a\u5360\u4f4d\u540d\u5b57\u4e09|\u97f3\u6548\uff1a\u5360\u4f4d\u540d\u5b57\u56db|\u611f\u8c22\u60a8\u7684\u6e38\u73a9",
                "pre=0"};
        // There is no count or end marker, so only the record order and number tie this to its
        // reader. Lengths are u16be byte counts, in which each CJK character counts three.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String record : records) {
            byte[] bytes = record.getBytes(StandardCharsets.UTF_8);
            u16be(out, bytes.length);
            out.writeBytes(bytes);
        }
        return out.toByteArray();
    }

    static final class Texts {
        /** Bank 0: menus, help, tips, credits and the names the tables point at. */
        static String[] bank0() {
            // All 317 slots start as numbered default strings so every index exists. The code
            // below overwrites chosen ones; 11, 12 and 37, for example, keep their default.
            String[] t = new String[317];
            for (int i = 0; i < t.length; i++) {
                t[i] = "文字" + i;
            }
            String[] menu = {"新游戏", "继续游戏", "更多游戏", "关于", "帮助", "制作人员", "退出游戏", "继续", "返回主菜单",
                    "生命上限+", "能量上限+"};
            System.arraycopy(menu, 0, t, 0, menu.length);
            t[13] = "攻击力：";
            t[14] = "暴击率：";
            t[15] = "防御力：";
            t[16] = "技能威力：";
            t[17] = "消耗能量：";
            String[] help = {"方向键左右或4、6键：移动", "上键或2键：跳跃", "确定键或5键：攻击，连续按可以连斩",
                    "1、3、7键：使用三种技能，需要消耗能量", "左软键：角色状态、升级、购买和成就", "右软键：暂停菜单",
                    "打倒敌人获得金钱，金钱可以升级武器、护甲和技能", "红色是生命，蓝色是能量，能量会慢慢恢复",
                    "进入某些区域镜头会锁定，打倒足够的敌人才能离开", "攻击机关可以开门，在密码锁前按确定键输入密码",
                    "过关时按时间、生命、连斩和受伤次数评价"};
            // Help lines fill 18-28, and the tips below fill 29-36.
            System.arraycopy(help, 0, t, 18, help.length);
            String[] tips = {"提示：连斩越多，评价越高", "提示：能量不足时技能图标会变灰", "提示：在角色菜单中用金钱升级",
                    "提示：受伤越少，评价越高", "提示：生命为零时可以使用复活", "提示：每关都有宝箱，打开可得技能或道具",
                    "提示：按0键关闭对话框", "提示：镜头锁定时要打倒足够的敌人"};
            System.arraycopy(tips, 0, t, 29, tips.length);
            // Credit lines fill 38-58, numbered 1 to 21.
            for (int i = 38; i <= 58; i++) {
                t[i] = "制作人员名单第" + (i - 37) + "行";
            }
            t[59] = "商城";
            t[65] = "金钱不足";
            t[67] = "已售完";
            t[68] = "尚未获得这个秘籍";
            t[69] = "尚未获得这个道具";
            t[70] = "尚未达成这个成就";
            t[71] = "查看已获得的秘籍";
            t[72] = "查看已获得的道具";
            t[75] = "按0键关闭";
            t[76] = "已经是最高等级";
            t[77] = "已经达到上限";
            t[83] = "获得成就：";
            t[118] = "？？？";
            String[] achievements = {"通关第一章", "通关第二章", "通关第三章", "通关第四章", "通关第五章", "通关第六章",
                    "百连斩", "击败一百个敌人", "集齐全部道具", "集齐全部秘籍", "武器满级", "全章评价A", "全章评价S"};
            // Thirteen achievements: names at 160-172 and their descriptions 13 places later, at
            // 173-185.
            for (int i = 0; i < achievements.length; i++) {
                t[160 + i] = achievements[i];
                t[173 + i] = "成就说明：" + achievements[i];
            }
            // Six of each: skill books at 186-191 with texts at 192-197, and items at 198-203 with
            // texts at 204-209.
            for (int i = 0; i < 6; i++) {
                t[186 + i] = "秘籍" + "一二三四五六".charAt(i);
                t[192 + i] = "秘籍" + "一二三四五六".charAt(i) + "的说明";
                t[198 + i] = "道具" + "一二三四五六".charAt(i);
                t[204 + i] = "道具" + "一二三四五六".charAt(i) + "的说明";
            }
            String[] shop = {"复活两次", "武器升一级", "特殊道具", "三万金钱", "复活两次加两万金钱"};
            for (int i = 0; i < shop.length; i++) {
                t[210 + i] = shop[i];
                t[215 + i] = "商城说明：" + shop[i];
            }
            String[] areas = {"第一章地区名", "第二章地区名", "第三章地区名", "第四章地区名", "第五章地区名", "第六章地区名",
                    "序章地区名", "过场地区名"};
            // Area names fill 220-227; Level's triggers pass 226 and 227 as their area.
            System.arraycopy(areas, 0, t, 220, areas.length);
            String[] dialogs = {"按方向键移动，上键跳跃", "按确定键攻击前方的敌人", "攻击三次机关，前面的门就会打开",
                    "密码锁的密码是123", "前方镜头会锁定，打倒所有敌人", "宝箱里有秘籍或道具", "前方就是出口",
                    "请输入三位密码", "密码错误", "第一章开始", "新的一章开始"};
            // Dialog lines fill 236-246. Level's triggers, lock and scripts refer to them by these
            // indices.
            System.arraycopy(dialogs, 0, t, 236, dialogs.length);
            t[284] = "元";
            t[313] = "特别奖励";
            t[314] = "百连斩奖励";
            t[315] = "二百连斩奖励";
            t[316] = "无重试奖励";
            return t;
        }

        /** Bank 1: the paragraphs the level scripts open in the text pager; {n} is speaker -n. */
        static String[] bank1() {
            String[] t = new String[24];
            for (int i = 0; i < t.length; i++) {
                // i % 3 cycles the speaker code through 255, 254 and 253. Every paragraph starts
                // with one, so textBank writes -255, -254 or -253 first.
                t[i] = "{" + (255 - i % 3) + "}剧情对话第" + i + "段：这里是一段占位的剧情文字，用来显示文字翻页的效果，按确定键翻页，按#键关闭。";
            }
            return t;
        }
    }

    static final class Levels {
        /**
         * GROUND is 12 rows of 14-pixel tiles, 12 * 14 = 168: the top of the solid rows that
         * ground() fills from row 12 to row 14.
         */
        static final int ROWS = 15, GROUND = 168;

        /** Sprite sheets of the actors: every frame's clip rect 0 is the body, 1 the attack. */
        static void addSheets(byte[][] animations) {
            animations[3] = fighter(16, 32, BLUE, SKY, true);
            animations[7] = fighter(16, 30, RED, BROWN, false);
            animations[8] = fighter(18, 34, GREEN, DARK, false);
            animations[9] = fighter(14, 26, MAGENTA, DARK, false);
            animations[10] = fighter(24, 44, ORANGE, BROWN, false);
            animations[11] = fighter(20, 38, GREY, DARK, false);
            Sheet door = new Sheet();
            // Action 0 is one 56-tall frame, action 1 three frames shrinking by 14, and action 2 a
            // 4-tall frame. Negative y keeps every bottom edge on the drawing point.
            door.action(door.box(0, -56, 14, 56, BROWN));
            door.action(door.box(0, -42, 14, 42, BROWN), door.box(0, -28, 14, 28, BROWN), door.box(0, -14, 14, 14, BROWN));
            door.action(door.box(0, -4, 14, 4, BROWN));
            animations[5] = door.bytes();
            Sheet lever = new Sheet();
            lever.action(lever.box(-7, -16, 14, 16, RED));
            lever.action(lever.box(-7, -16, 14, 16, GREEN));
            animations[6] = lever.bytes();
            Sheet far = new Sheet();
            // One piece of five 52-wide strips, 260 wide, shared by all three actions.
            int strip = far.piece(new int[][]{{0, 0, 52, 100, NAVY}, {52, 0, 52, 100, DARK}, {104, 0, 52, 100, NAVY},
                    {156, 0, 52, 100, DARK}, {208, 0, 52, 100, NAVY}});
            far.action(strip);
            far.action(strip);
            far.action(strip);
            animations[17] = far.bytes();
            Sheet ground = new Sheet();
            ground.action(ground.piece(new int[][]{{0, 0, 28, 4, GREEN}, {0, 4, 28, 38, BROWN}}));
            ground.action(ground.piece(new int[][]{{0, 0, 28, 4, GREEN}, {0, 4, 28, 10, BROWN}}));
            animations[18] = ground.bytes();
            Sheet hills = new Sheet();
            hills.action(hills.piece(new int[][]{{0, -40, 60, 40, DARK}, {60, -64, 50, 64, GREY}, {110, -30, 70, 30, DARK}}));
            animations[19] = hills.bytes();
            Sheet lock = new Sheet();
            lock.action(lock.box(-8, -22, 16, 22, GOLD));
            animations[21] = lock.bytes();
            Sheet chest = new Sheet();
            // The chest's only rect equals its box, so clip rect 0 covers exactly the drawn area.
            chest.action(chest.box(-10, -16, 20, 16, ORANGE, new int[]{-10, -16, 20, 16}));
            chest.action(chest.box(-10, -16, 20, 16, YELLOW, new int[]{-10, -16, 20, 16}));
            animations[22] = chest.bytes();
        }

        /**
         * Actions 0 idle, 1 walk, 2 jump or attack, 3 hurt, 4 dead; the player's are 0 idle, 1 walk,
         * 2 jump, 3-5 attacks, 6-8 skills, 9 hurt, 10 dead.
         */
        static byte[] fighter(int width, int height, int color, int shade, boolean player) {
            Sheet s = new Sheet();
            // Clip rect 0 of every standing frame is width wide and height tall, bottom-centred on
            // the drawing point.
            int[] body = {-width / 2, -height, width, height};
            s.action(s.box(-width / 2, -height, width, height, color, body));
            s.action(s.box(-width / 2, -height, width, height, color, body), s.box(-width / 2, -height + 2, width, height - 2, shade, body));
            if (player) {
                // Only the player gets a jump action, which moves its attacks to start at action
                // 3; an enemy's single attack is action 2.
                s.action(s.box(-width / 2, -height, width, height - 4, shade, body));
            }
            int attacks = player ? 6 : 1;
            for (int a = 0; a < attacks; a++) {
                // Reach is 22, 26 and 30 for the three normal attacks, and 40, 52 and 64 for the
                // player's three later ones, which also get a fourth frame.
                int reach = a < 3 ? 22 + a * 4 : 40 + (a - 3) * 12;
                int frames = a < 3 ? 3 : 4;
                int[] piece = new int[frames];
                for (int f = 0; f < frames; f++) {
                    if (f == 1) {
                        // Only frame 1 carries an attack rect. For the player's first attack
                        // (width 16, height 32) it is {8, -28, 22, 16}, starting at the body's
                        // right edge.
                        int[] hit = {width / 2, -height + 4, reach, a < 3 ? 16 : height};
                        piece[f] = s.piece(new int[][]{{-width / 2, -height, width, height, color},
                                {width / 2, -height + 10, reach, a < 3 ? 4 : 12, a < 3 ? WHITE : a == 3 ? ORANGE : a == 4 ? MAGENTA : YELLOW}}, body, hit);
                    } else {
                        piece[f] = s.box(-width / 2, -height, width, height, f == 0 ? shade : color, body);
                    }
                }
                s.action(piece);
            }
            s.action(s.box(-width / 2, -height, width, height, RED, body), s.box(-width / 2, -height, width, height, WHITE, body));
            // Dead frames lie flat, with the height used as width. The player's are 32 wide at x
            // -16 and thin from 10 to 6 to 2 pixels tall.
            s.action(s.box(-height / 2, -10, height, 10, color), s.box(-height / 2, -6, height, 6, shade), s.box(-height / 2, -2, height, 2, shade));
            return s.bytes();
        }

        /** Four moves (0 jump, 1 knockback, 2 dash, 3 enemy knockback), rows dx, dy, end flag, 50 steps each. */
        static short[] moveTable() {
            // The layout is move * 150 + row * 50 + step, with rows dx, dy and end flag: 4 * 3 *
            // 50 = 600 values. Steps past a list's end stay 0.
            short[] table = new short[4 * 3 * 50];
            int[][] dx = {{}, {6, 5, 4, 3, 2, 1}, {12, 12, 10, 10, 8, 6, 4, 2}, {8, 6, 4, 3, 2, 1}};
            int[][] dy = {{-11, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0}, {-4, -3, -1, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
                    {-5, -3, -1, 0, 0, 0}};
            for (int move = 0; move < 4; move++) {
                // A move lasts as long as its longer list. Move 0 has no dx values, so its length
                // comes from its 12 dy values.
                int length = Math.max(dx[move].length, dy[move].length);
                for (int step = 0; step < length; step++) {
                    table[move * 150 + step] = (short) (step < dx[move].length ? dx[move][step] : 0);
                    table[move * 150 + 50 + step] = (short) (step < dy[move].length ? dy[move][step] : 0);
                }
                // The flag marks the last step: move 1 lasts 6 steps, so index 150 + 100 + 5 = 255
                // is set. Lists must stay within 50 steps, or they run into the next row.
                table[move * 150 + 100 + length - 1] = 1;
            }
            return table;
        }

        /** Per enemy kind (types 10, 11, 12, 20, 21, 22): hp, attack, speed, sight, reach, cooldown, money, weight. */
        static short[] moveParams() {
            short[][] kinds = {{60, 12, 2, 120, 20, 24, 30, 0}, {90, 16, 2, 140, 22, 20, 50, 1}, {40, 8, 3, 160, 18, 16, 20, 0},
                    {240, 24, 1, 150, 30, 30, 200, 2}, {150, 20, 2, 140, 26, 22, 100, 1}, {300, 30, 1, 160, 30, 26, 300, 2}};
            // Ten slots per kind hold the eight listed values and then two zeros; kind k starts at
            // k * 10.
            short[] params = new short[60];
            for (int kind = 0; kind < kinds.length; kind++) {
                System.arraycopy(kinds[kind], 0, params, kind * 10, kinds[kind].length);
            }
            return params;
        }

        static byte[] pack(int level) {
            Level l = new Level(level);
            // The size block is two zero bytes, then columns and ROWS as u32be. Level 0 gives 00
            // 00, 00 00 00 64, 00 00 00 0F.
            ByteArrayOutputStream size = new ByteArrayOutputStream();
            size.write(0);
            size.write(0);
            u32be(size, l.columns);
            u32be(size, ROWS);
            return ResourceGenerator.pack(l.objects.toByteArray(), l.tiles, size.toByteArray(), l.script.toByteArray());
        }
    }

    /** One level: objects (13 i16 fields each, little-endian), the tile map and the script. */
    static final class Level {
        final int columns;
        final byte[] tiles;
        final ByteArrayOutputStream objects = new ByteArrayOutputStream();
        final ByteArrayOutputStream script = new ByteArrayOutputStream();

        Level(int level) {
            // Columns per level, 14 pixels each: level 0 is 100 columns, 1400 pixels wide.
            int[] widths = {100, 70, 70, 70, 70, 80, 110, 40};
            columns = widths[level];
            tiles = new byte[columns * Levels.ROWS];
            int width = columns * 14;
            // The rects of the first two objects span the whole level width.
            add(40, 0, 0, 10, 0, 0, 0, width, 210, 0, 0, 0, 2);
            add(43, 100, 150, 20, 0, 0, 0, width, 210, 0, 0, 0, 0);
            ground(0, columns);
            add(0, 40, Levels.GROUND, 150, 1, 0, 0, 0, 0, 0, 0, 0, 0);
            if (level == 6) {
                trigger(20, 236, 226);
                trigger(200, 237, 0);
                platform(20, 26, 8);
                enemy(10, 320, false);
                enemy(12, 380, false);
                trigger(430, 238, 0);
                lever(480, 5, 3);
                door(5, 540);
                trigger(590, 239, 0);
                // Answer 123 opens door 6, which is built on the next line.
                lock(640, 6, 123);
                door(6, 700);
                trigger(740, 240, 0);
                // The zone is 946 - 770 = 176 pixels wide, the width of the full-screen PNGs, and
                // needs 3 kills. The three enemies after it wait for it.
                zone(770, 946, 3);
                enemy(10, 840, true);
                enemy(10, 880, true);
                enemy(12, 910, true);
                chest(1000, 0, 0);
                trigger(1100, 242, 0);
                exit(1480);
            } else if (level == 0) {
                enemy(10, 300, false);
                enemy(11, 360, false);
                lever(460, 5, 2);
                door(5, 520);
                zone(600, 776, 4);
                enemy(11, 660, true);
                enemy(10, 700, true);
                enemy(12, 730, true);
                enemy(20, 760, true);
                chest(840, 1, 0);
                exit(1340);
            } else if (level == 7) {
                trigger(20, 0, 227);
                enemy(12, 260, false);
                enemy(12, 330, false);
                exit(500);
            } else {
                enemy(10, 300, false);
                enemy(level % 2 == 0 ? 11 : 12, 420, false);
                enemy(level > 2 ? 21 : 20, 600, false);
                chest(700, level % 2, level);
                // The exit sits 60 pixels before the end, so its 40-pixel rect stops 20 pixels
                // short. 70 columns give x 920 to 960 out of 980.
                exit(columns * 14 - 60);
            }
            // script steps: 0 wait, 1 text, 2 fade in, 3 fade out, 4 flash, 5 letterbox, 6 shake,
            // 7 countdown, 8 kill target, 9 message
            int[][] scripts = {{5, 24, 3, 0, 20, 0, 6, -6, 0, 9, 245, 0, 5, 0, 3, 7, 240, 0, 1, 3, 4},
                    {2, 255, 0, 3, 17, 0, 9, 246, 0, 1, 7, 8}, {2, 255, 0, 3, 17, 0, 9, 246, 0, 1, 9, 10},
                    {2, 255, 0, 3, 17, 0, 9, 246, 0, 1, 11, 12}, {2, 255, 0, 3, 17, 0, 9, 246, 0, 1, 13, 14},
                    {2, 255, 0, 3, 17, 0, 9, 246, 0, 1, 15, 16},
                    {3, 17, 0, 1, 0, 2}, {4, 20, 1, 8, 2, 0, 1, 5, 6}};
            // A u16be step count comes first. Each three-int step is then an opcode byte and two
            // u16be arguments: level 0's 21 ints make 7 steps, and its -6 goes out as FF FA.
            int[] steps = scripts[level];
            u16be(script, steps.length / 3);
            for (int i = 0; i < steps.length; i += 3) {
                script.write(steps[i]);
                u16be(script, steps[i + 1]);
                u16be(script, steps[i + 2]);
            }
        }

        void add(int... fields) {
            // A count byte, then each field as u16le. Every helper passes 13 fields, so each
            // object takes 27 bytes.
            objects.write(fields.length);
            for (int field : fields) {
                u16le(objects, field);
            }
        }

        void solid(int left, int top, int right, int bottom) {
            for (int row = top; row < bottom; row++) {
                for (int column = left; column < right; column++) {
                    // Tiles are row-major: column 5 of row 12 in a 100-column level is index 1205.
                    tiles[column + row * columns] = 20;
                }
            }
        }

        void ground(int left, int right) {
            // Rows 12-14 are solid under the whole span, and the object's rect runs from GROUND
            // down to 210.
            solid(left, 12, right, Levels.ROWS);
            add(41, left * 14, Levels.GROUND, 30, 0, left * 14, Levels.GROUND, right * 14, 210, 0, 0, 0, 0);
        }

        void platform(int left, int right, int row) {
            // A one-row platform: row 8 spans y 112 to 126. Its object ends with 1 where ground's
            // ends with 0.
            solid(left, row, right, row + 1);
            add(41, left * 14, row * 14, 30, 0, left * 14, row * 14, right * 14, row * 14 + 14, 0, 0, 0, 1);
        }

        /** An event trigger: shows dialog text, and names the area, once when the player walks in. */
        void trigger(int x, int text, int area) {
            // The rect is 30 pixels wide and runs the full height, 0 to 210; text and area are
            // bank 0 indices.
            add(2, x, Levels.GROUND, 100, 0, x, 0, x + 30, 210, text, area, 0, 0);
        }

        void enemy(int type, int x, boolean waitsForZone) {
            // A 20x40 rect centred on x above the ground; waitsForZone goes in field 9.
            add(type, x, Levels.GROUND, 150, 0, x - 10, Levels.GROUND - 40, x + 10, Levels.GROUND, waitsForZone ? 1 : 0, 0, 0, 0);
        }

        /** A switch opened by hits attacks, opening door doorId. */
        void lever(int x, int doorId, int hits) {
            // The rect matches the lever sheet's 14x16 box.
            add(4, x, Levels.GROUND, 50, 0, x - 7, Levels.GROUND - 16, x + 7, Levels.GROUND, doorId, hits, 0, 0);
        }

        void door(int id, int x) {
            // The door id goes in field 4, and the 14x56 rect matches the tallest door frame.
            add(3, x, Levels.GROUND, 50, id, x, Levels.GROUND - 56, x + 14, Levels.GROUND, 0, 0, 0, 0);
        }

        /** A digit lock: fire in front of it opens the lock screen; the right answer opens door doorId. */
        void lock(int x, int doorId, int answer) {
            // 243 is bank 0 index 236 + 7, the eighth dialog line.
            add(5, x, Levels.GROUND, 50, 0, x - 20, Levels.GROUND - 40, x + 20, Levels.GROUND, answer, 243, doorId, 0);
        }

        /** A camera zone: the camera stays between left and right until kills enemies fall. */
        void zone(int left, int right, int kills) {
            // The rect runs the full height from left to right, and kills goes in field 11.
            add(60, left, Levels.GROUND, 100, 0, left, 0, right, 210, 1, 0, kills, 0);
        }

        /** A chest, once per level: kind 0 gives skill book index, kind 1 item index. */
        void chest(int x, int kind, int index) {
            // kind and index go in fields 9 and 10; the rect matches the chest's 20x16 box.
            add(71, x, Levels.GROUND, 120, 0, x - 10, Levels.GROUND - 16, x + 10, Levels.GROUND, kind, index, 0, 0);
        }

        void exit(int x) {
            // A 40-pixel-wide, full-height rect starting at x.
            add(1, x, Levels.GROUND, 100, 0, x, 0, x + 40, 210, 0, 0, 0, 0);
        }
    }
}
