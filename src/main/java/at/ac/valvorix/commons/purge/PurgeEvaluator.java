package at.ac.valvorix.commons.purge;

/**
 * Simple interface to distinguish several purge strategies (if it should be deleted or not?)
 * 
 */
public interface PurgeEvaluator {

  /**
   * Evaluates the value components of the set of values passed to the evaluator and returns the set
   * of items which are to be deleted.
   * 
   * @param logger The logger which can take up everything necessary for debugging later
   * @return (not null) the list of components PK (or row ids) to be deleted
   */
  public abstract String[] evaluate(StringBuilder logger);

}
