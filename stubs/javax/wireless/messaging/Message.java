// Stand-in for the Wireless Messaging API (JSR 120, not served by any registry): a message.
package javax.wireless.messaging;

public interface Message {
}
