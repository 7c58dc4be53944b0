package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void hostShowsGameScreenAndItsLoopRuns() {
        Host.start(false);
        final int first = Host.intField("GameScreen", "frameCounter");
        Host.waitFor(new Host.Condition() {
            public boolean met() {
                return Host.state() != 0 && Host.intField("GameScreen", "frameCounter") != first;
            }
        }, "the game loop paints frames");
        assertTrue(Host.get("GameScreen", "texts") != null);
        Host.stop();
    }
}
