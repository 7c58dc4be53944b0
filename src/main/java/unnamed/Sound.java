/*
 * Static helpers for packed resource files, one saved record, big-endian ints and bit flags in
 * byte arrays, rectangle tests and random numbers. A pack is opened with openPack, read with
 * readEntry, readInt and skip, which all move one shared read position, and released with
 * closePack; because the pack, its header size and the position are static, one pack is open at a
 * time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

// 资源包, 存档, 字节与矩形的一些静态函数
public final class Sound {
    private static byte[] pack;

    private static int packEntries;

    private static int packPosition;

    private static final Random randomizer = new Random();

    /**
     * A pack is a u16 entry count, then count + 1 u32 offsets into the data that follows, all
     * big-endian.
     */
    public static void openPack(String name) {
        pack = readFile(name);
        // Size of the header, which is where entry data begins: a count of 3 gives 2 + 4 * 4 = 18.
        packEntries = 2 + (((pack[0] & 0xff) << 8) + (pack[1] & 0xff) + 1) * 4;
        packPosition = packEntries;
    }

    /** Returns entry index and leaves the read position at its end. */
    public static byte[] readEntry(int index) {
        // Entry index's offsets sit at 2 + index * 4 and the four bytes after; the second is where
        // the next entry starts, which is why the header holds count + 1 offsets.
        packPosition = 2 + index * 4;
        int start = packEntries + readInt();
        int end = packEntries + readInt();
        byte[] entry = new byte[end - start];
        System.arraycopy(pack, start, entry, 0, entry.length);
        packPosition = end;
        return entry;
    }

    public static void skip(int count) {
        packPosition += count;
    }

    public static int readInt() {
        int value = getInt(pack, packPosition);
        packPosition += 4;
        return value;
    }

    public static void closePack() {
        pack = null;
    }

    public static byte[] readFile(String name) {
        try {
            return readStream(name.getClass().getResourceAsStream(name));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** Reads a stream to its end and closes it. */
    static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Writes data to record 1 of the store, or reads record 1 into data. A read that finds no
     * record marks a new game.
     */
    public static void recordStore(String name, byte[] data, boolean write) {
        RecordStore store = null;
        try {
            // Passing true creates a missing store, so a first read finds it empty.
            store = RecordStore.openRecordStore(name, true);
            if (write) {
                // In a new store the first added record gets ID 1, the ID that later writes
                // replace and reads fetch.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (store.getNumRecords() == 0) {
                GameScreen.newGameFlag = true;
            } else {
                byte[] record = store.getRecord(1);
                // Copies at most data.length bytes; a shorter record leaves the rest of data as it
                // was.
                System.arraycopy(record, 0, data, 0, Math.min(record.length, data.length));
            }
        } catch (Exception ex) {
            // Errors are printed and not rethrown, so the caller cannot tell a failed save or
            // load.
            ex.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    public static byte getByte(byte[] data, int offset) {
        return data[offset];
    }

    public static void putByte(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
    }

    public static int getInt(byte[] data, int offset) {
        // Each byte is masked with 0xff so a negative byte does not spread its sign bits into the
        // higher bytes.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    public static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static boolean isBitSet(byte[] bits, int index) {
        // Bits count from the low bit of byte 0: index 10 is bit 2 of byte 1.
        return (bits[index >> 3] & 1 << (index & 7)) != 0;
    }

    public static void setBit(byte[] bits, int index, boolean on) {
        if (on) {
            bits[index >> 3] |= 1 << (index & 7);
        } else {
            bits[index >> 3] &= ~(1 << (index & 7));
        }
    }

    public static boolean contains(int px, int py, int x, int y, int width, int height) {
        // Right and bottom edges are outside: with x 0 and width 10, px 9 is inside and px 10 is
        // not.
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    // 矩形为 左, 上, 右, 下
    public static boolean intersects(short[] a, short[] b) {
        if (a == null || b == null) {
            return false;
        }
        // Strict comparisons mean rectangles that only share an edge do not intersect.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** A number from min to max, both included. */
    public static int random(int min, int max) {
        // The unsigned shift makes the value non-negative before the modulo; random(2, 5) takes it
        // modulo 4 and adds 2, giving 2 to 5.
        return min + (randomizer.nextInt() >>> 1) % (max - min + 1);
    }

    public static void log(String message) {
        System.out.println(message);
    }

    public static void collectGarbage() {
        System.gc();
    }

    // 停止音乐 (这个版本没有音乐)
    public static void stop() {
    }
}
