package app.http;

/**
 * An outgoing HTTP request that headers can be added to.
 */
public interface HttpRequest {

    void addHeader(String name, String value);
}
