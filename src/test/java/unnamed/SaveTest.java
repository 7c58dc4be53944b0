/*
 * Checks what survives Host.toTitle(true), a restart of the game: chapter choice after continuing,
 * every field of the save record, and values loaded from config. newGameThenRestart is the shared
 * precondition. It starts a new game until state 21, then restarts, and requires the title to open
 * on entry 1 with newGameFlag cleared. Each test stops the host afterwards.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

public class SaveTest {

    @After
    public void stop() {
        Host.stop();
    }

    private static void newGameThenRestart() {
        Host.toTitle(false);
        Host.press(Host.FIRE);
        Host.waitForState(21);
        Host.toTitle(true);
        // A cleared newGameFlag and the cursor on entry 1 show that the restart found saved
        // progress.
        assertFalse(((Boolean) Host.get("GameScreen", "newGameFlag")).booleanValue());
        assertEquals(1, Host.intField("GameScreen", "menuIndex"));
    }

    @Test
    public void continueAfterARestartOpensOnlyTheReachedChapters() {
        newGameThenRestart();
        Host.press(Host.FIRE);
        // Continue opens chapter selection on chapter 0. DOWN then FIRE stays in state 12, since
        // no later chapter was reached. UP then FIRE starts level 0 through state 21 to play in
        // state 20.
        Host.waitForState(12);
        assertEquals(0, Host.intField("GameScreen", "chapterIndex"));
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(12, Host.state());
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitForState(21);
        assertEquals(0, Host.intField("GameScreen", "level"));
        Host.waitForState(20);
    }

    @Test
    public void everySectionOfTheSaveRecordSurvivesARestart() {
        newGameThenRestart();
        // Each save section gets a distinct value. All three save calls run before the restart, so
        // every section any of them writes is stored.
        Host.set("Actor", "armorLevel", new Byte((byte) 2));
        Host.set("Actor", "weaponLevel", new Byte((byte) 3));
        Host.set("Actor", "skill3Level", new Byte((byte) 4));
        Host.set("Actor", "money", new Integer(123456));
        Host.set("Actor", "heartCount", new Byte((byte) 5));
        Host.set("Actor", "energyPriceIndex", new Byte((byte) 1));
        Host.set("Actor", "levelFlags", new byte[]{0x41});
        Host.set("Actor", "achievements", new byte[]{5, 16});
        Host.set("Actor", "statKills", new Integer(77));
        Host.set("Actor", "items", new byte[]{9});
        Host.set("Actor", "levelRanks", new byte[]{4, 3, 2, 1, 0, 4});
        Host.set("Actor", "skills", new byte[]{33});
        Host.set("GameScreen", "smsSentCounts", new int[]{1, 2, 3, 4, 5, 6, 7});
        Host.set("GameScreen", "remainingRevives", new Integer(9));
        Host.set("GameScreen", "level", new Integer(3));
        Host.call("GameScreen", "saveGameData", new Class[0], new Object[0]);
        Host.call("GameScreen", "unlockAchievement", new Class[]{int.class}, new Object[]{new Integer(-1)});
        Host.call("GameScreen", "saveFreewap", new Class[0], new Object[0]);
        Host.toTitle(true);
        Host.press(Host.FIRE);
        Host.waitForState(12);
        // The saved level 3 comes back as the chapter selected on the chapter screen.
        assertEquals(3, Host.intField("GameScreen", "chapterIndex"));
        assertEquals(2, Host.intField("Actor", "armorLevel"));
        assertEquals(3, Host.intField("Actor", "weaponLevel"));
        assertEquals(4, Host.intField("Actor", "skill3Level"));
        assertEquals(123456, Host.intField("Actor", "money"));
        assertEquals(5, Host.intField("Actor", "heartCount"));
        assertEquals(1, Host.intField("Actor", "energyPriceIndex"));
        assertArrayEquals(new byte[]{0x41}, (byte[]) Host.get("Actor", "levelFlags"));
        assertArrayEquals(new byte[]{5, 16}, (byte[]) Host.get("Actor", "achievements"));
        assertEquals(77, Host.intField("Actor", "statKills"));
        assertArrayEquals(new byte[]{9}, (byte[]) Host.get("Actor", "items"));
        assertArrayEquals(new byte[]{4, 3, 2, 1, 0, 4}, (byte[]) Host.get("Actor", "levelRanks"));
        assertArrayEquals(new byte[]{33}, (byte[]) Host.get("Actor", "skills"));
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7}, (int[]) Host.get("GameScreen", "smsSentCounts"));
        assertEquals(9, Host.intField("GameScreen", "remainingRevives"));
    }

    @Test
    public void configGivesPricesDescriptionsCreditsAndTheShop() {
        Host.toTitle(false);
        // These values are read from config during startup; the first description and credit line
        // are compared as given escapes, and the link url is empty.
        assertArrayEquals(new int[]{6, 2, 4, 4, 4, 6, 8}, (int[]) Host.get("GameScreen", "itemPrices"));
        assertEquals("\u590d\u6d3b\u4e24\u6b21", ((String[]) Host.get("GameScreen", "itemDescriptions"))[1]);
        assertEquals(2, Host.intField("GameScreen", "unitPrice"));
        assertEquals("", Host.get("GameScreen", "linkUrl"));
        assertEquals("\u5236\u4f5c\u4eba\u5458", ((String[]) Host.get("GameScreen", "creditLines"))[0]);
        assertFalse(((Boolean) Host.get("GameScreen", "soundDisabled")).booleanValue());
    }
}
