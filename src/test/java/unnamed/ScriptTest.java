/*
 * Runs the game's scripts: the prologue's fade and text pages, then chapter one's locked controls
 * and countdown. State is read by reflection on static Cache, TextPager, ScreenEffects and
 * GameScreen fields. flag unboxes a static Boolean field. Each test stops the host afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ScriptTest {

    @After
    public void stop() {
        Host.stop();
    }

    private static boolean flag(String className, String name) {
        return ((Boolean) Host.get(className, name)).booleanValue();
    }

    @Test
    public void prologueFadesInThenItsPagesTurnAndClosingThemEndsTheScript() {
        // FIRE on the title leads to state 19, and RIGHT_SOFT to play in state 20 with the script
        // cache active. The pages open only after the fade has ended.
        Host.toTitle(false);
        Host.press(Host.FIRE);
        Host.waitForState(19);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(20);
        assertTrue(flag("Cache", "active"));
        Host.waitFor(new Host.Condition() {
            public boolean met() {
                return flag("TextPager", "active");
            }
        }, "the pages open");
        assertFalse(flag("ScreenEffects", "fadeActive"));
        assertEquals(3, Host.intField("TextPager", "paragraphCount"));
        Host.frames(4);
        // The position is encoded as paragraph * 10 + page; for example, paragraph 1, page 2 gives
        // 12. Each FIRE must raise it within 3 frames or close the pager, with at most 30 presses.
        // The encoding assumes fewer than 10 pages per paragraph.
        for (int page = 0; page < 30 && flag("TextPager", "active"); page++) {
            int before = Host.intField("TextPager", "paragraphIndex") * 10 + Host.intField("TextPager", "pageIndex");
            Host.press(Host.FIRE);
            Host.frames(3);
            assertTrue(!flag("TextPager", "active") || Host.intField("TextPager", "paragraphIndex") * 10 + Host.intField("TextPager", "pageIndex") > before);
        }
        assertFalse(flag("TextPager", "active"));
        assertFalse(flag("Cache", "active"));
        // a paragraph ending with a control value keeps its last line
        short[][] strings = (short[][]) Host.of(((Object[]) Host.get("GameScreen", "texts"))[1], "strings");
        // A -1 value is appended to string 0 of text table 1, and paragraph 0 is paginated again.
        // The wrapped lines must add up to the full paragraph length, -1 included.
        short[] paragraph = (short[]) Host.call("Sprite", "concat", new Class[]{short[].class, short[].class}, new Object[]{strings[0], new short[]{-1}});
        strings[0] = paragraph;
        Host.call("TextPager", "paginate", new Class[]{int.class, int.class, int.class}, new Object[]{new Integer(0), new Integer(0), new Integer(0)});
        int length = 0;
        short[][] lines = ((short[][][]) Host.get("TextPager", "wrappedLines"))[0];
        for (int line = 0; line < lines.length; line++) {
            length += lines[line].length;
        }
        assertEquals(paragraph.length, length);
    }

    @Test
    public void chapterOneHoldsTheKeysWhileItsTimedStepsRunThenTheCountdownRunsOut() {
        Host.toPlay();
        // The exit at 1490 leads to state 12, and FIRE starts chapter one. While the letterbox is
        // at 24, holding right for 6 frames leaves x unchanged.
        Host.teleport(1490);
        Host.waitForState(12);
        Host.press(Host.FIRE);
        Host.waitForState(20);
        Host.waitFor(new Host.Condition() {
            public boolean met() {
                return Host.intField("ScreenEffects", "letterboxHeight") == 24;
            }
        }, "the letterbox reaches its bars");
        Object player = Host.get("GameScreen", "player");
        int x = Host.intOf(player, "posX");
        Host.hold(Host.RIGHT, 6);
        assertEquals(x, Host.intOf(player, "posX"));
        Host.closeScript();
        // Closing the script starts a countdown of 240 and queues one message.
        assertEquals(240, Host.intField("GameScreen", "countdown"));
        assertEquals(1, Host.intField("GameScreen", "messageCount"));
        // With one revive left and the countdown at 1, running out of time costs that revive, and
        // afterwards Cache.timed is off.
        Host.set("GameScreen", "remainingRevives", new Integer(1));
        Host.set("GameScreen", "countdown", new Integer(1));
        Host.waitFor(new Host.Condition() {
            public boolean met() {
                return Host.intField("GameScreen", "remainingRevives") == 0;
            }
        }, "time runs out and the hero falls");
        assertFalse(flag("Cache", "timed"));
    }
}
