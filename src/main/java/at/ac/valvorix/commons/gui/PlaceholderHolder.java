/*
 * Declares an empty package-private class with no fields or methods.
 */
package at.ac.valvorix.commons.gui;

class PlaceholderHolder {
}
