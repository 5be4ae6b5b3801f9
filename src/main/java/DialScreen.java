/*
 * Asks for a phone number and, on Send, opens an SMS connection to it and sends the stored text as
 * one text message. showDialer keeps the text in a field and shows a new entry box; commandAction
 * then reads the typed number. After Back or a send that completes, MessageScreen.returnToMenu
 * brings back the main menu, while any exception leaves the entry box on screen.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Asks for a phone number and sends the selected text there as an SMS.
 */
public final class DialScreen implements CommandListener {
    private final Command sendCommand = new Command("Send", Command.OK, 1);
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    private TextBox numberBox;
    /**
     * Set by showDialer and read only when Send arrives, so showDialer must come first.
     */
    private String text;

    public final void showDialer(String text) {
        this.text = text;
        // A new box on each call clears the number from the last send; it takes up to 20
        // characters in phone-number form.
        numberBox = new TextBox("Number", "", 20, TextField.PHONENUMBER);
        numberBox.addCommand(sendCommand);
        numberBox.addCommand(backCommand);
        numberBox.setCommandListener(this);
        PMM.display.setCurrent(numberBox);
    }

    /**
     * A send that fails, as it does with no number, leaves the number screen open.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == sendCommand) {
            try {
                MessageConnection connection = (MessageConnection) Connector.open("sms://" + numberBox.getString());
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(text);
                connection.send(message);
                connection.close();
            } catch (Exception e) {
                return;
            }
        }
        // Reached on Back, and on Send only when every step above finished without an exception.
        MessageScreen.returnToMenu();
    }
}
