// Stand-in for the WMA (JSR 120) API that a phone supplies and MicroEmulator lacks: only what
// DialScreen uses.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
