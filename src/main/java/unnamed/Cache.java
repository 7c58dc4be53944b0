package unnamed;

/**
 * The level's script (entry 3 of the level pack): a u16 step count, then five bytes a step, an
 * opcode and two i16 arguments, big-endian. One step runs a frame; fades, the letterbox, shakes
 * and waits hold the script (and the keys) until they end. A text step opens the pager on bank 1
 * and marks it, so closing the pager ends the script.
 */
public final class Cache {
    // 脚本指令
    private static final int WAIT = 0, TEXT = 1, FADE_IN = 2, FADE_OUT = 3, FLASH = 4, LETTERBOX = 5, SHAKE = 6, COUNTDOWN = 7,
            KILLS = 8, MESSAGE = 9;

    public static boolean active;

    // 倒计时在进行: 到零时主角失败
    public static boolean timed;

    private static byte[] steps;

    private static int count;

    private static int step;

    private static int timer;

    private static boolean waitFade;

    private static boolean waitLetterbox;

    public static void load(byte[] script) {
        steps = script;
        step = 0;
        timer = 0;
        waitFade = false;
        waitLetterbox = false;
        timed = false;
        // Step count is a big-endian u16 from bytes 0 and 1; 0x01 0x02 gives 258. A script under
        // two bytes has no steps and stays inactive.
        count = script.length >= 2 ? (script[0] & 0xff) << 8 | script[1] & 0xff : 0;
        active = count > 0;
    }

    public static void update() {
        if (isBusy()) {
            if (timer > 0) {
                timer--;
            }
            return;
        }
        // The effect being waited on has ended, so drop the flags; otherwise a later fade started
        // elsewhere would hold the script.
        waitFade = false;
        waitLetterbox = false;
        // An open pager holds the script without running steps.
        if (TextPager.active) {
            return;
        }
        if (step >= count) {
            clear();
            return;
        }
        // Step n starts at byte 2 + 5n, so step 3 starts at byte 17. The index moves on before the
        // step runs.
        int offset = 2 + step++ * 5;
        // The short cast sign-extends, so 0xFF 0xFE reads as -2.
        int a = (short) ((steps[offset + 1] & 0xff) << 8 | steps[offset + 2] & 0xff);
        int b = (short) ((steps[offset + 3] & 0xff) << 8 | steps[offset + 4] & 0xff);
        // For fade steps, b of zero picks black and anything else picks white.
        int color = b == 0 ? 0 : 0xffffff;
        switch (steps[offset]) {
            case WAIT:
                timer = a;
                break;
            case TEXT:
                TextPager.paginate(0, a, b);
                TextPager.cacheLoaded = true;
                break;
            case FADE_IN:
                ScreenEffects.startFadeIn(a, color);
                waitFade = true;
                break;
            case FADE_OUT:
                ScreenEffects.startFadeOut(a, color);
                waitFade = true;
                break;
            case FLASH:
                ScreenEffects.startFadeInThenCallback(a, color);
                waitFade = true;
                break;
            case LETTERBOX:
                ScreenEffects.letterboxActive = true;
                ScreenEffects.letterboxTarget = a;
                ScreenEffects.letterboxSpeed = b;
                waitLetterbox = true;
                break;
            case SHAKE:
                GameScreen.shake(a);
                timer = Sound.abs(a);
                break;
            case COUNTDOWN:
                GameScreen.countdown = a;
                timed = true;
                break;
            case KILLS:
                // Kills are counted from the total at this step.
                GameScreen.killBase = Actor.statKills;
                GameScreen.killTarget = a;
                break;
            case MESSAGE:
                GameScreen.queueMessage(GameScreen.texts[0].strings[a]);
                break;
            default:
                break;
        }
    }

    /** True while a timed step runs: a wait, a shake, a fade or the letterbox moving. */
    public static boolean isBusy() {
        return active && (timer > 0 || waitFade && (ScreenEffects.fadingIn || ScreenEffects.fadingOut)
                || waitLetterbox && ScreenEffects.letterboxHeight != ScreenEffects.letterboxTarget);
    }

    public static void clear() {
        active = false;
        timer = 0;
    }
}
