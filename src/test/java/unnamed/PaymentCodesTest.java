/*
 * Calls the game's static PaymentCodes.createPurchase by reflection. It checks either the
 * purchase's getters or the message of the IllegalArgumentException the call threw. The host
 * starts once for the whole class. codes() swaps MIDletResourceLoader.classLoader for a loader
 * that answers any name ending in dcn.bin with the given text. The @After puts back the loader
 * saved at start, so each test sees either the shipped code file or its own text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.app.util.MIDletResourceLoader;

public class PaymentCodesTest {

    /**
     * The loader in place right after the host started, which serves the shipped code file; it is
     * restored after every test.
     */
    private static ClassLoader resources;

    @BeforeClass
    public static void start() {
        Host.start(false);
        resources = MIDletResourceLoader.classLoader;
    }

    @After
    public void shippedCodes() {
        MIDletResourceLoader.classLoader = resources;
    }

    @AfterClass
    public static void stop() {
        Host.stop();
    }

    /** Serves text as /dcn.bin to the game. */
    private static void codes(final String text) {
        // Every other resource is still delegated to the saved loader, so only the code file
        // changes. getBytes uses the platform's default charset.
        MIDletResourceLoader.classLoader = new ClassLoader(resources) {
            public InputStream getResourceAsStream(String name) {
                // endsWith matches the name with or without a leading slash.
                return name.endsWith("dcn.bin") ? new ByteArrayInputStream(text.getBytes()) : super.getResourceAsStream(name);
            }
        };
    }

    // The purchase, or the exception createPurchase threw
    private static Object purchase(String channel, String game, String order, String model, String amount) {
        try {
            return Host.type("PaymentCodes").getMethod("createPurchase", new Class[]{String.class, String.class, String.class, String.class,
                    String.class}).invoke(null, new Object[]{channel, game, order, model, amount});
        } catch (InvocationTargetException ex) {
            // The thrown exception is returned rather than rethrown, so refused can check its type
            // and message. Any other reflection failure fails the test.
            return ex.getCause();
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    private static Object get(Object purchase, String getter) {
        try {
            // The getter is looked up on the purchase's runtime class and takes no arguments.
            return purchase.getClass().getMethod(getter, new Class[0]).invoke(purchase, new Object[0]);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    private static void refused(Object result, String message) {
        assertTrue(result instanceof IllegalArgumentException);
        assertEquals(message, ((Exception) result).getMessage());
    }

    @Test
    public void idsAndTheAmountAreChecked() {
        // Each call breaks one argument against a valid "100", "001", "00", "000": a two-digit
        // channel, a letter in the game id, a one-digit order, a two-digit model, then amounts 7
        // and 100. Amounts 6, 4 and 2 are accepted in the tests below.
        refused(purchase("10", "001", "00", "000", "6"), "\u65e0\u6548\u5382\u5546\u3001\u6e38\u620fID\uff01");
        refused(purchase("100", "0a1", "00", "000", "6"), "\u65e0\u6548\u5382\u5546\u3001\u6e38\u620fID\uff01");
        refused(purchase("100", "001", "0", "000", "6"), "\u65e0\u6548\u52a8\u4f5cID\uff01");
        refused(purchase("100", "001", "00", "00", "6"), "\u65e0\u6548\u673a\u578bID\uff01");
        refused(purchase("100", "001", "00", "000", "7"), "\u65e0\u6548\u8ba1\u8d39\u91d1\u989d\uff01");
        refused(purchase("100", "001", "00", "000", "100"), "\u65e0\u6548\u8ba1\u8d39\u91d1\u989d\uff01");
    }

    @Test
    public void theShippedSecondCodeCostsTwoAMessage() {
        // With the shipped code file and null order and model, amount 6 is split into 3 messages
        // at 2 each.
        Object purchase = purchase("100", "001", null, null, "6");
        assertEquals(new Integer(2), get(purchase, "getUnitPrice"));
        assertEquals(new Integer(3), get(purchase, "getCount"));
        assertEquals("4006000000", get(purchase, "getAddress"));
        assertEquals("0010000100000", get(purchase, "getContent"));
        assertNull(get(purchase, "getTarget"));
    }

    @Test
    public void theFirstCodeAloneCostsOneAMessage() {
        // Only code 1 is defined, and amount 4 becomes 4 messages at 1 each. The expected content
        // carries the order and model digits 12345.
        codes("DJSMSCode1:44|55x\nDJSMSDest1:7339333333x\nDJSMSDesc1:one\n");
        Object purchase = purchase("100", "001", "12", "345", "4");
        assertEquals(new Integer(1), get(purchase, "getUnitPrice"));
        assertEquals(new Integer(4), get(purchase, "getCount"));
        assertEquals("111000011234522", get(purchase, "getContent"));
        assertEquals("one", get(purchase, "getDescription"));
    }

    @Test
    public void anXPrefixedDestinationSendsTheBareCodeAndTargetsTheFreeCode() {
        // Code 2's destination starts with "A" and a free code with its own destination is
        // present. Amount 2 then gives the shipped address, content "11", target "5556", and a
        // code string ending in "-2".
        codes("DJSMSCode2:44|55x\nDJSMSDest2:A7339333333x\nDJSMSDesc2:two\nDJFreeCode:66|77x\nDJFreeDest:8889x\n");
        Object purchase = purchase("100", "001", null, null, "2");
        assertEquals("4006000000", get(purchase, "getAddress"));
        assertEquals("11", get(purchase, "getContent"));
        assertEquals("5556", get(purchase, "getTarget"));
        assertEquals("331000010000044-2", get(purchase, "getCode"));
    }

    @Test
    public void missingCodesAreRefused() {
        // A file with only a description has no code at all. The second file has code 2 with an
        // A-prefixed destination but no free code, and is refused with a different message.
        codes("DJSMSDesc1:none\n");
        refused(purchase("100", "001", null, null, "2"), "\u5fc5\u987b\u63d0\u4f9b\u81f3\u5c11\u4e00\u4e2a\u6536\u8d39\u4ee3\u7801\uff01");
        codes("DJSMSCode2:44|55x\nDJSMSDest2:A7339333333x\nDJSMSDesc2:two\n");
        refused(purchase("100", "001", null, null, "2"), "\u672a\u627e\u5230\u514d\u8d39\u4ee3\u7801\uff01");
    }
}
