/*
 * Checks startup: that the host shows the game with its loop painting, and that the splash loads
 * texts and tables before the title. Each test stops the host afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void hostShowsGameScreenAndItsLoopRuns() {
        Host.start(false);
        // The counter is read right after start; the wait passes once the state has left 0 and the
        // counter has changed.
        final int first = Host.intField("GameScreen", "frameCounter");
        Host.waitFor(new Host.Condition() {
            public boolean met() {
                return Host.state() != 0 && Host.intField("GameScreen", "frameCounter") != first;
            }
        }, "the game loop paints frames");
    }

    @Test
    public void splashLoadsTheResourcesThenAnyKeyOpensTheTitle() {
        Host.toTitle(false);
        Object[] texts = (Object[]) Host.get("GameScreen", "texts");
        // Text table 0 must hold at least 317 strings and be loaded. The first moveTable and
        // moveParams entries, -11 and 60, pin the loaded table data.
        assertTrue(((short[][]) Host.of(texts[0], "strings")).length >= 317);
        assertTrue(((Boolean) Host.of(texts[0], "loaded")).booleanValue());
        assertNotNull(Host.get("GameScreen", "uiAnimation"));
        short[][][] moves = (short[][][]) Host.get("GameScreen", "moveTable");
        assertEquals(-11, moves[0][1][0]);
        assertEquals(60, ((short[][]) Host.get("GameScreen", "moveParams"))[0][0]);
        assertTrue(((short[][]) Host.of(texts[1], "strings")).length > 0);
        assertTrue(((Boolean) Host.get("GameScreen", "newGameFlag")).booleanValue());
    }
}
