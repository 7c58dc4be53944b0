/*
 * Creates the game screen once, shows it and runs it on its own thread, keeping it in static
 * fields that other classes read.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class cMidlet extends MIDlet {

    public static cMidlet instance;

    public static Display display;

    public static GameScreen canvas;

    public cMidlet() {
        instance = this;
    }

    protected final void startApp() {
        // startApp runs again after a pause; the existing screen then only gets full screen back.
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new GameScreen(this);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            canvas.restoreFullScreen();
        }
    }

    protected final void pauseApp() {
        GameScreen.pauseDisplay();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
