package app.net.api;

/**
 * Base interface of {@link ApiEndpoint}.
 */
public interface ApiBase {

}
