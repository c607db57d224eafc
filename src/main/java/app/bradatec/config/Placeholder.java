/*
 * Empty package-private class with no members or behavior.
 */
package app.bradatec.config;

class Placeholder {
}
