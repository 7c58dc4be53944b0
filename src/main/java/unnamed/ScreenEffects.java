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

    static {
        short[][] frameSequences = {{84, 85, -1, 87, 88, 89, -1, 91, -1, 91, 90, 89, -1, 87, 86, -1},
                {42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45},
                {45, 44, 43, 42, 41, 40, 39, 38, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46},
                {40, 44, 48, 52, 56, 60, 56, 52, 52, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 12, 16, 20, 24, 28, 32, 36}};
        byte[][] boxCoords = {{44, 107, 68, 107, 26}, {34, 93, 52, 93, 26}};
        short[][] particleParams = {{300, 45, 0, 1000, 20, 0, 20, 100, 200, 200, 1},
                {300, 45, 5000, 2500, 200, 0, 10, 100, 200, 200, 1}, {300, 45, 0, 0, 0, 0, 1, 20, 10, 200, 1},
                {300, 45, 0, 0, 0, 0, 1, 100, 2, 200, 1}, {200, 90, 1000, 4000, 80, 0, 20, 300, 200, 200, 1},
                {300, 45, 5000, 2500, 200, 0, 20, 500, 40, 200, 1}, {200, 180, 2000, 4000, 50, 0, 10, 100, 200, 200, 1},
                {300, 90, 5000, 1000, 100, 0, 20, 100, 200, 200, 1},
                {15, 135, 5000, 1500, 200, 0, 100, 100, 900, 200, 1}, {245, 120, 0, 0, 40, 0, 4, 200, 10, 500, 1},
                {265, 15, 0, 0, 100, 0, 4, 90, 100, 200, 1}, {30, 100, -3000, 2000, 80, 0, 7, 90, 40, 200, 1},
                {270, 1, -100, 0, 0, 0, 1, 10, 20, 200, 1}, {270, 1, 1500, 0, 150, 0, 1, 100, 30, 200, 1},
                {240, 18, 6000, 1100, 150, 0, 3, 100, 50, 200, 1}, {282, 18, 6000, 1100, 150, 0, 3, 100, 50, 200, 1}};
        short[][] emitterParams = {{0, 0, 600, 180, 0, 0, 0}, {0, 0, 600, 180, 0, 0, 0}, {1, 0, 250, 75, 0, 0, 0},
                {2, 0, 500, 50, 0, 0, 0}, {3, 0, 1000, 300, 0, 0, 5}, {3, 0, 500, 225, 0, 0, 5},
                {3, 0, 1000, 300, 0, 0, 5}, {0, 0, 500, 150, 0, 0, 0}, {0, 0, 600, 180, 0, 0, 0},
                {4, 0, 400, 1600, 0, 0, 30}, {3, 0, 1000, 4000, 0, 0, 30}, {4, 0, 400, 1600, 0, 0, 30},
                {1, 5, 200, 2, 0, 0, 30}, {5, 0, 1000, 10, 0, 0, 0}, {6, 0, 1100, 11, 0, 0, 0},
                {6, 0, 1100, 11, 0, 0, 0}};
        short[][] anchorOffsets = {{-7, -44, -16, -17, 0, 16}, {-16, -1, -30, -50, 0, 30}, {-16, -1, -30, -50, 0, 30},
                {-16, -1, -30, -50, 0, 30}, {-16, -1, -30, -50, 0, 30}, {-16, -1, -30, -50, 0, 30},
                {-16, -1, -30, -50, 0, 30}, {-16, -1, -30, -50, 0, 30}, {-16, -1, -30, -50, 0, 30},
                {-16, -1, -30, -50, 0, 30}, {-15, -2, -30, -50, 0, 30}, {0, -55, -30, -50, 0, 30}};
    }

    /**
     * Bits 1 and 3 clear themselves, and bit 2 persists. Bit 0 wipes every flag, so the later bits
     * see 0 in the same pass.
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
     * While any flag is pending, every actor with x in [100, 200) is deactivated first. Bit 0 or
     * bit 1 clears all flags, and each of bits 2..7 clears only itself.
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
     * Fades to the full colour, then fades back out automatically. Sound is stopped when the fade
     * reaches full opacity.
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

    public static void startFadeOut(int speed, int color) {
        fadingIn = false;
        fadingOut = true;
        fadeActive = true;
        fadeSpeed = speed;
        fadeColor = color;
        fadeAlpha = 255;
    }

    /**
     * Sets a fixed overlay without starting an animation. It stays until a fade sequence ends it.
     */
    public static void setFadeColor(int alpha, int color) {
        fadeActive = true;
        fadeColor = color;
        fadeAlpha = alpha;
    }

    /**
     * Advances the fade one step per call and then draws it, so the fade speed is tied to the
     * frame rate. Alpha is clamped to 0..255.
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
                // Finishing the fade-out clears every fade flag, including the automatic reverse.
                fadeActive = false;
                fadingIn = false;
                fadingOut = false;
                fadeOutAfterIn = false;
            }
        }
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
     * Moves the bars toward letterboxTarget by letterboxSpeed per frame, without overshooting.
     * Equal bars are drawn at the top and bottom of the 176x208 screen.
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
