/*
 * Drives the title menu and its screens with Host key presses from the title state. It covers
 * cursor wrapping, help pages, credits, the exit prompt, and the right-soft-key community form.
 * Each test opens the title first and stops the host afterwards. choose moves the cursor with
 * RIGHT until the wanted entry is selected, then presses FIRE.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;

public class TitleTest {

    @Before
    public void title() {
        Host.toTitle(false);
    }

    @After
    public void stop() {
        Host.stop();
    }

    // Entries with no link url: new game, continue, help, credits, exit
    private static void choose(int entry) {
        // Never ends if the entry does not exist, since RIGHT wraps around.
        while (Host.intField("GameScreen", "menuIndex") != entry) {
            Host.press(Host.RIGHT);
        }
        Host.press(Host.FIRE);
    }

    @Test
    public void entriesWrapBothWaysAndLeaveOutTheLinkWithoutAUrl() {
        assertEquals(0, Host.intField("GameScreen", "menuIndex"));
        // LEFT from entry 0 wraps to 4 and RIGHT wraps back to 0, so five entries are shown.
        Host.press(Host.LEFT);
        assertEquals(4, Host.intField("GameScreen", "menuIndex"));
        Host.press(Host.RIGHT);
        assertEquals(0, Host.intField("GameScreen", "menuIndex"));
    }

    @Test
    public void helpPagesRunFromOneToElevenAndBack() {
        // Help opens at page 1. LEFT wraps to 11, and two RIGHTs wrap to 1 and then 2.
        choose(2);
        Host.waitForState(15);
        assertEquals(1, Host.intField("GameScreen", "levelNumber"));
        Host.press(Host.LEFT);
        assertEquals(11, Host.intField("GameScreen", "levelNumber"));
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        assertEquals(2, Host.intField("GameScreen", "levelNumber"));
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(10);
    }

    @Test
    public void creditsScrollTheAboutLinesAndGoBack() {
        choose(3);
        // There are 6 credit lines, and creditsScrollY decreases over 5 frames.
        Host.waitForState(17);
        assertEquals(6, ((String[]) Host.get("GameScreen", "creditLines")).length);
        int start = Host.intField("GameScreen", "creditsScrollY");
        Host.frames(5);
        assertTrue(Host.intField("GameScreen", "creditsScrollY") < start);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(10);
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() {
        // Exit first asks in state 13, where RIGHT_SOFT cancels back to 10. Choosing exit again
        // and pressing FIRE ends the MIDlet.
        choose(4);
        Host.waitForState(13);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(10);
        choose(4);
        Host.waitForState(13);
        Host.press(Host.FIRE);
        Host.waitFor(new Host.Condition() {
            public boolean met() {
                return MIDletBridge.getCurrentMIDlet() != Host.midlet;
            }
        }, "the MIDlet ends");
    }

    @Test
    public void rightSoftKeyEntersTheCommunityAndItsBackReturns() {
        // The canvas is kept so the return to the game can be checked by identity.
        final Object canvas = Host.get("cMidlet", "canvas");
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(new Host.Condition() {
            public boolean met() {
                return Host.current() instanceof Form;
            }
        }, "the community page shows");
        // A BACK command is delivered through the emulator's display access to the current form.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess()
                .commandAction(new Command("", Command.BACK, 1), Host.current());
        Host.waitFor(new Host.Condition() {
            public boolean met() {
                return Host.current() == canvas;
            }
        }, "the game shows again");
        assertEquals(10, Host.state());
    }
}
