/*
 * Declares an empty package-private class with no fields or methods.
 */
package at.ac.valvorix.diabcare.gui.devicemanager;

class DeviceManagerPlaceholder {
}
