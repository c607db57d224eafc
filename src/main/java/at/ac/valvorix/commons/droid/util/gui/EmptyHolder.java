package at.ac.valvorix.commons.droid.util.gui;

/** Empty placeholder class. */
class EmptyHolder {
}
