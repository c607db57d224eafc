/*
 * Declares an empty package-private class with no members.
 */
package at.ac.valvorix.commons.thirdparty.withings;

class WithingsPlaceholder {
}
