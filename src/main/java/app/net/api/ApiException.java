package app.net.api;

/**
 * Indicate API error.
 */
public class ApiException extends Exception {

    /**
     * Creates the exception with the given message.
     */
    public ApiException(final String pMessage) {
        // Carries only a message; no cause is chained to this exception.
        super(pMessage);
    }
}
