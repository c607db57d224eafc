package at.ac.valvorix.commons.purge;

import android.content.Context;

import at.ac.valvorix.diabcare.bradatec.networkoperation.NetworkOperationContract;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purge instance deleting network operations whose last operation is older than MAX_AGE.
 *
 *
 */
public class BradatecNetworkOperationCleanupEvaluator implements PurgeEvaluator {

  private static final Logger LOG = LoggerFactory.getLogger(BradatecNetworkOperationCleanupEvaluator.class);

  // THIS IS ONE MONTH!
  private static final long MAX_AGE = 1000l * 60 * 60 * 24 * 30;
  /**
   * evaluate dereferences this without a check, so the context must still be alive when evaluate
   * runs.
   */
  private final WeakReference<Context> mCtx;

  /**
   * @param ctx (not null) the context for all persistence (settings, db) stuff
   */
  private BradatecNetworkOperationCleanupEvaluator(Context ctx) {
    this.mCtx = new WeakReference<Context>(ctx);
  }

  /**
   * Delete older than this (now - MAX_AGE)!
   *
   * @return the timestamp in milliseconds as string
   */
  private String getMaxTimeStampToKeep() {
    // MAX_AGE is 30 × 86 400 000 = 2 592 000 000 ms. The cutoff is based on
    // System.currentTimeMillis() rather than Clock.now().
    return Long.toString(System.currentTimeMillis() - BradatecNetworkOperationCleanupEvaluator.MAX_AGE);
  }

  /**
   * Instantiate a network operation cleanup evaluator. The parameters are not used.
   *
   * @param ctx (not null) needed for querying
   * @param parameters not used
   */
  public static PurgeEvaluator instantiate(Context ctx, Map<String, String> parameters) {
    if (ctx == null) {
      throw new IllegalArgumentException("Must provide a context to be able to get resources");
    }

    BradatecNetworkOperationCleanupEvaluator instance = new BradatecNetworkOperationCleanupEvaluator(ctx);

    return instance;
  }

  @Override
  public String[] evaluate(StringBuilder logger) {
    // delete all with timestamp of last operation older than MAX_AGE

    int deleted = this.mCtx.get().getContentResolver().delete(NetworkOperationContract.OperationTable.OPERATION_URI,
        NetworkOperationContract.OperationColumns.TS_LAST_OPERATION + " < ? ", new String[] {
            this.getMaxTimeStampToKeep()
        });

    // The rows are deleted directly through the provider, so the count is only logged and nothing
    // is added to the logger.
    BradatecNetworkOperationCleanupEvaluator.LOG.debug("Purged {} network operations older than {} ms",
        deleted, BradatecNetworkOperationCleanupEvaluator.MAX_AGE);

    // Returns an empty array because the rows are already deleted.
    return new String[0];
  }
}
