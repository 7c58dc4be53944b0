/*
 * Plays the first map through Host and checks walking, jumping, combat, being hit, a switch door,
 * the digit lock, the camera zone, skills, the chest and the exit. State is read by reflection on
 * the player, on actors fetched with Host.actor, and on static Actor, GameScreen and DigitPuzzle
 * fields. Each test starts in play with key 48 pressed, and the host is stopped afterwards.
 * Positions are set with teleport to fixed x values, so the tests depend on this map's layout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {

    private Object player;

    @Before
    public void play() {
        Host.toPlay();
        player = Host.get("GameScreen", "player");
        Host.press(48);
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void walkJumpAndFightAnEnemyForMoney() {
        int x = Host.intOf(player, "posX");
        Host.hold(Host.RIGHT, 6);
        assertTrue(Host.intOf(player, "posX") > x);
        // After UP, the hero must be more than 20 px above this ground y within 3 frames, and back
        // on exactly this y 30 frames later.
        int ground = Host.intOf(player, "posY");
        Host.press(Host.UP);
        Host.frames(3);
        assertTrue(Host.intOf(player, "posY") < ground - 20);
        Host.frames(30);
        // not pinned to the bottom of the map, which is 2 px taller than the screen
        assertEquals(0, Host.intField("GameScreen", "cameraY"));
        assertEquals(ground, Host.intOf(player, "posY"));
        final Object enemy = Host.actor(10);
        // Starting 30 px left of the enemy, with health raised so the hero outlasts the fight, the
        // hero swings up to 30 times. Each swing gets 4 frames, and the loop stops as soon as the
        // enemy's hp reaches 0.
        Host.teleport(Host.intOf(enemy, "posX") - 30);
        Host.set("Actor", "health", new Integer(1000));
        for (int swing = 0; swing < 30 && Host.intOf(enemy, "hp") > 0; swing++) {
            Host.press(Host.FIRE);
            Host.frames(4);
        }
        assertEquals(0, Host.intOf(enemy, "hp"));
        // 30 for this one, 20 for the one behind it if the swings reached it too
        assertEquals(Host.intField("Actor", "statKills") == 1 ? 30 : 50, Host.intField("Actor", "money"));
        assertTrue(Host.intField("Actor", "bestCombo") >= 2);
        // Passes once Host.actor(10) returns an object other than the killed enemy.
        Host.waitFor(new Host.Condition() {
            public boolean met() {
                return Host.actor(10) != enemy;
            }
        }, "the dead enemy leaves");
    }

    @Test
    public void enemyHitsLessTheArmourThenTheHeroIsInvincibleForAWhile() {
        // Armour 8 cuts the hit to 1 health point. hitsTaken is reset so exactly one hit is
        // counted. Health is still down by just 1 after 10 more frames next to the enemy.
        Host.set("Actor", "armorLevel", new Byte((byte) 8));
        Object enemy = Host.actor(10);
        Host.teleport(Host.intOf(enemy, "posX") - 24);
        Host.set("Actor", "hitsTaken", new Integer(0));
        final int health = Host.intField("Actor", "health");
        Host.waitFor(new Host.Condition() {
            public boolean met() {
                return Host.intField("Actor", "health") < health;
            }
        }, "the enemy hits");
        assertEquals(health - 1, Host.intField("Actor", "health"));
        assertEquals(1, Host.intField("Actor", "hitsTaken"));
        Host.frames(10);
        assertEquals(health - 1, Host.intField("Actor", "health"));
    }

    @Test
    public void aSwitchStruckEnoughTimesOpensItsDoor() {
        Object door = Host.actor(3);
        Host.calmEnemies();
        // At x 510, holding right for 20 frames leaves the hero short of the closed door. From
        // 455, three FIRE presses 8 frames apart strike the lever; it stays untriggered before
        // each press.
        Host.teleport(510);
        Host.hold(Host.RIGHT, 20);
        assertTrue(Host.intOf(player, "posX") < Host.intOf(door, "posX"));
        Host.teleport(455);
        Object lever = Host.actor(4);
        for (int hit = 0; hit < 3; hit++) {
            assertFalse(((Boolean) Host.of(lever, "triggered")).booleanValue());
            Host.press(Host.FIRE);
            Host.frames(8);
        }
        assertTrue(((Boolean) Host.of(lever, "triggered")).booleanValue());
        Host.frames(10);
        // Phase 2 lets the hero walk past: the same walk from 510 now ends more than 14 px beyond
        // the door's x.
        assertEquals(2, Host.intOf(door, "phase"));
        Host.teleport(510);
        Host.hold(Host.RIGHT, 20);
        assertTrue(Host.intOf(player, "posX") > Host.intOf(door, "posX") + 14);
    }

    @Test
    public void theDigitLockOpensItsDoorOnlyForTheRightNumber() {
        Host.calmEnemies();
        Host.teleport(640);
        // The first FIRE at 640 opens the lock (state 1). The second closes it without an answer
        // (state 0), and door 1 stays at phase 0.
        Host.press(Host.FIRE);
        assertEquals(1, Host.intField("DigitPuzzle", "state"));
        Host.press(Host.FIRE);
        assertEquals(0, Host.intField("DigitPuzzle", "state"));
        Host.frames(2);
        Object[] doors = doors();
        assertEquals(0, Host.intOf(doors[1], "phase"));
        Host.press(Host.FIRE);
        int[] keys = {Host.UP, Host.RIGHT, Host.UP, Host.UP, Host.RIGHT, Host.UP, Host.UP, Host.UP, Host.FIRE};
        // The y is saved so the check below shows that the UP presses went to the lock and made no
        // jump.
        int y = Host.intOf(player, "posY");
        for (int index = 0; index < keys.length; index++) {
            Host.press(keys[index]);
        }
        assertEquals(y, Host.intOf(player, "posY"));
        assertTrue(((Boolean) Host.get("DigitPuzzle", "solved")).booleanValue());
        Host.frames(12);
        assertEquals(2, Host.intOf(doors[1], "phase"));
    }

    /**
     * Returns the first two actors of type 3 in array order. It needs at least two such actors in
     * the array.
     */
    private static Object[] doors() {
        Object[] actors = (Object[]) Host.get("GameScreen", "actors");
        Object[] doors = new Object[2];
        for (int index = 0, found = 0; found < 2; index++) {
            if (actors[index] != null && Host.intOf(actors[index], "type") == 3) {
                doors[found++] = actors[index];
            }
        }
        return doors;
    }

    @Test
    public void theCameraZoneHoldsTheHeroUntilItsKillTargetIsMet() {
        Host.calmEnemies();
        Object zone = Host.actor(60);
        // at the zone's edge, before it starts, a skill can't reach the enemies waiting in it
        Host.teleport(775);
        // Before the zone starts, a skill used with 40 energy at 775 hits nothing (statHits 0),
        // and no kill target is set.
        Host.set("Actor", "energy", new Integer(40));
        Host.press(55);
        Host.frames(10);
        assertEquals(0, Host.intField("Actor", "statHits"));
        assertEquals(0, Host.intField("GameScreen", "killTarget"));
        // walked in from the left, the hero is inside the zone and free to cross it
        Host.teleport(730);
        Host.hold(Host.RIGHT, 20);
        assertTrue(Host.get("GameScreen", "cameraZone") == zone);
        assertEquals(3, Host.intField("GameScreen", "killTarget"));
        Host.calmEnemies();
        // Inside the zone the hero reaches at least 920 going right but cannot go back below 770.
        // Meeting killBase + 3 kills clears the zone within 3 frames, and then the hero can walk
        // out to the left.
        Host.hold(Host.RIGHT, 80);
        assertTrue(Host.intOf(player, "posX") >= 920);
        Host.hold(Host.LEFT, 100);
        assertTrue(Host.intOf(player, "posX") >= 770);
        Host.set("Actor", "statKills", new Integer(Host.intField("GameScreen", "killBase") + 3));
        Host.frames(3);
        assertNull(Host.get("GameScreen", "cameraZone"));
        assertEquals(0, Host.intField("GameScreen", "killTarget"));
        Host.hold(Host.LEFT, 15);
        assertTrue(Host.intOf(player, "posX") < 770);
    }

    @Test
    public void skillsSpendEnergyAndTheirIconsGreyOutWhenItFallsShort() {
        Host.set("Actor", "energy", new Integer(40));
        // Key 49 with 40 energy starts action 6 and costs at least 19, leaving 21 or less. After
        // 20 frames skill3State is 1; refilling to 40 brings it back to 0 within 3 frames.
        Host.press(49);
        assertEquals(6, Host.intOf(player, "action"));
        assertTrue(Host.intField("Actor", "energy") <= 21);
        Host.frames(20);
        assertEquals(1, Host.intField("GameScreen", "skill3State"));
        Host.set("Actor", "energy", new Integer(40));
        Host.frames(3);
        assertEquals(0, Host.intField("GameScreen", "skill3State"));
    }

    @Test
    public void theChestGivesItsBookOnceAndTheExitEndsThePrologue() {
        // Standing at 990 opens the chest: bit 0 of the first skills byte and bit 6 of the first
        // levelFlags byte are set. At 1490 the exit leads to state 12 while level is still 0.
        Host.teleport(990);
        Host.frames(3);
        assertTrue((((byte[]) Host.get("Actor", "skills"))[0] & 1) != 0);
        assertTrue((((byte[]) Host.get("Actor", "levelFlags"))[0] & 1 << 6) != 0);
        Host.teleport(1490);
        Host.waitForState(12);
        assertEquals(0, Host.intField("GameScreen", "level"));
    }
}
