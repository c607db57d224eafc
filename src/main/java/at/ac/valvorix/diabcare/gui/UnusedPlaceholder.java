/*
 * Declares an empty class with no fields or methods.
 */
package at.ac.valvorix.diabcare.gui;

class UnusedPlaceholder {
}
