/*
 * Static drawing helpers for a 176 x 208 screen, all working on a passed MIDP Graphics. Most of
 * them return without drawing when the Graphics is null or the start point lies past 176 or 208.
 * The colour setters turn a negative colour into black before calling setColor, and that colour
 * stays set on the Graphics for later calls. Frames and arrows are built from single-pixel lines
 * through drawColoredLine, while the translucent fill draws an ARGB value through
 * GameScreen.directGraphics instead of the Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 画布方面的一些静态函数+++++++++++++++++++
public final class GraphicsUtil {
    // 设置剪切区域
    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        // Only the start point is checked against the screen edge; a width or height of 0 is still
        // passed on, while a negative one skips the call and keeps the previous clip.
        if (g == null || x > 176 || y > 208 || w < 0 || h < 0)
            return;
        g.setClip(x, y, w, h); // 屏幕大小手机是176 x 208
    }
    // 设置颜色
    public static void setPaintColor(Graphics g, int color) {
        if (g == null) return;
        // Any colour with the top bit set is negative as an int, so for example 0xFF0000FF becomes
        // 0 and draws black.
        if (color < 0) color = 0; // 颜色为负数时改为黑色
        g.setColor(color);
    }
    // 显示图片
    public static void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
        if (g == null || img == null || x > 176 || y > 208)
            return;
        g.drawImage(img, x, y, anchor);
    }
    // 显示某一区域的图片
    public static void drawImageRegion(Graphics g, Image img, int x, int y, int trans, int anchor) {
        if (g == null || img == null) return;
        int xSrc = 0;
        int ySrc = 0;
        // Size is always the full image, so the clamps below never change it.
        int xDest=x,yDest=y,w2=img.getWidth(),h2=img.getHeight();
        if (w2 > img.getWidth()) {
            w2 = img.getWidth();
        }
        if (h2 > img.getHeight()) {
            h2 = img.getHeight();
        }
        // 34 is the MIDP BOTTOM (32) plus VCENTER (2) bits, and only the vertical anchor moves the
        // region: y = 100 with height 20 gives yDest 80 for BOTTOM and 90 for VCENTER.
        if ((anchor & 34) != 0) {
            if ((anchor & 32) != 0) {
                yDest -= h2;
            } else if ((anchor & 2) != 0) {
                yDest -= h2 >> 1;
            }
        }
        // The transformed image starts at x and the image itself is placed at x by the anchor, so
        // with a right anchor the two meet at x.
        g.drawRegion(img, xSrc, ySrc, w2, h2, trans, xDest, yDest, 0);
        // The same image is drawn a second time here with the caller's anchor, on top of the
        // transformed region.
        g.drawImage(img, x, y, anchor);
    }
    // 画线
    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        if (g == null)
            return;
        g.drawLine(x1, y1, x2, y2);
    }
    // 画一条颜色不同的线
    private static void drawColoredLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        if (g == null)
            return;
        if (color < 0)
            color = 0;
        setPaintColor(g, color);
        g.drawLine(x1, y1, x2, y2);
    }
    // 填充矩形
    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        // Unlike setClipRect, a width or height of 0 is rejected here as well as a negative one.
        if (g == null || x > 176 || y > 208 || 0 >= w || 0 >= h) return;
        g.fillRect(x, y, w, h);
    }
    // 填补填充矩形,填充颜色可设置
    public static void fillColoredRect(Graphics g, int x, int y, int w, int h, int color) {
        if (color < 0)
            color = 0;
        setPaintColor(g, color);
        fillRect(g, x, y, w, h);
    }
    // 白色清屏
    public static void clearWhite(Graphics g, int color) {
        fillColoredRect(g, 0, 0, 176, 208, 0xffffff);
    }
    // 黑色清屏
    public static void clearBlack(Graphics g) {
        fillColoredRect(g, 0, 0, 176, 208, 0x000000);
    }
    // directGraphics.fillPolygon颜色设置为半透明
    public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int color, int opacity) {
        if (g == null || x > 176 || y > 208 || 0 >= w || 0 >= h) return;
        // 确定透明度 0~0xff
        if (opacity < 0) {
            opacity = 0;
        } else if (opacity > 255) {
            opacity = 0xff;
        }
        // 开始画
        int[] xPoints = new int[]{x, x + w, x + w, x};
        int[] yPoints = new int[]{y, y, y + h, y + h};
        // The clamped opacity becomes the alpha byte above the RGB value, so opacity 200 with
        // colour 0x000000 gives 0xC8000000; the four points trace the rectangle clockwise from its
        // top-left corner.
        GameScreen.directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, (opacity << 24) | color);
    }
    // 画高亮框
    public static void drawHighlightFrame(Graphics g, int x, int y, int w, int h, int color, int time, int drawArrow) {
        // Darkens a 15 x 22 box starting at row 117 with black at opacity 200; the frame's rows
        // are fixed, so only x moves it.
        fillTranslucentRect(g, x, 117, 15, 22, 0x000000, 200);
        int color2 = 0xff9900;
        int darkRed = 127;
        int darkGreen = 144;
        int darkBlue = 0;
        if (darkRed < 0 || darkRed > 0xff || darkGreen < 0 || darkGreen > 0xff || darkBlue < 0 || darkBlue > 0xff) {
            color = 0x0fffff;
        } else {
            // The three channel values are constants inside 0..255, so the else branch always runs
            // and the inner colour is 0x7F9000 (127 = 0x7F, 144 = 0x90).
            color = (darkRed << 16) + (darkGreen << 8) + (darkBlue);
        }
        // Two nested borders: orange lines at rows 115 and 140 and columns x - 2 and x + 16, and
        // dark inner lines one pixel inside, at rows 116 and 139 and columns x - 1 and x + 15.
        drawColoredLine(g, x - 1, 115, x + 16 - 1, 115, color2);
        drawColoredLine(g, x - 1, 140, x + 16 - 1, 140, color2);
        drawColoredLine(g, x - 1, 115 + 1, x + 16 - 1, 115 + 1, color);
        drawColoredLine(g, x - 1, 140 - 1, x + 16 - 1, 140 - 1, color);
        drawColoredLine(g, x - 1 - 1, 115, x - 1 - 1, 115 + 25, color2);
        drawColoredLine(g, x + 16, 115, x + 16, 115 + 25, color2);
        drawColoredLine(g, x - 1, 115 + 1, x - 1, 115 - 1 + 25, color);
        drawColoredLine(g, x - 1 + 16, 115 + 1, x - 1 + 16, 115 - 1 + 25, color);
    }
    // 画箭头
    public static void drawArrow(Graphics g, int colorA, int iDirection, int iPosX, int iPosY) {

        // Each direction draws five lines that grow by two pixels per step, from a single pixel at
        // (iPosX, iPosY) to 9 pixels, so the point sits at the given position; a direction outside
        // 0 to 3 draws nothing.
        if (iDirection == 0) { // 上
            for (int i = 0; i < 5; i++) {
                drawColoredLine(g, iPosX - i, iPosY + i, iPosX + i, iPosY + i, colorA);
            }
        } else if (iDirection == 1) { // 下
            for (int i = 0; i < 5; i++)
                drawColoredLine(g, iPosX - i, iPosY - i, iPosX + i, iPosY - i, colorA);
        } else if (iDirection == 2) { // 左
            for (int i = 0; i < 5; i++)
                drawColoredLine(g, iPosX + i, iPosY - i, iPosX + i, iPosY + i, colorA);
        } else if (iDirection == 3) { // 右
            for (int i = 0; i < 5; i++)
                drawColoredLine(g, iPosX - i, iPosY - i, iPosX - i, iPosY + i, colorA);
        }
    }
}
