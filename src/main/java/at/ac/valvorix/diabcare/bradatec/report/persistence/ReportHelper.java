/*
 * Declares an empty package-private class with no fields or methods.
 */
package at.ac.valvorix.diabcare.bradatec.report.persistence;

class ReportHelper
{
}
