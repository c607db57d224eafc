/*
 * Declares an empty package-private class with no fields or methods.
 */
package app.bradatec.sync.task;

class Placeholder {
}
