/*
 * Empty package-private class with no members.
 */
package app.cache.report;

class ReportSwitchMap {

}
