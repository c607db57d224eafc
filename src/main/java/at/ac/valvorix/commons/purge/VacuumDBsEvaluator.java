package at.ac.valvorix.commons.purge;

import android.content.Context;

import app.db.util.VacuumType;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;
import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract;
import at.ac.valvorix.diabcare.bradatec.networkoperation.NetworkOperationContract;
import at.ac.valvorix.diabcare.bradatec.report.persistence.ReportContract;
import at.ac.valvorix.diabcare.notification.persistence.NotificationContract;
import at.ac.valvorix.diabcare.persistence.ObservationContract;
import at.ac.valvorix.diabcare.provider.EventContract;
import at.ac.valvorix.diabcare.provider.MedicationContract;
import at.ac.valvorix.diabcare.provider.ObservationProfileContract;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purge instance doing the cleanup of all SQLite databases via the vacuum; this will be done using the
 * content providers and corresponding query statements.
 *
 *
 */
public class VacuumDBsEvaluator implements PurgeEvaluator {

  private static final Logger LOG = LoggerFactory.getLogger(VacuumDBsEvaluator.class);

  private final Context mCtx;

  /**
   * @param ctx (not null) the context for all persistence (settings, db) stuff
   */
  private VacuumDBsEvaluator(Context ctx) {
    // Holds the application context rather than the caller's context.
    this.mCtx = ctx.getApplicationContext();
  }

  /**
   * Instantiate a vacuum evaluator. The parameters are not used.
   *
   * @param ctx (not null) needed for calling the content providers
   * @param parameters not used
   */
  public static PurgeEvaluator instantiate(Context ctx, Map<String, String> parameters) {
    if (ctx == null) {
      throw new IllegalArgumentException("Must provide a context to be able to get resources");
    }

    VacuumDBsEvaluator instance = new VacuumDBsEvaluator(ctx);

    return instance;
  }

  @Override
  public String[] evaluate(StringBuilder logger) {
    // Each call reaches the target provider's call(). A provider that handles it like
    // NotificationProvider runs VACUUM and ignores any other method name. ContentResolver.call
    // throws IllegalArgumentException if no provider is registered for the URI, which stops the
    // remaining vacuums.
    this.mCtx.getContentResolver().call(ObservationContract.CONTENT_URI, VacuumType.VACUUM.toString(), null,
        null);
    this.mCtx.getContentResolver().call(NetworkOperationContract.CONTENT_URI, VacuumType.VACUUM.toString(),
        null, null);
    this.mCtx.getContentResolver().call(ReportContract.CONTENT_URI, VacuumType.VACUUM.toString(), null,
        null);
    this.mCtx.getContentResolver().call(DeviceConfigContract.CONTENT_URI, VacuumType.VACUUM.toString(),
        null, null);
    this.mCtx.getContentResolver().call(NotificationContract.CONTENT_URI, VacuumType.VACUUM.toString(),
        null, null);
    this.mCtx.getContentResolver().call(EventContract.CONTENT_URI, VacuumType.VACUUM.toString(), null, null);
    this.mCtx.getContentResolver().call(MedicationContract.CONTENT_URI, VacuumType.VACUUM.toString(), null,
        null);
    this.mCtx.getContentResolver().call(ObservationProfileContract.CONTENT_URI, VacuumType.VACUUM.toString(),
        null, null);
    this.mCtx.getContentResolver().call(SrcDevMgmtContract.CONTENT_URI, VacuumType.VACUUM.toString(), null,
        null);

    // This evaluator only compacts, so it returns nothing for the job to delete.
    return new String[0];
  }
}
