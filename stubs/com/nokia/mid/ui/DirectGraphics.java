// Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): only the members
// the game calls, doing the pixel work over MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

/**
 * The format argument is never read: pixels are always taken as ARGB 4444. The Nokia API's
 * drawPixels and getPixels also accept other formats, such as 444 RGB and 565 RGB.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws ARGB 4444 pixels, flipped or rotated by manipulation (only format 4444 is known). */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
                           int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xffff;
                int a = transparency ? (p >> 12) * 17 : 255;
                argb[row * width + col] = a << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
            }
        }
        int w = width;
        int h = height;
        int rotation = manipulation & 0x1fff;
        if (rotation == 180) {
            argb = flip(argb, w, h, true, true);
        } else if (rotation == 90 || rotation == 270) {
            argb = rotate(argb, w, h, rotation == 90);
            w = height;
            h = width;
        }
        if ((manipulation & FLIP_HORIZONTAL) != 0 || (manipulation & FLIP_VERTICAL) != 0) {
            argb = flip(argb, w, h, (manipulation & FLIP_HORIZONTAL) != 0, (manipulation & FLIP_VERTICAL) != 0);
        }
        blit(argb, w, h, x, y, transparency);
    }

    // drawRGB limited to the clip, which MicroEmulator's drawRGB does not do itself
    private void blit(int[] argb, int w, int h, int x, int y, boolean alpha) {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        if (right > left && bottom > top) {
            g.drawRGB(argb, (top - y) * w + left - x, w, left, top, right - left, bottom - top, alpha);
        }
    }

    /** Fills a polygon with an ARGB colour whose alpha byte sets its translucency (even-odd rule). */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        left = Math.max(left, g.getClipX());
        top = Math.max(top, g.getClipY());
        right = Math.min(right, g.getClipX() + g.getClipWidth());
        bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
        int w = right - left;
        int h = bottom - top;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            double sy = top + row + 0.5;
            for (int col = 0; col < w; col++) {
                double sx = left + col + 0.5;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if ((yi > sy) != (yj > sy) && sx < (double) (xj - xi) * (sy - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
                argb[row * w + col] = inside ? argbColor : 0;
            }
        }
        blit(argb, w, h, left, top, true);
    }

    /** Reads ARGB 4444 pixels back from the image this Graphics draws into. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        // format is ignored here too, and the result is always packed as 4444 from the top 4 bits
        // of each 8-bit channel, unlike the Nokia API, which writes the format it is asked for.
        Image image = ((DisplayGraphics) g).getImage();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | ((p >> 20) & 15) << 8 | ((p >> 12) & 15) << 4 | ((p >> 4) & 15));
            }
        }
    }

    private static int[] flip(int[] src, int w, int h, boolean horizontal, boolean vertical) {
        int[] dst = new int[src.length];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                dst[(vertical ? h - 1 - row : row) * w + (horizontal ? w - 1 - col : col)] = src[row * w + col];
            }
        }
        return dst;
    }

    // Rotates counter-clockwise by 90 degrees, or clockwise when counterClockwise is false
    private static int[] rotate(int[] src, int w, int h, boolean counterClockwise) {
        int[] dst = new int[src.length];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int newRow = counterClockwise ? w - 1 - col : col;
                int newCol = counterClockwise ? row : h - 1 - row;
                dst[newRow * h + newCol] = src[row * w + col];
            }
        }
        return dst;
    }
}
