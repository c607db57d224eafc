package app.net.api;

/**
 * Classes that implement this interface act as links in an API call chain.
 */
public interface ApiNode {

}
