/*
 * Drives the game inside a MicroEmulator device with no window, for end-to-end tests. start builds
 * the emulator with in-memory record stores and launches the MIDlet; the game's classes come from
 * the emulator's class loader, so every field read, write and call goes through reflection on that
 * loader. Tests then press keys through the emulator's display access and poll the game's statics,
 * each wait giving up with an AssertionError after 20 seconds.
 */
package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts unnamed.cMidlet in MicroEmulator's device with no X server, the way
 * org.microemu.app.Headless does, so the game's classes are loaded and instrumented by the host.
 * The game runs on its own thread; tests press keys through the host and read its statics.
 */
final class Host {
    /**
     * The negative values are the host's codes for the arrow, fire and soft keys; 35 is the
     * character code of #.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35;

    private static Common emulator;
    private static NoUiDisplayComponent screen;
    private static ClassLoader loader;
    static Object midlet;

    /** Starts the game anew; with keepSave the record stores of the last run stay. */
    static void start(boolean keepSave) {
        // The record store manager is taken before stop and given back after initParams, so a
        // keepSave run sees the last run's saves; otherwise the memory stores start empty.
        RecordStoreManager saved = emulator != null && keepSave ? emulator.getRecordStoreManager() : null;
        stop();
        screen = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // The context hands the emulator the screen component kept in the static screen field,
        // which pixel reads back.
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);

            public org.microemu.DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class, so they come from
                // the game's class path.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Common(context);
        emulator.initParams(new ArrayList(Arrays.asList(new String[]{"--quiet", "--rms", "memory", "unnamed.cMidlet"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (saved != null) {
            emulator.setRecordStoreManager(saved);
        }
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Kept so type finds the game's classes as the emulator loaded them, not the test's own
        // copies.
        loader = midlet.getClass().getClassLoader();
        // start returns only once the game's canvas is the current displayable, so the first key
        // press has a screen to reach.
        waitFor(new Condition() {
            public boolean met() {
                return current() == get("cMidlet", "canvas");
            }
        }, "the game screen is shown");
    }

    /** Starts the game and goes through the splash to the title menu. */
    static void toTitle(boolean keepSave) {
        start(keepSave);
        // Each press waits for its state first; a key sent earlier would reach the previous state.
        waitForState(4);
        press(FIRE);
        waitForState(10);
    }

    /** A new game, through the prologue's intro, into play. */
    static void toPlay() {
        toTitle(false);
        press(FIRE);
        waitForState(19);
        press(RIGHT_SOFT);
        waitForState(20);
        closeScript();
    }

    /** Waits for the level script to open its text pages, then closes them with #, ending it. */
    static void closeScript() {
        // Pressing # before the pages are active would be lost, so the wait comes first.
        waitFor(new Condition() {
            public boolean met() {
                return ((Boolean) get("TextPager", "active")).booleanValue();
            }
        }, "the script's text pages open");
        press(POUND);
    }

    /** Holds a key down for some frames. */
    static void hold(int keyCode, int count) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.keyPressed(keyCode);
        frames(count);
        display.keyReleased(keyCode);
        // One frame after the release lets the game see the key go up before the caller goes on.
        frames(1);
    }

    /** The first actor of a type in the level. */
    static Object actor(int type) {
        Object[] actors = (Object[]) get("GameScreen", "actors");
        // Only the first actorCount slots are searched and empty slots are skipped; null means no
        // actor of that type.
        for (int index = 0; index < intField("GameScreen", "actorCount"); index++) {
            if (actors[index] != null && ((Integer) of(actors[index], "type")).intValue() == type) {
                return actors[index];
            }
        }
        return null;
    }

    /** Stops every enemy of the level, for tests about something else. */
    static void calmEnemies() {
        Object[] actors = (Object[]) get("GameScreen", "actors");
        for (int index = 0; index < intField("GameScreen", "actorCount"); index++) {
            // Types 10 to 23, both included, are set inactive; other actors keep running.
            if (actors[index] != null && intOf(actors[index], "type") >= 10 && intOf(actors[index], "type") <= 23) {
                put(actors[index], "inactive", Boolean.TRUE);
            }
        }
    }

    static void put(Object target, String name, Object value) {
        try {
            // getDeclaredField finds fields declared on the object's own class, not inherited
            // ones; any failure becomes an AssertionError so the test fails there.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static int intOf(Object target, String name) {
        return ((Number) of(target, name)).intValue();
    }

    /** Moves the player to x on the ground, facing right. */
    static void teleport(int x) {
        Object player = get("GameScreen", "player");
        put(player, "posX", new Integer(x));
        put(player, "facingLeft", Boolean.FALSE);
        set("GameScreen", "cameraX", new Integer(Math.max(0, x - 44)));
        // Eight frames let the game react to the new place, for example by reaching a level end.
        frames(8);
    }

    /** Ends the running game, as the exit menu does. */
    static void stop() {
        // The first stop, with no game started, does nothing; after a run it sets state 18 and
        // waits up to 2 seconds for the MIDlet to be replaced.
        if (loader != null && get("cMidlet", "canvas") != null) {
            set("GameScreen", "state", new Integer(18));
            long end = System.currentTimeMillis() + 2000;
            while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
                pause(20);
            }
        }
        // Clearing the loader makes a second stop, such as @After after start, skip the shutdown.
        loader = null;
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(Condition condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                // The message carries the game's state at the timeout to show where the game
                // stopped.
                throw new AssertionError("timed out waiting until " + what + " (state " + get("GameScreen", "state") + ")");
            }
            pause(10);
        }
    }

    static void waitForState(final int state) {
        waitFor(new Condition() {
            public boolean met() {
                return state() == state;
            }
        }, "state " + state);
    }

    /** Waits until the game has painted count more frames. */
    static void frames(int count) {
        // With frameCounter 100 and count 8 the wait ends at 108.
        final int until = intField("GameScreen", "frameCounter") + count;
        final Object state = get("GameScreen", "state");
        waitFor(new Condition() {
            public boolean met() {
                // The wait also ends when the state changes, the game reaches state 18 or another
                // displayable shows, so leaving play does not run into the timeout.
                return intField("GameScreen", "frameCounter") >= until || !get("GameScreen", "state").equals(state)
                        || state() == 18 || current() != get("cMidlet", "canvas");
            }
        }, "frames pass");
    }

    /** Presses and releases a key through the host and lets the game see it. */
    static void press(int keyCode) {
        waitFor(new Condition() {
            public boolean met() {
                // Key events go to the current displayable, so a press while a form shows would
                // miss the game.
                return current() == get("cMidlet", "canvas");
            }
        }, "the game shows");
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.keyPressed(keyCode);
        // The key stays down for two frames so the game's loop sees it pressed before the release.
        frames(2);
        display.keyReleased(keyCode);
        frames(1);
    }

    /** Waits until the purchase form shows, then gives it GameScreen's command name as the host's soft keys do. */
    static void formCommand(String name) {
        waitFor(new Condition() {
            public boolean met() {
                return current() instanceof Form;
            }
        }, "the purchase form shows");
        // The Command object is read from the GameScreen static of that name and sent with the
        // current form, as choosing that soft key would.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess()
                .commandAction((Command) get("GameScreen", name), current());
    }

    /** The colour (0xRRGGBB) the host shows at a point of the game's screen. */
    static int pixel(int x, int y) {
        // The mask drops the alpha byte, leaving 0xRRGGBB.
        return ((java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) screen.getDisplayImage()).getImage())
                .getRGB(x, y) & 0xffffff;
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().getCurrent();
    }

    static int state() {
        return intField("GameScreen", "state");
    }

    static Class type(String name) {
        try {
            // Passing true initializes the class, so its statics are set up before they are read.
            return Class.forName("unnamed." + name, true, loader);
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    private static Field field(String className, String name) throws Exception {
        Field field = type(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String className, String name) {
        try {
            // A null target reads a static field; instance fields go through of.
            return field(className, name).get(null);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** A field of one of the game's objects. */
    static Object of(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static int intField(String className, String name) {
        return ((Number) get(className, name)).intValue();
    }

    static void set(String className, String name, Object value) {
        try {
            field(className, name).set(null, value);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static Object call(String className, String name, Class[] types, Object[] args) {
        try {
            Method method = type(className).getDeclaredMethod(name, types);
            method.setAccessible(true);
            // Only static methods can be called, since the target is null; an exception thrown
            // inside the method also becomes an AssertionError.
            return method.invoke(null, args);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static void pause(long millis) {
        try {
            // An interrupt only ends this sleep early; the caller's loop keeps waiting.
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }
}
