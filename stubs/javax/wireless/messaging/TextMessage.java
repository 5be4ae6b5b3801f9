// Stand-in for the WMA (JSR 120) API that a phone supplies and MicroEmulator lacks: only what
// DialScreen uses.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
