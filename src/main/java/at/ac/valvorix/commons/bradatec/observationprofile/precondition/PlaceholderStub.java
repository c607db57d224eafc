/*
 * Declares an empty package-private class with no members or behaviour.
 */
package at.ac.valvorix.commons.bradatec.observationprofile.precondition;

class PlaceholderStub {
}
