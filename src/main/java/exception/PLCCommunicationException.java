/*
 * Checked exception thrown when a Modbus request to the PLC fails.
 */
package exception;

public class PLCCommunicationException extends Exception {

    public PLCCommunicationException() {
    }

    public PLCCommunicationException(String message) {
        super(message);
    }
}
