package app.exceptions;

/**
 * Unchecked API error that keeps its cause.
 */
public class ApiException extends RuntimeException {

    public ApiException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
