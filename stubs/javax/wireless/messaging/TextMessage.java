// Stand-in for the Wireless Messaging API (JSR 120, not served by any registry): a text message.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
