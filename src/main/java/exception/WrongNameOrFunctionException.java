/*
 * Checked exception for device names whose letter or operation is unsupported.
 */
package exception;

public class WrongNameOrFunctionException extends Exception {

    public WrongNameOrFunctionException(String message) {
        super(message);
    }

    public WrongNameOrFunctionException() {
    }
}
