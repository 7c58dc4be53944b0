/*
 * Sends GameScreen.smsContent as one text message to GameScreen.smsAddress and reports the outcome
 * in GameScreen.smsStatus: 1 once send returns, 2 if opening, building or sending throws.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// 发送计费短信
public final class SmsSender implements Runnable {

    /** Sends GameScreen.smsContent to GameScreen.smsAddress on a new thread. */
    public static void send() {
        // A separate thread keeps the caller from blocking while the connection opens and sends.
        new Thread(new SmsSender()).start();
    }

    public void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + GameScreen.smsAddress);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(GameScreen.smsContent);
            connection.send(message);
            GameScreen.smsStatus = 1;
        } catch (Exception ex) {
            GameScreen.smsStatus = 2;
        } finally {
            // An error while closing is ignored, so it cannot overwrite the status already set.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
            }
        }
    }
}
