/*
 * Empty package-private class with no fields or methods.
 */
package at.ac.valvorix.commons.thirdparty.otr;

class OtrMarker {
}
