/*
 * Plays levels to their end or to the player's death through Host and checks score, rank, unlocks
 * and what a restart puts back. Each test starts its own game, and @After stops it so the next
 * test begins with fresh in-memory saves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class LevelEndTest {

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void chapterOneResultScoresRanksUploadsAndLeadsToTheInterlude() {
        toChapterOne();
        // Enemies are stopped so nothing hurts the player, and combo and play time are set before
        // the end so the score uses them.
        Host.calmEnemies();
        Host.set("Actor", "bestCombo", new Integer(25));
        Host.set("Actor", "playTime", new Integer(40));
        // Moving to x 1350 reaches the level end, which switches to state 23.
        Host.teleport(1350);
        Host.waitForState(23);
        // The score is read only once the rank shows.
        Host.waitFor(new Host.Condition() {
            public boolean met() {
                return Host.intField("GameScreen", "resultRankFrame") > 0;
            }
        }, "the rank shows");
        // time 400, health 300, combo 200, no hits 300, no retry 100
        assertEquals(1300, Host.intField("GameScreen", "score"));
        // Rank 4 is stored for level 0, and bit 0 of the first achievement byte is set.
        assertEquals(4, ((byte[]) Host.get("Actor", "levelRanks"))[0]);
        assertTrue((((byte[]) Host.get("Actor", "achievements"))[0] & 1) != 0);
        Host.frames(10);
        Host.press(Host.FIRE);
        Host.waitForState(21);
        // After the result the game goes on to level 7 and carries the 1300 into totalScore.
        assertEquals(7, Host.intField("GameScreen", "level"));
        assertEquals(1300, Host.intField("GameScreen", "totalScore"));
        Host.waitForState(20);
        Host.closeScript();
        // the interlude's exit waits for its kill target
        assertEquals(2, Host.intField("GameScreen", "killTarget"));
        Host.calmEnemies();
        Host.teleport(520);
        // Reaching the exit alone does not leave play while the kill target is unmet.
        assertEquals(20, Host.state());
        // Kills are counted from killBase, so killBase + 2 meets the target of 2 and the exit
        // opens.
        Host.set("Actor", "statKills", new Integer(Host.intField("GameScreen", "killBase") + 2));
        Host.waitForState(12);
        assertEquals(1, Host.intField("GameScreen", "chapterIndex"));
        Host.press(Host.FIRE);
        // chapter two is behind the full version, which the billing stand-in never sells
        Host.waitForState(80);
        // Going past chapter one opens the purchase form with item 0; backing out returns to state
        // 10 with no player left.
        assertEquals(0, Host.intField("GameScreen", "smsItemIndex"));
        Host.formCommand("cmdBack");
        Host.waitForState(10);
        assertNull(Host.get("GameScreen", "player"));
        // chapter one, played again after the refusal, is left no fade overlay by chapter two's script
        Host.press(Host.FIRE);
        Host.waitForState(12);
        // UP moves the choice from chapter 1 back to chapter 0.
        Host.press(Host.UP);
        assertEquals(0, Host.intField("GameScreen", "chapterIndex"));
        Host.press(Host.FIRE);
        Host.waitForState(20);
        Host.closeScript();
        Host.frames(5);
        // After chapter one's script is closed, the fade overlay is off.
        assertFalse(((Boolean) Host.get("ScreenEffects", "fadeActive")).booleanValue());
    }

    @Test
    public void deathUsesARevive() {
        Host.toPlay();
        // With one revive, zero health brings back full health and uses the revive within 25
        // frames without leaving play.
        Host.set("GameScreen", "remainingRevives", new Integer(1));
        Host.set("Actor", "health", new Integer(0));
        Host.frames(25);
        assertEquals(Host.intField("Actor", "maxHealth"), Host.intField("Actor", "health"));
        assertEquals(0, Host.intField("GameScreen", "remainingRevives"));
        assertEquals(20, Host.state());
    }

    @Test
    public void withoutRevivesDeathOffersOneThenTheFailScreenRestartsTheLevel() {
        Host.toPlay();
        // The player goes to x 990 and back to 300 before dying, and the restart still puts the
        // player at x 40.
        Host.teleport(990);
        Host.frames(3);
        Host.teleport(300);
        Host.set("Actor", "health", new Integer(0));
        Host.waitForState(80);
        // With no revives left the form offers item 1; backing out leads to the fail screen, state
        // 24.
        assertEquals(1, Host.intField("GameScreen", "smsItemIndex"));
        Host.formCommand("cmdBack");
        Host.waitForState(24);
        Host.press(Host.FIRE);
        Host.waitForState(20);
        Object player = Host.get("GameScreen", "player");
        assertEquals(40, Host.intOf(player, "posX"));
        assertEquals(Host.intField("Actor", "maxHealth"), Host.intField("Actor", "health"));
        // After the restart no actor of type 71 is in the level.
        assertNull(Host.actor(71));
    }

    @Test
    public void withNoShopTheFailScreenPutsTheChapterBackAsItWasAtItsStart() {
        toChapterOne();
        // With sound disabled, death goes straight to the fail screen with no purchase form.
        Host.set("GameScreen", "soundDisabled", Boolean.TRUE);
        Host.calmEnemies();
        Object enemy = Host.actor(10);
        // One enemy is woken and moved, and the door is opened with two FIRE presses at x 440, so
        // the restart has changes to undo.
        Host.put(enemy, "inactive", Boolean.FALSE);
        Host.put(enemy, "posX", new Integer(200));
        Object lever = Host.actor(4);
        Object door = Host.actor(3);
        Host.teleport(440);
        Host.press(Host.FIRE);
        Host.frames(8);
        Host.press(Host.FIRE);
        Host.frames(12);
        assertEquals(2, Host.intOf(door, "phase"));
        Host.set("Actor", "money", new Integer(999));
        Host.set("Actor", "health", new Integer(0));
        Host.waitForState(24);
        // The death counts one retry.
        assertEquals(1, Host.intField("Actor", "retryCount"));
        Host.press(Host.FIRE);
        Host.waitForState(20);
        // The restart takes the money to 0, puts the player, door, lever and enemy back as they
        // were at the chapter's start and sets the enemy inactive again.
        assertEquals(0, Host.intField("Actor", "money"));
        assertEquals(40, Host.intOf(Host.get("GameScreen", "player"), "posX"));
        assertEquals(0, Host.intOf(door, "phase"));
        assertEquals(0, Host.intOf(lever, "stepCounter"));
        assertFalse(((Boolean) Host.of(lever, "triggered")).booleanValue());
        assertEquals(Host.intOf(enemy, "spawnX"), Host.intOf(enemy, "posX"));
        assertTrue(((Boolean) Host.of(enemy, "inactive")).booleanValue());
    }

    /**
     * From the prologue, moving to x 1490 ends it at state 12; FIRE then starts chapter one and
     * its opening script is closed.
     */
    static void toChapterOne() {
        Host.toPlay();
        Host.teleport(1490);
        Host.waitForState(12);
        Host.press(Host.FIRE);
        Host.waitForState(20);
        Host.closeScript();
    }
}
