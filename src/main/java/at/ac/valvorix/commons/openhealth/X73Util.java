/*
 * Empty package-private class with no members.
 */
package at.ac.valvorix.commons.openhealth;

class X73Util {
}
