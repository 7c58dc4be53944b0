// Stand-in for the game community platform (not available): entering it shows a page saying so,
// and rank data is only logged.
package bw30;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class GameCenter {

    public static void enter(MIDlet midlet, final Display display, final Displayable back) {
        Form form = new Form("\u6e38\u620f\u793e\u533a");
        form.append("\u6e38\u620f\u793e\u533a\u6682\u4e0d\u53ef\u7528");
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                display.setCurrent(back);
            }
        });
        display.setCurrent(form);
    }

    public static void sendRankData(MIDlet midlet, Display display, Displayable back, String title, Hashtable data) {
        System.out.println(title + " " + data);
    }
}
