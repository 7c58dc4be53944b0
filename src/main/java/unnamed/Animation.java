/*
 * Parses a flag-driven binary resource into parallel arrays describing cells with pixel data,
 * tiles grouped into pieces, entries grouped under anchors, and per-frame colour lookup tables,
 * then decodes and draws them. loadFromBytes must run first; header flag bits select which
 * sections are present, and the sections are read in a fixed order. Drawing goes from drawEntry to
 * drawPiece to drawCell, and pieces can nest; each level XORs in its own flip bits and mirrors its
 * offsets. Cell pixels come from renderCache, filled by buildFrameCache, or are decoded on demand
 * through the lookup table of currentFrame into one static scratch buffer shared by all instances.
 * Static slot arrays hold sizing data that addMemoryUsage gathers before initFrameSlot allocates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Animation {
    /**
     * Header flag bit for per-cell pixel runs decoded through per-frame lookup tables.
     */
    private static final int PIXEL_FORMAT_SPARSE = 0x1000000;
    /**
     * Header flag bit for one image blob plus per-frame packed palette and index sections.
     */
    private static final int PIXEL_FORMAT_COMPRESSED = 0x20000000;

    /**
     * Cell data, one slot per cell; widths and heights are read as unsigned bytes, so each lies in
     * 0..255, and a zero side makes a cell draw nothing.
     */
    private int cellCount;
    private byte[] cellOriginX;
    private byte[] cellOriginY;
    public byte[] cellWidths;
    public byte[] cellHeights;
    /**
     * Set only with header bit 4: 0 for a plain cell, 1 or 2 for a cell whose record carried a 255
     * or 254 marker; decodeCell refuses any non-zero kind.
     */
    private byte[] cellKinds;
    /**
     * Allocated on the first marked cell, so it stays null when no cell carries a link.
     */
    private int[] cellLinks;

    private int pieceCount;
    /**
     * pieceSubCounts and pieceFirstIndex give each piece a run of tiles. pieceRunStarts is a
     * prefix sum with one extra slot, so piece i owns clip rects from pieceRunStarts[i] up to, but
     * not including, pieceRunStarts[i + 1].
     */
    private byte[] pieceSubCounts;
    private short[] pieceFirstIndex;
    private short[] pieceRunStarts;
    /**
     * Four shorts per rectangle: column, row, width, height; pieceBounds uses the same layout per
     * piece.
     */
    private short[] pieceClipRects;
    private short[] pieceBounds;

    /**
     * Tile arrays are indexed by the piece's pieceFirstIndex plus the tile's position in the
     * piece. Bit 16 of a tile flag marks a nested piece, its low nibble holds flips, and its top
     * two bits extend the id.
     */
    private byte[] tileIds;
    private short[] tileOffsetX;
    private short[] tileOffsetY;
    private byte[] tileFlags;

    /**
     * anchorStarts gives each anchor the index of its first entry in the entry arrays below.
     */
    private int anchorCount;
    private byte[] anchorTypes;
    public short[] anchorStarts;

    /**
     * Entry arrays share one index; the top two bits of a flip byte extend the tile id, and its
     * low nibble is XORed into the caller's flips.
     */
    byte[] entryTiles;
    private byte[] entryBlends;
    short[] entryOffsetX;
    private short[] entryOffsetY;
    byte[] entryFlipBits;

    /**
     * One colour table per frame, picked by currentFrame during decoding; entries keep alpha in
     * their top four bits.
     */
    private short[][] lookupTables;
    /**
     * tableCount records, each a palette section followed by an index section, copied into
     * pixelData by buildFrameCache.
     */
    private byte[] packedFrames;
    /**
     * Counts lookup tables in the sparse format or packed frames in the compressed one; it also
     * sizes renderCache.
     */
    private int tableCount;
    private int paletteSize;
    /**
     * Selects both the lookup table used by decodeCell and the renderCache row that drawCell
     * reads.
     */
    public int currentFrame;
    /**
     * Set when any loaded table entry has an alpha nibble below 15, or when a tint is applied;
     * uncached drawing passes it to the region drawer.
     */
    private boolean hasTransparency;

    private int formatFlags;
    /**
     * Selects the decoding loop in decodeCell; indexMask and indexShift are computed only for mode
     * 25840, where they split each byte into a table index and a run length.
     */
    private short compressionMode;
    private int indexMask;
    private int indexShift;

    /**
     * In the sparse format this holds all cells' encoded runs back to back, with rowOffsets giving
     * each cell's start; in the compressed format it holds the whole image blob.
     */
    private byte[] pixelData;
    private int[] rowOffsets;
    /**
     * Indexed by frame, then cell; each cell array is a private copy, unlike the scratch buffer
     * that decodeCell returns.
     */
    private short[][][] renderCache;
    /**
     * Static slots shared by every instance; only slot 3 is touched in this class.
     */
    private static Image[][] frameImages = new Image[4][];
    private static short[][] paletteCache = new short[4][];
    private static int[] memoryUsage = new int[4];
    private static int[] cacheCapacities = new int[4];
    /**
     * Created with 15000 entries on the first decode and reused by every instance, so a cell must
     * fit in 15000 pixels, and its contents stay valid only until the next decodeCell call.
     */
    private static short[] scratchPixels;

    /**
     * Fills the fields section by section. Any exception, such as an index past the end of
     * truncated data, is printed and leaves the fields read so far set and the rest unset.
     */
    final void loadFromBytes(byte[] data, int pos) {
        try {
            // The header fields are read from fixed positions while pos is advanced past them
            pos++; pos++; pos++;
            int val = data[2] & 0xFF; pos++; val += (data[3] & 0xFF) << 8;
            pos++; val += (data[4] & 0xFF) << 16; pos++; val += (data[5] & 0xFF) << 24;
            // With pos 0 on entry, pos has reached 6 here, right after the four little-endian flag
            // bytes at indices 2 to 5.
            this.formatFlags = val;
            if ((this.formatFlags & 1) != 0) {
                // The cell count is two little-endian bytes, again read at the fixed indices 6 and
                // 7.
                pos++; val = data[6] & 0xFF; pos++; val += (data[7] & 0xFF) << 8;
                this.cellCount = val;
                if (this.cellCount > 0) {
                    if ((this.formatFlags & 2) != 0) {
                        this.cellOriginX = new byte[this.cellCount];
                        this.cellOriginY = new byte[this.cellCount];
                    }
                    this.cellWidths = new byte[this.cellCount];
                    this.cellHeights = new byte[this.cellCount];
                    if ((this.formatFlags & 4) != 0) {
                        this.cellKinds = new byte[this.cellCount];
                    }
                    if ((this.formatFlags & 4) != 0) {
                        // With bit 4 set, every record starts with a marker byte. A 255 or 254 is
                        // followed by a four-byte little-endian link, then width and height, 7
                        // bytes in all; any other value is skipped before width and height, 3
                        // bytes in all.
                        for (int i = 0; i < this.cellCount; i++) {
                            val = data[pos++] & 0xFF;
                            if (val == 255) {
                                if (this.cellLinks == null) {
                                    this.cellLinks = new int[this.cellCount];
                                }
                                this.cellKinds[i] = 1;
                                this.cellLinks[i] = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + ((data[pos + 2] & 0xFF) << 16)
                                        + ((data[pos + 3] & 0xFF) << 24);
                                pos += 4; this.cellWidths[i] = data[pos++]; this.cellHeights[i] = data[pos++];
                            } else if (val == 254) {
                                if (this.cellLinks == null) {
                                    this.cellLinks = new int[this.cellCount];
                                }
                                this.cellKinds[i] = 2;
                                this.cellLinks[i] = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + ((data[pos + 2] & 0xFF) << 16)
                                        + ((data[pos + 3] & 0xFF) << 24);
                                pos += 4; this.cellWidths[i] = data[pos++]; this.cellHeights[i] = data[pos++];
                            } else {
                                this.cellKinds[i] = 0;
                                this.cellWidths[i] = data[pos++]; this.cellHeights[i] = data[pos++];
                            }
                        }
                    } else {
                        // Without bit 4, a record is width and height, preceded by an origin X
                        // byte and an origin Y byte when bit 2 is set.
                        for (int i = 0; i < this.cellCount; i++) {
                            if ((this.formatFlags & 2) != 0) {
                                this.cellOriginX[i] = data[pos++]; this.cellOriginY[i] = data[pos++];
                            }
                            this.cellWidths[i] = data[pos++]; this.cellHeights[i] = data[pos++];
                        }
                    }
                }
            }
            if ((this.formatFlags & 256) != 0) {
                // Each count is two little-endian bytes, so a section holds at most 65535 records.
                val = data[pos++] & 0xFF; val += (data[pos++] & 0xFF) << 8;
                int n = val;
                if (n > 0) {
                    this.tileIds = new byte[n]; this.tileOffsetX = new short[n]; this.tileOffsetY = new short[n]; this.tileFlags = new byte[n];
                    // Six bytes per tile: the id, then X and Y as little-endian 16-bit values cast
                    // to short, so 0xFF 0xFF reads as -1, then the flag byte.
                    for (int i = 0; i < n; i++) {
                        this.tileIds[i] = data[pos++];
                        this.tileOffsetX[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        this.tileOffsetY[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        this.tileFlags[i] = data[pos++];
                    }
                }
                val = data[pos++] & 0xFF; val += (data[pos++] & 0xFF) << 8;
                n = val;
                if (n > 0) {
                    // Eight bytes per clip rect, stored starting at four times its index.
                    this.pieceClipRects = new short[n << 2];
                    for (int i = 0; i < n; i++) {
                        this.pieceClipRects[i << 2] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        this.pieceClipRects[(i << 2) + 1] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        this.pieceClipRects[(i << 2) + 2] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        this.pieceClipRects[(i << 2) + 3] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                }
                val = data[pos++] & 0xFF; val += (data[pos++] & 0xFF) << 8;
                this.pieceCount = val;
                if (this.pieceCount > 0) {
                    this.pieceSubCounts = new byte[this.pieceCount];
                    this.pieceFirstIndex = new short[this.pieceCount];
                    int base = 0;
                    this.pieceRunStarts = new short[this.pieceCount + 1];
                    this.pieceRunStarts[0] = 0;
                    for (int i = 0; i < this.pieceCount; i++) {
                        this.pieceSubCounts[i] = data[pos++];
                        this.pieceFirstIndex[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        // The run length byte is added as a signed value; lengths 2 then 3 give
                        // run starts 0, 2 and 5.
                        base += data[pos++];
                        this.pieceRunStarts[i + 1] = (short)base;
                    }
                    // The bounds follow all piece records rather than sitting between them.
                    this.pieceBounds = new short[this.pieceCount << 2];
                    for (int i = 0; i < this.pieceCount; i++) {
                        this.pieceBounds[i << 2] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        this.pieceBounds[(i << 2) + 1] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        this.pieceBounds[(i << 2) + 2] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        this.pieceBounds[(i << 2) + 3] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                }
            }
            if ((this.formatFlags & 65536) != 0) {
                val = data[pos++] & 0xFF; val += (data[pos++] & 0xFF) << 8;
                int n = val;
                if (n > 0) {
                    this.entryTiles = new byte[n]; this.entryBlends = new byte[n];
                    this.entryOffsetX = new short[n]; this.entryOffsetY = new short[n]; this.entryFlipBits = new byte[n];
                    // Seven bytes per entry: tile, blend, X, Y, then the flip byte.
                    for (int i = 0; i < n; i++) {
                        this.entryTiles[i] = data[pos++]; this.entryBlends[i] = data[pos++];
                        this.entryOffsetX[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        this.entryOffsetY[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        this.entryFlipBits[i] = data[pos++];
                    }
                }
                val = data[pos++] & 0xFF; val += (data[pos++] & 0xFF) << 8;
                this.anchorCount = val;
                if (this.anchorCount > 0) {
                    this.anchorTypes = new byte[this.anchorCount];
                    this.anchorStarts = new short[this.anchorCount];
                    // Three bytes per anchor: the type, then a little-endian start index into the
                    // entry arrays.
                    for (int i = 0; i < this.anchorCount; i++) {
                        this.anchorTypes[i] = data[pos++];
                        this.anchorStarts[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                }
            }
            if ((this.formatFlags & PIXEL_FORMAT_SPARSE) != 0) {
                int headerSize = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                // Table count and table size are single bytes; a size byte of 0 stands for 256
                // entries.
                this.tableCount = data[pos++] & 0xFF;
                int tableSize = data[pos++] & 0xFF;
                if (tableSize == 0) tableSize = 256;
                this.lookupTables = new short[this.tableCount][];
                for (int t = 0; t < this.tableCount; t++) {
                    // Every table is allocated even when its contents are not stored, and then all
                    // its entries are zero.
                    this.lookupTables[t] = new short[tableSize];
                    // Table contents are only stored for this marker
                    if (headerSize == 17476) {
                        for (int i = 0; i < tableSize; i++) {
                            int raw = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                            // An entry whose top four bits are not all set has partial alpha and
                            // switches on transparency for the whole animation.
                            if ((raw & 61440) != 61440) this.hasTransparency = true;
                            this.lookupTables[t][i] = (short)raw;
                        }
                    }
                }
                this.compressionMode = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (this.compressionMode == 25840) {
                    // Counts the bits needed for the highest index. A 16-entry table gives
                    // indexShift 4 and indexMask 15; a 256-entry table gives 8 and 255, which
                    // leaves no bits for a run length.
                    int v = tableSize - 1;
                    this.indexMask = 1;
                    this.indexShift = 0;
                    while (v != 0) {
                        v >>= 1;
                        this.indexMask <<= 1;
                        this.indexShift++;
                    }
                    this.indexMask--;
                }
                // Each cell's run is two little-endian length bytes followed by that many data
                // bytes. A first pass with its own cursor sums the lengths to size pixelData and
                // records each cell's start; lengths 10 and 4 give offsets 0 and 10 and a total of
                // 14. The second pass then copies the data.
                if (this.cellCount > 0) {
                    this.rowOffsets = new int[this.cellCount];
                    int total = 0;
                    int save = pos;
                    for (int i = 0; i < this.cellCount; i++) {
                        int len = (data[save++] & 0xFF) + ((data[save++] & 0xFF) << 8);
                        this.rowOffsets[i] = total;
                        save += len;
                        total += len;
                    }
                    this.pixelData = new byte[total];
                    for (int i = 0; i < this.cellCount; i++) {
                        int len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                        System.arraycopy(data, pos, this.pixelData, this.rowOffsets[i], len);
                        pos += len;
                    }
                }
            }
            if ((this.formatFlags & PIXEL_FORMAT_COMPRESSED) != 0) {
                // The blob is copied whole into pixelData, replacing any sparse runs read above.
                int blobSize = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                this.pixelData = new byte[blobSize];
                System.arraycopy(data, pos, this.pixelData, 0, blobSize);
                pos += blobSize;
                this.tableCount = data[pos++] & 0xFF;
                this.paletteSize = data[pos++] & 0xFF;
                if (this.paletteSize == 0) this.paletteSize = 256;
                // Each packed frame is a palette section of three bytes per colour plus four, then
                // an index section of one byte per colour plus four; a 16-colour palette gives 52
                // plus 20, so 72 bytes per frame.
                int dataSize = this.paletteSize * 3 + 4;
                int indexBytes = this.paletteSize + 4;
                this.packedFrames = new byte[this.tableCount * (dataSize + indexBytes)];
                System.arraycopy(data, pos, this.packedFrames, 0, this.tableCount * (dataSize + indexBytes));
            }
            Sound.collectGarbage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After this, decodeCell returns null, so only cells already in renderCache still draw;
     * buildFrameCache reads pixelData and so has to run before this call.
     */
    final void clearDecodedData() {
        this.pixelData = null;
        this.rowOffsets = null;
        if ((this.formatFlags & PIXEL_FORMAT_COMPRESSED) != 0) {
            this.packedFrames = null;
        }
        Sound.collectGarbage();
    }

    /**
     * Decodes frame frameNum ahead of time into renderCache so drawCell can skip decoding.
     * maxCells is the last cell index to cover, and -1 means all cells; frameNum must be below
     * tableCount.
     */
    final void buildFrameCache(int frameNum, int atlasIndex, int maxCells) {
        if (maxCells == -1) maxCells = this.cellCount - 1;
        if (this.renderCache == null) {
            this.renderCache = new short[this.tableCount][][];
        }
        if ((this.formatFlags & PIXEL_FORMAT_SPARSE) != 0) {
            if (this.renderCache[frameNum] == null) {
                this.renderCache[frameNum] = new short[this.cellCount][];
            }
            // decodeCell reads the table of currentFrame, so the frame is swapped in for the loop
            // and restored after it.
            int save = this.currentFrame;
            this.currentFrame = frameNum;
            for (int i = 0; i <= maxCells; i++) {
                int w = this.cellWidths[i] & 0xff;
                int h = this.cellHeights[i] & 0xff;
                if (w > 0 && h > 0) {
                    short[] pixels = decodeCell(i, 0);
                    if (pixels != null) {
                        // Copied because decodeCell hands back the shared scratch buffer, which
                        // the next cell would overwrite. Cells with a zero side or a non-zero kind
                        // keep a null slot and are decoded at draw time.
                        this.renderCache[frameNum][i] = PixelRenderer.copyPixels(pixels, w, h);
                    }
                }
            }
            this.currentFrame = save;
        }
        if ((this.formatFlags & PIXEL_FORMAT_COMPRESSED) != 0) {
            if (this.renderCache[frameNum] == null) {
                this.renderCache[frameNum] = new short[1][];
            }
            // The frame's palette section is patched into the blob at byte 41 and its index
            // section 8 bytes past the palette's end, then the blob is decoded as one image into
            // slot 0. For a 16-colour palette, frame 2's sections start at 144 and 196 in
            // packedFrames and land at 41 and 101.
            int palSize = this.paletteSize * 3 + 4;
            int indexSize = this.paletteSize + 4;
            System.arraycopy(this.packedFrames, frameNum * (palSize + indexSize), this.pixelData, 41, palSize);
            System.arraycopy(this.packedFrames, frameNum * (palSize + indexSize) + palSize, this.pixelData, 41 + palSize + 8, indexSize);
            this.renderCache[frameNum][0] = PixelRenderer.decodeImage(this.pixelData, 0, this.pixelData.length);
        }
        Sound.collectGarbage();
    }

    // Decodes a cell through the current lookup table into the shared scratch buffer
    private short[] decodeCell(int cellIndex, int flipFlags) {
        // Null tells callers to draw nothing; this happens when no pixel runs are loaded or when
        // the cell has a link kind.
        if (this.pixelData == null || this.rowOffsets == null) return null;
        if ((this.formatFlags & 4) != 0 && this.cellKinds[cellIndex] != 0) return null;
        int w = this.cellWidths[cellIndex] & 0xff;
        int h = this.cellHeights[cellIndex] & 0xff;
        if (scratchPixels == null) {
            scratchPixels = new short[15000];
        }
        short[] pixels = scratchPixels;
        short[] lut = this.lookupTables[this.currentFrame];
        if (lut == null) return null;
        byte[] src = this.pixelData;
        int srcPtr = this.rowOffsets[cellIndex];
        int pixIdx = 0;
        int total = w * h;
        int runLen;
        short lutIdx;
        int count;
        // In mode 25840, the low indexShift bits of each byte pick the colour and the high bits
        // give a run length, and the colour is written length plus one times; with 16-entry
        // tables, byte 0x35 gives four pixels of entry 5.
        if (this.compressionMode == 25840) {
            while (pixIdx < total) {
                count = src[srcPtr++] & 0xff;
                lutIdx = lut[count & this.indexMask];
                runLen = count >> this.indexShift;
                int n = runLen;
                while (n-- >= 0) {
                    pixels[pixIdx++] = lutIdx;
                }
            }
        } else if (this.compressionMode == 10225) {
            // In mode 10225, a byte above 127 repeats the colour named by the next byte (byte
            // minus 128) times, so 0x83 0x07 gives three pixels of entry 7; a lower byte is itself
            // the index of one pixel.
            while (pixIdx < total) {
                count = src[srcPtr++] & 0xff;
                if (count > 127) {
                    lutIdx = lut[src[srcPtr++] & 0xff];
                    count -= 128;
                    int n = count;
                    while (n-- > 0) {
                        pixels[pixIdx++] = lutIdx;
                    }
                } else {
                    pixels[pixIdx++] = lut[count];
                }
            }
        } else if (this.compressionMode == 22258) {
            // In mode 22258, a byte above 127 is followed by (byte minus 128) literal indices; a
            // lower byte is a repeat count for the single index after it. So 0x02 0x09 gives two
            // pixels of entry 9, and a count of 0 consumes an index but writes nothing.
            while (pixIdx < total) {
                count = src[srcPtr++] & 0xff;
                if (count > 127) {
                    count -= 128;
                    int n = count;
                    while (n-- > 0) {
                        pixels[pixIdx++] = lut[src[srcPtr++] & 0xff];
                    }
                } else {
                    lutIdx = lut[src[srcPtr++] & 0xff];
                    int n = count;
                    while (n-- > 0) {
                        pixels[pixIdx++] = lutIdx;
                    }
                }
            }
        } else if (this.compressionMode == 5632) {
            // Packed modes unpack the most significant bits first: two 4-bit indices per byte
            // here, four 2-bit ones in mode 1024, eight single bits in mode 512, and one whole
            // byte in mode 22018. The loops test only between bytes, so when w*h is not a multiple
            // of the group size, the last byte also fills slots past the cell in the scratch
            // buffer.
            while (pixIdx < total) {
                pixels[pixIdx++] = lut[(src[srcPtr] >> 4) & 15];
                pixels[pixIdx++] = lut[src[srcPtr] & 15];
                srcPtr++;
            }
        } else if (this.compressionMode == 1024) {
            while (pixIdx < total) {
                pixels[pixIdx++] = lut[(src[srcPtr] >> 6) & 3];
                pixels[pixIdx++] = lut[(src[srcPtr] >> 4) & 3];
                pixels[pixIdx++] = lut[(src[srcPtr] >> 2) & 3];
                pixels[pixIdx++] = lut[src[srcPtr] & 3];
                srcPtr++;
            }
        } else if (this.compressionMode == 512) {
            while (pixIdx < total) {
                pixels[pixIdx++] = lut[(src[srcPtr] >> 7) & 1];
                pixels[pixIdx++] = lut[(src[srcPtr] >> 6) & 1];
                pixels[pixIdx++] = lut[(src[srcPtr] >> 5) & 1];
                pixels[pixIdx++] = lut[(src[srcPtr] >> 4) & 1];
                pixels[pixIdx++] = lut[(src[srcPtr] >> 3) & 1];
                pixels[pixIdx++] = lut[(src[srcPtr] >> 2) & 1];
                pixels[pixIdx++] = lut[(src[srcPtr] >> 1) & 1];
                pixels[pixIdx++] = lut[src[srcPtr] & 1];
                srcPtr++;
            }
        } else if (this.compressionMode == 22018) {
            while (pixIdx < total) {
                pixels[pixIdx++] = lut[src[srcPtr++] & 0xff];
            }
        }
        // Flip bit 1 mirrors each row in place by swapping columns from both ends inward; with w =
        // 4, columns 0 and 3 trade places, then 1 and 2.
        if ((flipFlags & 1) != 0) {
            int halfW = w - 1;
            int left = 0;
            int right = halfW;
            while (left < right) {
                int pos = 0;
                while (pos < total) {
                    short tmp = pixels[pos + left];
                    pixels[pos + left] = pixels[pos + right];
                    pixels[pos + right] = tmp;
                    pos += w;
                }
                left++;
                right--;
            }
        }
        // Flip bit 2 swaps whole rows from top and bottom inward; with h = 3, rows 0 and 2 trade
        // places and row 1 stays.
        if ((flipFlags & 2) != 0) {
            int top = 0;
            int bottom = (h - 1) * w;
            while (top < bottom) {
                for (int x = 0; x < w; x++) {
                    short tmp = pixels[top + x];
                    pixels[top + x] = pixels[bottom + x];
                    pixels[bottom + x] = tmp;
                }
                top += w;
                bottom -= w;
            }
        }
        return pixels;
    }

    final int getCellCount() { return this.cellCount; }
    /**
     * An anchor's entries start at anchorStarts[idx], so key is the entry's position within that
     * anchor.
     */
    final int getEntryBlend(int idx, int key) { return this.entryBlends[this.anchorStarts[idx] + key] & 0xFF; }
    final int getAnchorType(int idx) { return this.anchorTypes[idx] & 0xFF; }
    /**
     * The top two bits of the flip byte become bits 8 and 9 of the id, making a key of at most
     * 1023; tile 5 with flip byte 0x40 gives 261.
     */
    final int getEntryTile(int idx, int key) { return (this.entryTiles[this.anchorStarts[idx] + key] & 0xFF) | ((this.entryFlipBits[this.anchorStarts[idx] + key] & 0xC0) << 2); }
    /**
     * Builds the key the same way for the key-th tile of piece idx.
     */
    final int getPieceTile(int idx, int key) { return (this.tileIds[this.pieceFirstIndex[idx] + key] & 0xFF) | ((this.tileFlags[this.pieceFirstIndex[idx] + key] & 0xC0) << 2); }

    /**
     * The entry's offset is added on a mirrored axis and subtracted otherwise, starting from zero
     * rather than from x and y. The piece rectangle then gets the entry's flip nibble XORed into
     * flags; & binds tighter than ^, so only the low four flip bits take part.
     */
    final void computeEntryRect(short[] result, int idx, int key, int offset, int flags, int x, int y) {
        int pos = this.anchorStarts[idx] + key;
        int pieceKey = (this.entryTiles[pos] & 0xFF) | ((this.entryFlipBits[pos] & 0xC0) << 2);
        int dx = 0;
        int dy = 0;
        if ((flags & 1) != 0) dx += this.entryOffsetX[pos]; else dx -= this.entryOffsetX[pos];
        if ((flags & 2) != 0) dy += this.entryOffsetY[pos]; else dy -= this.entryOffsetY[pos];
        computePieceRect(result, pieceKey, offset, flags ^ this.entryFlipBits[pos] & 15, dx, dy);
    }

    /**
     * Writes left, top, right and bottom into result. With offset -1, the piece's stored bounds
     * are shifted by x and y; otherwise offset picks one clip rect from the piece's run, and an
     * offset past the run yields an all-zero rect.
     */
    final void computePieceRect(short[] result, int idx, int offset, int flags, int x, int y) {
        if (offset != -1) {
            int sub = this.pieceRunStarts[idx];
            offset += sub;
            if (this.pieceRunStarts[idx + 1] <= offset) {
                result[3] = 0;
                result[2] = 0;
                result[1] = 0;
                result[0] = 0;
                return;
            }
            sub = offset;
            offset <<= 2;
            int col = this.pieceClipRects[offset++];
            int row = this.pieceClipRects[offset++];
            int w = this.pieceClipRects[offset++] & 0xff;
            int h = this.pieceClipRects[offset] & 0xff;
            int subCol;
            // On a mirrored axis the rect's far edge becomes the near one. With x 10, col 3 and w
            // 5, the left edge is -7 unmirrored and -18 mirrored, with the right edge 5 further
            // on; w and h use only their low eight bits.
            if ((flags & 1) != 0) subCol = x + (col + w); else subCol = x - col;
            int subRow;
            if ((flags & 2) != 0) subRow = y + (row + h); else subRow = y - row;
            result[0] = (short)(-subCol);
            result[1] = (short)(-subRow);
            result[2] = (short)(result[0] + w);
            result[3] = (short)(result[1] + h);
        } else {
            int sub = idx << 2;
            result[0] = (short)(this.pieceBounds[sub++] - x);
            result[1] = (short)(this.pieceBounds[sub++] - y);
            result[2] = (short)(result[0] + this.pieceBounds[sub++]);
            result[3] = (short)(result[1] + this.pieceBounds[sub]);
        }
    }

    /**
     * Cells get no origin offset here: the rect runs from 0,0 to the cell's width and height.
     */
    final void computeCellRect(short[] result, int idx) {
        result[0] = 0;
        result[1] = 0;
        result[2] = (short)(this.cellWidths[idx] & 0xff);
        result[3] = (short)(this.cellHeights[idx] & 0xff);
    }

    /**
     * x and y are the screen anchor and dx and dy extra offsets; the entry offset, mirrored by
     * flags, is subtracted from the anchor before the piece is drawn. With x 100, dx 0 and an
     * entry X of 8, the piece starts at 108 unmirrored and at 92 mirrored.
     */
    final void drawEntry(Graphics g, int idx, int offset, int x, int y, int flags, int dx, int dy) {
        int pos = this.anchorStarts[idx] + offset;
        int pieceKey = this.entryTiles[pos] & 0xFF | ((this.entryFlipBits[pos] & 0xC0) << 2);
        int drawX = 0, drawY = 0;
        if ((flags & 1) != 0) drawX = dx + this.entryOffsetX[pos]; else drawX = dx - this.entryOffsetX[pos];
        if ((flags & 2) != 0) drawY = dy + this.entryOffsetY[pos]; else drawY = dy - this.entryOffsetY[pos];
        drawPiece(g, pieceKey, x - drawX, y - drawY, flags ^ this.entryFlipBits[pos] & 15, drawX, drawY);
    }

    /**
     * Here offset and flags carry the screen X and Y, and dx carries the flip bits; dy and col are
     * only handed on to nested pieces. Each tile is placed at the base point plus its offset,
     * negated on a mirrored axis.
     */
    final void drawPiece(Graphics g, int idx, int offset, int flags, int dx, int dy, int col) {
        int count = this.pieceSubCounts[idx] & 0xFF;
        for (int pos = 0; pos < count; pos++) {
            int subIdx = this.pieceFirstIndex[idx] + pos;
            int pieceFlags = this.tileFlags[subIdx] & 0xFF;
            int pieceKey = (this.tileIds[subIdx] & 0xFF) | ((this.tileFlags[subIdx] & 0xC0) << 2);
            int drawX, drawY;
            if ((dx & 1) != 0) drawX = offset - this.tileOffsetX[subIdx]; else drawX = offset + this.tileOffsetX[subIdx];
            if ((dx & 2) != 0) drawY = flags - this.tileOffsetY[subIdx]; else drawY = flags + this.tileOffsetY[subIdx];
            // Bit 16 marks a nested piece, which is drawn recursively with the tile's flip nibble
            // XORed in.
            if ((pieceFlags & 16) != 0) {
                drawPiece(g, pieceKey, drawX, drawY, dx ^ pieceFlags & 0xF, dy, col);
            } else {
                // A mirrored cell is shifted back by its size so it ends at the tile point: base X
                // 50, tile X 10 and width 8 place it at 32 to 39.
                if ((dx & 1) != 0) drawX -= this.cellWidths[pieceKey] & 0xFF;
                if ((dx & 2) != 0) drawY -= this.cellHeights[pieceKey] & 0xFF;
                drawCell(g, pieceKey, drawX, drawY, dx ^ pieceFlags & 0xF);
            }
        }
    }

    /**
     * offset and flags are the screen X and Y, and dx holds the flip bits; out-of-range indices
     * and empty cells draw nothing.
     */
    final void drawCell(Graphics g, int idx, int offset, int flags, int dx) {
        if (idx >= 0 && idx < this.cellCount) {
            int w = this.cellWidths[idx] & 0xFF;
            int h = this.cellHeights[idx] & 0xFF;
            if (w <= 0 || h <= 0) return;
            short[] pixels = null;
            // A cached frame is used when present; otherwise the cell is decoded with its flips
            // applied during decoding.
            if (this.renderCache != null && this.renderCache[this.currentFrame] != null) {
                pixels = this.renderCache[this.currentFrame][idx];
            }
            if (pixels == null) {
                pixels = decodeCell(idx, dx);
                if (pixels != null) {
                    // Only the left and top edges are clipped here. A cell wholly left of or above
                    // 0 is skipped; for a negative position the hidden rows or columns are skipped
                    // in the source, while scanLen keeps the full row stride. With w 10 and h 6 at
                    // -3, -2, drawing starts at source index 23 with a 7 by 4 region at 0, 0.
                    if (w + offset <= 0 || h + flags <= 0) return;
                    int srcOffset = 0;
                    int scanLen = w;
                    if (flags < 0) {
                        srcOffset = 0 - (flags * w);
                        h += flags;
                        flags = 0;
                    }
                    if (offset < 0) {
                        srcOffset -= offset;
                        w += offset;
                        offset = 0;
                    }
                    PixelRenderer.drawPixelRegion(g, pixels, srcOffset, scanLen, offset, flags, w, h, this.hasTransparency);
                }
                return;
            }
            // Cached pixels are unflipped, so flip bits 1 and 2 map to draw modes 0 to 3, where
            // bit 1 adds 2 and bit 2 adds 1; with bit 4 set, nothing is drawn on this path.
            if ((dx & 1) != 0) {
                if ((dx & 2) != 0) {
                    if ((dx & 4) == 0) {
                        PixelRenderer.drawRotated(g, pixels, w, h, 3, offset, flags);
                    }
                } else if ((dx & 4) == 0) {
                    PixelRenderer.drawRotated(g, pixels, w, h, 2, offset, flags);
                }
            } else if ((dx & 2) != 0) {
                if ((dx & 4) == 0) {
                    PixelRenderer.drawRotated(g, pixels, w, h, 1, offset, flags);
                }
            } else if ((dx & 4) == 0) {
                PixelRenderer.drawRotated(g, pixels, w, h, 0, offset, flags);
            }
        }
    }

    /**
     * Transparency is switched on so uncached drawing passes true to the region drawer. For
     * example, colour 0xFF8800 gives 0xF80, so entry 0x8123 becomes 0x8F80.
     */
    final void applyTint(int idx, int color) {
        this.hasTransparency = true;
        // The tint's colour in the 4444 format of the lookup tables, without alpha
        int r = (color >> 12 & 0xF00) | (color >> 8 & 0xF0) | (color >> 4 & 0xF);
        // Table idx is recoloured in place, each entry keeping its alpha; the magenta key stays
        short[] colors = this.lookupTables[idx];
        for (int i = 0; i < colors.length; i++) {
            if ((colors[i] & 0xFFF) != 0xF0F) {
                colors[i] = (short)(colors[i] & 0xF000 | r);
            }
        }
    }

    /**
     * Only the top nibble of alpha is kept: alpha 0x80 turns entry 0xF123 into 0x8123, and fully
     * clear entries stay clear.
     */
    final void applyAlphaLevel(int idx, int alpha) {
        int a = alpha & 0xFF;
        // Every entry of table idx that is not see-through or the magenta key gets the alpha
        short[] colors = this.lookupTables[idx];
        for (int i = 0; i < colors.length; i++) {
            if ((colors[i] & 0xFFF) != 0xF0F && (colors[i] & 0xF000) != 0) {
                colors[i] = (short)((a >> 4) << 12 | colors[i] & 0xFFF);
            }
        }
    }

    /**
     * Both arguments are ignored. Slot 3 always gets a 100-entry cache filled with -1 and an image
     * array sized by the usage summed so far, so every addMemoryUsage call has to come first.
     */
    static void initFrameSlot(int idx, int count) {
        cacheCapacities[3] = 100;
        paletteCache[3] = new short[100];
        for (int i = 0; i < paletteCache[3].length; i++) {
            paletteCache[3][i] = -1;
        }
        frameImages[3] = new Image[memoryUsage[3]];
    }

    /**
     * Adds one slot per table per cell, so 2 tables of 30 cells add 60; tableCount and cellCount
     * come from loadFromBytes, which has to run first, and idx is ignored.
     */
    final void addMemoryUsage(int idx) {
        memoryUsage[3] += this.tableCount * this.cellCount;
    }
}
