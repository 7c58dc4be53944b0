/*
 * A three-digit combination dialog kept in static state. start sets state to 1 with a target
 * number and a text index; while state is 1, update reads keys each frame to spin digits, move the
 * cursor and confirm, and render draws the panel, digits and cursor arrows. On confirm, update
 * compares the digits as one decimal number with the answer, stores the result in solved and sets
 * state to 0, which stops both update and render. Callers then read solved.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class DigitPuzzle {

    /**
     * Selected digit position, 0 to 2, wrapping at both ends.
     */
    private static int cursor;

    private static int answer;

    private static int textIndex;

    private static int[] digits = new int[3];

    public static int state = 0;

    public static boolean solved = false;

    public static void update() {
        switch (state) {
            case 1:
                // Each test passes a key bit mask to GameScreen.isKeyPressed; every branch
                // returns, so at most one key acts per frame.
                if (GameScreen.isKeyPressed(16388)) {
                    // Digits wrap: 9 goes to 0 on increase, and 0 goes to 9 on decrease.
                    digits[cursor] = digits[cursor] + 1;
                    if (digits[cursor] > 9) {
                        digits[cursor] = 0;
                        return;
                    }
                    return;
                }
                if (GameScreen.isKeyPressed(33024)) {
                    digits[cursor] = digits[cursor] - 1;
                    if (digits[cursor] < 0) {
                        digits[cursor] = 9;
                        return;
                    }
                    return;
                }
                if (GameScreen.isKeyPressed(4112)) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 2;
                        return;
                    }
                    return;
                }
                if (GameScreen.isKeyPressed(8256)) {
                    cursor++;
                    if (cursor > 2) {
                        cursor = 0;
                        return;
                    }
                    return;
                }
                if (!GameScreen.isKeyPressed(327712) && !GameScreen.leftSoftPressed()) {
                    return;
                }
                // Digits read as hundreds, tens and units, so 4, 0, 7 gives 407. solved is written
                // either way, so a wrong entry also closes the dialog.
                if ((digits[0] * 100) + (digits[1] * 10) + digits[2] == answer) {
                    solved = true;
                } else {
                    solved = false;
                }
                state = 0;
                return;
            default:
                return;
        }
    }

    public static void render(Graphics g) {
        switch (state) {
            case 1:
                GameScreen.drawFrame(g, 22, 49, 132, 110, 1118464, true);
                GraphicsUtil.drawHighlightFrame(g, 55, 117, 15, 22, 16750848, 0, 200);
                GraphicsUtil.drawHighlightFrame(g, 80, 117, 15, 22, 16750848, 0, 200);
                GraphicsUtil.drawHighlightFrame(g, 105, 117, 15, 22, 16750848, 0, 200);
                GameScreen.texts[0].drawTextWrapped(g, GameScreen.texts[0].strings[textIndex], 88, 79, 3, 112);
                Sprite.drawString(g, "" + digits[0], 62, 128, 3, 16777215);
                Sprite.drawString(g, "" + digits[1], 87, 128, 3, 16777215);
                Sprite.drawString(g, "" + digits[2], 112, 128, 3, 16777215);
                // Arrow x is the box left edge 55 plus 25 per position plus 7, so position 2 gives
                // 112. frameCounter & 3 moves the arrows by 0 to 3 pixels each frame.
                GraphicsUtil.drawArrow(g, 16776960, 0, 55 + (cursor * 25) + 7, 109 - (GameScreen.frameCounter & 3));
                GraphicsUtil.drawArrow(g, 16776960, 1, 55 + (cursor * 25) + 7, 146 + (GameScreen.frameCounter & 3));
                GameScreen.drawSoftKeys(2, -1);
                return;
            default:
                return;
        }
    }

    /**
     * digits and cursor are not cleared, so the previous entry shows again. Clearing solved keeps
     * an earlier result from being read while the dialog is open.
     */
    public static void start(int answerValue, int textId) {
        state = 1;
        solved = false;
        answer = answerValue;
        textIndex = textId;
    }
}
