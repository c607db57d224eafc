/*
 * Declares a package-private class with no members for purge code.
 */
package at.ac.valvorix.commons.purge;

class PurgeSupport {
}
