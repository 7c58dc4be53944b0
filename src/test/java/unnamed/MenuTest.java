/*
 * Drives the game's pause and character menus with Host key presses, and checks the states reached
 * and the Actor and GameScreen fields read by reflection. Before each test, the game is put into
 * play, enemies are calmed and key 48 is pressed. After each test the host is stopped, so no
 * running game carries over between tests. Each waitForState blocks until the game reaches that
 * state, so the next key only goes in once the previous screen is up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void play() {
        Host.toPlay();
        Host.calmEnemies();
        Host.press(48);
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void pauseMenuResumesOpensTheShopAndGoesBackToTheTitle() {
        // RIGHT_SOFT reaches state 11 and FIRE goes on to 20. The second entry (one DOWN) reaches
        // 36, and RIGHT_SOFT returns to 20. The third entry (two DOWNs) reaches 13, and FIRE there
        // ends at state 10.
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(11);
        Host.press(Host.FIRE);
        Host.waitForState(20);
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitForState(36);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(20);
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitForState(13);
        Host.press(Host.FIRE);
        Host.waitForState(10);
    }

    @Test
    public void characterMenusSpendMoneyOnUpgradesAndHearts() {
        Host.press(Host.LEFT_SOFT);
        Host.waitForState(30);
        Host.press(Host.RIGHT);
        Host.waitForState(31);
        Host.press(Host.FIRE);
        // The first FIRE on this screen shows a tip box; the next FIRE dismisses it before any
        // money is set.
        assertTrue(((Boolean) Host.get("GameScreen", "showTipBox")).booleanValue());
        Host.press(Host.FIRE);
        // Money is set only after the tip is closed, so the next FIRE buys the upgrade: 1000 drops
        // to 700, a cost of 300.
        Host.set("Actor", "money", new Integer(1000));
        Host.press(Host.FIRE);
        assertEquals(1, Host.intField("Actor", "weaponLevel"));
        assertEquals(700, Host.intField("Actor", "money"));
        Host.press(Host.RIGHT);
        Host.waitForState(32);
        // Two DOWNs select the heart row. It costs 500 (700 to 200), raises the hearts to 4 and
        // maxHealth to 160, and fills health to the new maximum.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(4, Host.intField("Actor", "heartCount"));
        assertEquals(160, Host.intField("Actor", "maxHealth"));
        assertEquals(160, Host.intField("Actor", "health"));
        assertEquals(200, Host.intField("Actor", "money"));
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitForState(33);
        Host.press(Host.FIRE);
        Host.waitForState(32);
        Host.press(Host.RIGHT);
        Host.waitForState(35);
        Host.press(Host.RIGHT);
        Host.waitForState(30);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(20);
    }

    @Test
    public void reachingAHundredKillsUnlocksItsAchievement() {
        // Kills start at 99, so the single kill below reaches 100. The enemy is forced active with
        // 1 hp and the hero is placed 24 px to its left, so one FIRE kills it within 6 frames.
        Host.set("Actor", "statKills", new Integer(99));
        Object enemy = Host.actor(10);
        Host.put(enemy, "inactive", Boolean.FALSE);
        Host.put(enemy, "hp", new Integer(1));
        Host.teleport(Host.intOf(enemy, "posX") - 24);
        Host.press(Host.FIRE);
        Host.frames(6);
        assertEquals(100, Host.intField("Actor", "statKills"));
        // The 100-kill achievement is bit 7 of the first achievements byte; its unlock also queues
        // exactly one message.
        assertTrue((((byte[]) Host.get("Actor", "achievements"))[0] & 1 << 7) != 0);
        assertEquals(1, Host.intField("GameScreen", "messageCount"));
    }
}
