package app.net.api;

/**
 * An {@code ApiEndpoint} represents the end point of an API call chain.
 */
public interface ApiEndpoint extends ApiBase {

}
