/*
 * Constant build flags; DEBUG parses the literal "false" and is false.
 */
package at.ac.valvorix.diabcare;

public final class BuildFlags {

    public static final boolean DEBUG = Boolean.parseBoolean("false");

}
