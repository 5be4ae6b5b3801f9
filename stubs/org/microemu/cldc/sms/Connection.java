// Stand-in for the phone network's SMS service: MicroEmulator's Connector opens this class for
// the sms:// scheme, and each message sent through it is printed on standard output with its
// number instead of being delivered.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        number = name.substring(name.indexOf("//") + 2);
        if (number.length() == 0) {
            throw new IllegalArgumentException("no number in " + name);
        }
        return this;
    }

    /**
     * Any type gives a text message here. WMA rejects types other than text and binary.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        System.out.println("SMS to " + number + ": " + ((Text) message).text);
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
