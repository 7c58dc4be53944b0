/*
 * Buys from the shop through the game's purchase forms, sending messages through the emulator's
 * SMS Protocol. Protocol.letThrough(n) sets how many sends go through, and lastAddress and
 * lastText record what was sent. The @After resets letThrough to 0 before stopping the host, so
 * later tests start with sends refused. toShop reaches the shop in state 36; buy and confirm walk
 * its description, cost and confirm pages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.cdc.io.j2me.sms.Protocol;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

public class ShopTest {

    @After
    public void stop() {
        Protocol.letThrough(0);
        Host.stop();
    }

    private static String formText() {
        // Requires the current displayable to be a Form whose first item is a StringItem.
        Form form = (Form) Host.current();
        return ((StringItem) form.get(0)).getText();
    }

    private static void toShop() {
        Host.toPlay();
        Host.calmEnemies();
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitForState(36);
    }

    // Buys a shop row with the given number of messages
    private static void buy(int row, int messages) {
        // Rows count from the top, so the shop cursor must be on its first row when this is
        // called.
        for (int index = 0; index < row; index++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
        confirm(messages);
        Host.waitForState(36);
    }

    // From the description page: the cost page, then one confirm per message sent
    private static void confirm(int messages) {
        Host.formCommand("cmdNextPage");
        for (int message = 0; message < messages; message++) {
            // Each confirm sends one message. The loop waits for smsStatus 1 and then for state 81
            // to end before the next confirm.
            Host.formCommand("cmdConfirm");
            Host.waitFor(new Host.Condition() {
                public boolean met() {
                    return Host.intField("GameScreen", "smsStatus") == 1;
                }
            }, "the message is sent");
            Host.waitFor(new Host.Condition() {
                public boolean met() {
                    return Host.state() != 81;
                }
            }, "the purchase ends");
        }
    }

    @Test
    public void theShopsFormSendsThroughTheBillingNetworkWhichRefuses() {
        // lastText is cleared so the null check below shows that nothing went through. With
        // letThrough at 0 the send fails (smsStatus 2); FIRE returns to the form in state 80, and
        // back returns to the shop with no revives granted.
        Protocol.lastText = null;
        toShop();
        Host.press(Host.FIRE);
        Host.waitForState(80);
        Host.formCommand("cmdNextPage");
        assertTrue(formText().indexOf("\u4fe1\u606f\u8d392\u5143/\u6761\uff0c\u51711\u6761") >= 0);
        Host.formCommand("cmdConfirm");
        Host.waitFor(new Host.Condition() {
            public boolean met() {
                return Host.intField("GameScreen", "smsStatus") == 2;
            }
        }, "the send fails");
        Host.press(Host.FIRE);
        Host.waitForState(80);
        assertNull(Protocol.lastText);
        Host.formCommand("cmdBack");
        Host.waitForState(36);
        assertEquals(0, Host.intField("GameScreen", "remainingRevives"));
    }

    @Test
    public void purchasesLetThroughTakeEffectAndTheLastingOneIsSaved() {
        toShop();
        // Seven sends cover the four purchases below: 1 + 2 + 2 + 2 messages. The first message's
        // address and text match the shipped code in PaymentCodesTest.
        Protocol.letThrough(7);
        buy(0, 1);
        assertEquals(2, Host.intField("GameScreen", "remainingRevives"));
        assertEquals("4006000000", Protocol.lastAddress);
        assertEquals("0010000100000", Protocol.lastText);
        buy(1, 2);
        assertEquals(1, Host.intField("Actor", "weaponLevel"));
        buy(3, 2);
        assertEquals(30000, Host.intField("Actor", "money"));
        buy(2, 2);
        assertTrue(((Boolean) Host.get("GameScreen", "specialItemUnlocked")).booleanValue());
        // After a restart and continue, the special item is still unlocked and the two revives are
        // kept.
        Host.toTitle(true);
        Host.press(Host.FIRE);
        Host.waitForState(12);
        assertTrue(((Boolean) Host.get("GameScreen", "specialItemUnlocked")).booleanValue());
        assertEquals(2, Host.intField("GameScreen", "remainingRevives"));
    }

    @Test
    public void theFullVersionBoughtAtChapterTwoLetsPlayGoOn() {
        Host.toTitle(false);
        Host.press(Host.FIRE);
        Host.waitForState(21);
        // Level 1 is saved, so continuing leads to the purchase form in state 80. Three messages
        // let through unlock the full version, and play goes on at level 1 in state 20.
        Host.set("GameScreen", "level", new Integer(1));
        Host.call("GameScreen", "saveGameData", new Class[0], new Object[0]);
        Host.toTitle(true);
        Host.press(Host.FIRE);
        Host.waitForState(12);
        Host.press(Host.FIRE);
        Host.waitForState(80);
        Protocol.letThrough(3);
        confirm(3);
        Host.waitForState(20);
        assertTrue(((Boolean) Host.get("GameScreen", "fullVersionUnlocked")).booleanValue());
        assertEquals(1, Host.intField("GameScreen", "level"));
    }
}
