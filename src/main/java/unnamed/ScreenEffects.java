/*
 * Screen-wide overlays and flag bookkeeping kept in static fields. A fade covers the screen to or
 * from a color, a flicker draws black rows from both sides, and letterbox bars grow or shrink
 * toward a target height. Each render method also advances its own animation, so an effect moves
 * one step per call and pauses when its method is not called. updateFlags and processPending clear
 * the bits of two flag words.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenEffects implements Drawable {

    public static int effectFlags;

    public static int pendingFlags;

    public static boolean fadeActive;

    public static boolean fadingIn;

    public static boolean fadingOut;

    public static boolean fadeOutAfterIn;

    private static int fadeSpeed;

    private static int fadeColor;

    private static int fadeAlpha;

    public static boolean flickerActive;

    private static int flickerOffset;

    public static boolean letterboxActive;

    public static int letterboxTarget;

    public static int letterboxHeight;

    public static int letterboxSpeed;

    public static int shakeX;

    public static int shakeY;

    /**
     * Bits are checked from 0 upward. Bit 0 clears the whole word, bits 1 and 3 clear themselves,
     * and bit 2 stays set. For example, 6 becomes 4 after one call.
     */
    public static void updateFlags() {
        for (int bit = 0; bit < 4; bit++) {
            if ((effectFlags & (1 << bit)) != 0) {
                switch (bit) {
                    case 1:
                        effectFlags &= -3;
                        break;
                    case 2:
                        break;
                    case 3:
                        effectFlags &= -9;
                        break;
                    default:
                        effectFlags = 0;
                        break;
                }
            }
        }
    }

    /**
     * When any pending bit is set, actors with posX from 100 to 199 are deactivated first. Bits 0
     * and 1 clear the whole word, and bits 2 to 7 each clear only themselves. Any of bits 0 to 7
     * are gone after one call, while higher bits are kept.
     */
    public static void processPending() {
        if (pendingFlags != 0) {
            for (int num = 0; num < GameScreen.actorCount; num++) {
                if (GameScreen.actors[num].posX >= 100 && GameScreen.actors[num].posX < 200) {
                    GameScreen.actors[num].deactivate();
                }
            }
        }
        for (int bit = 0; bit < 8; bit++) {
            if ((pendingFlags & (1 << bit)) != 0) {
                switch (bit) {
                    case 1:
                        pendingFlags = 0;
                        break;
                    case 2:
                        pendingFlags &= -5;
                        break;
                    case 3:
                        pendingFlags &= -9;
                        break;
                    case 4:
                        pendingFlags &= -17;
                        break;
                    case 5:
                        pendingFlags &= -33;
                        break;
                    case 6:
                        pendingFlags &= -65;
                        break;
                    case 7:
                        pendingFlags &= -129;
                        break;
                    default:
                        pendingFlags = 0;
                        break;
                }
            }
        }
    }

    /**
     * Same as startFadeIn, except that once alpha reaches 255, renderFade stops Sound and fades
     * back out.
     */
    public static void startFadeInThenCallback(int speed, int color) {
        fadeOutAfterIn = true;
        fadingIn = true;
        fadingOut = false;
        fadeActive = true;
        fadeSpeed = speed;
        fadeColor = color;
        fadeAlpha = 0;
    }

    public static void startFadeIn(int speed, int color) {
        fadeOutAfterIn = false;
        fadingIn = true;
        fadingOut = false;
        fadeActive = true;
        fadeSpeed = speed;
        fadeColor = color;
        fadeAlpha = 0;
    }

    /**
     * Starts from full cover at 255 and leaves fadeOutAfterIn as it was.
     */
    public static void startFadeOut(int speed, int color) {
        fadingIn = false;
        fadingOut = true;
        fadeActive = true;
        fadeSpeed = speed;
        fadeColor = color;
        fadeAlpha = 255;
    }

    /**
     * Does not touch fadingIn or fadingOut, so when neither is set the given alpha holds until
     * another call changes it.
     */
    public static void setFadeColor(int alpha, int color) {
        fadeActive = true;
        fadeColor = color;
        fadeAlpha = alpha;
    }

    /**
     * Alpha moves by fadeSpeed per call and is clamped to 0 to 255; speed 60 from 0 gives 60, 120,
     * 180, 240, 255. The switch to fading out, or the shutdown, happens on the call after alpha
     * reaches its limit.
     */
    public static void renderFade(Graphics g) {
        if (fadingIn) {
            if (fadeAlpha < 255) {
                fadeAlpha += fadeSpeed;
                if (fadeAlpha > 255) {
                    fadeAlpha = 255;
                }
            } else {
                fadingIn = false;
                if (fadeOutAfterIn) {
                    Sound.stop();
                    fadingOut = true;
                }
            }
        } else if (fadingOut) {
            if (fadeAlpha > 0) {
                fadeAlpha -= fadeSpeed;
                if (fadeAlpha < 0) {
                    fadeAlpha = 0;
                }
            } else {
                fadeActive = false;
                fadingIn = false;
                fadingOut = false;
                fadeOutAfterIn = false;
            }
        }
        // Nothing is drawn at alpha 0, and the overlay always covers the fixed 176 by 208 screen.
        if (fadeActive && fadeAlpha > 0) {
            GraphicsUtil.fillTranslucentRect(g, 0, 0, 176, 208, fadeColor, fadeAlpha);
        }
    }

    public static void renderFlicker(Graphics g) {
        boolean right = false;
        // One row at a time down the screen, the rows coming in from the left and the right in turn.
        for (int y = 0; y < 208; y++) {
            if (!right) {
                GraphicsUtil.fillColoredRect(g, flickerOffset - 176, y, 176, 1, 0);
            } else {
                GraphicsUtil.fillColoredRect(g, 176 - flickerOffset, y, 176, 1, 0);
            }
            right = !right;
        }
    }

    /**
     * Height moves by letterboxSpeed toward letterboxTarget per call and is clamped at the target.
     * From 0 with target 30 and speed 8, it goes 8, 16, 24, 30. Both bars are letterboxHeight
     * tall, one at the top and one at the bottom.
     */
    public static void renderLetterbox(Graphics g) {
        if (letterboxTarget == 0 && letterboxHeight == 0) {
            letterboxActive = false;
            return;
        }
        if (letterboxHeight < letterboxTarget) {
            letterboxHeight += letterboxSpeed;
            if (letterboxHeight > letterboxTarget) {
                letterboxHeight = letterboxTarget;
            }
        } else {
            if (letterboxHeight > letterboxTarget) {
                letterboxHeight -= letterboxSpeed;
                if (letterboxHeight < letterboxTarget) {
                    letterboxHeight = letterboxTarget;
                }
            }
        }
        if (letterboxHeight > 0) {
            GraphicsUtil.setPaintColor(g, 0);
            GraphicsUtil.fillRect(g, 0, 0, 176, letterboxHeight);
            GraphicsUtil.fillRect(g, 0, 208 - letterboxHeight, 176, letterboxHeight);
        }
    }
}
