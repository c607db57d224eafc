package app.net.api;

/**
 * Common interface for an API specification.
 */
public interface ApiSpec extends ApiNode {

}
