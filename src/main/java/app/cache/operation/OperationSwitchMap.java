/*
 * Empty package-private class with no members.
 */
package app.cache.operation;

class OperationSwitchMap {

}
