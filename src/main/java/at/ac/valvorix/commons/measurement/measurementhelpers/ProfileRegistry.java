/*
 * Declares a package-private class that is empty, with no members.
 */
package at.ac.valvorix.commons.measurement.measurementhelpers;

class ProfileRegistry {
}
