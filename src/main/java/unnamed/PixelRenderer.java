/*
 * Thin wrappers over the Nokia DirectGraphics API for 16-bit ARGB 4444 pixel arrays. decodeImage
 * turns encoded image bytes into such an array, copyPixels duplicates one, and the two draw
 * methods copy an array onto a Graphics, one of them with a flip or rotation. Both draw methods
 * fetch the DirectGraphics for the given Graphics into a static field before drawing.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelRenderer {

    private static DirectGraphics directGraphics;
    // DirectGraphics manipulation flags, indexed by transform
    private static final int[] TRANSFORMS = {0, DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.ROTATE_180,
            DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_270,
            DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270};

    /**
     * transform is an index 0 to 7 into TRANSFORMS. Alpha is always processed, and the scan length
     * equals width, so rows are packed with no padding from index 0.
     */
    public static void drawRotated(Graphics g, short[] pixels, int width, int height, int transform, int x, int y) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        directGraphics.drawPixels(pixels, true, 0, width, x, y, width, height, TRANSFORMS[transform], DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * offset and scanLength select a sub-rectangle of a wider pixel array; no flip or rotation is
     * applied.
     */
    public static void drawPixelRegion(Graphics g, short[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        directGraphics.drawPixels(pixels, processAlpha, offset, scanLength, x, y, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Copies the first width*height entries; src must hold at least that many or arraycopy throws.
     */
    public static short[] copyPixels(short[] src, int width, int height) {
        short[] dst = new short[width * height];
        System.arraycopy(src, 0, dst, 0, width * height);
        return dst;
    }

    /**
     * 解码图片为 short 像素数组（TYPE_USHORT_4444_ARGB）.
     * @return short[] 像素数据
     */
    public static short[] decodeImage(byte[] src, int offset, int length) {
        // The image is built from the length bytes of src that start at offset.
        Image image = DirectUtils.createImage(src, offset, length);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
        // One short per pixel. Rows are packed with scan length equal to the image width, so the
        // array length is width times height.
        short[] pixels = new short[image.getWidth() * image.getHeight()];
        directGraphics.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight(), DirectGraphics.TYPE_USHORT_4444_ARGB);
        return pixels;
    }
}
