// Stand-in for the SMS network, which is the game's billing service: MicroEmulator opens it for
// "sms://" addresses. It refuses every message, so no purchase is ever paid; only a test's own
// call to letThrough lets messages pass, and it keeps the last one for that test to read.
package com.sun.cdc.io.j2me.sms;

import com.sun.cdc.io.ConnectionBaseInterface;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Protocol implements ConnectionBaseInterface, MessageConnection {
    private static int allowed;
    public static String lastAddress;
    public static String lastText;

    private String address;

    /** For tests only: the next count messages are accepted. */
    public static void letThrough(int count) {
        allowed = count;
    }

    public Connection openPrim(String name, int mode, boolean timeouts) {
        address = name.startsWith("//") ? name.substring(2) : name;
        return this;
    }

    public Message newMessage(String type) {
        // The type is ignored and a text message always comes back, while WMA rejects unknown
        // types.
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (allowed <= 0) {
            throw new IOException("message refused");
        }
        allowed--;
        lastAddress = address;
        lastText = ((Text) msg).text;
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
