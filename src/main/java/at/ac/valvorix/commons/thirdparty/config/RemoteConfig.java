/*
 * Reads one row of another package's config provider by id and keeps its uid, program id and
 * program name. It then copies those values into a measurement's observation bundles. retrieve
 * builds the row URI from ConfigContract and queries the columns in PROJECTION. It returns null
 * when the id is not positive or no row comes back. addTo adds each non-empty value as its own
 * dimensionless observation tagged with the NFC source type and bound to the given measurement id.
 */
package at.ac.valvorix.commons.thirdparty.config;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.bradatec.config.AppContext;
import app.nomenclature.Dimension;
import app.nomenclature.ObservationCode;
import app.nomenclature.VendorAttribute;
import app.sync.model.SyncContract;

import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches remote configurations of other platforms through their config content provider.
 */
public class RemoteConfig extends ConfigContract {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteConfig.class);


  /**
   * Column names requested from the provider. retrieve looks each one up by name, so the order
   * here does not matter.
   */
  private static final String[] PROJECTION = new String[]{
      "uid",
      "mdc_hf_program_id",
      "mdc_vnd_ait_hf_program_name"
  };

  private final String uid;
  private final String programId;
  private final String programName;

  public RemoteConfig(String uid, String programId, String programName) {
    this.uid = uid;
    this.programId = programId;
    this.programName = programName;
  }

  public static RemoteConfig retrieve(String packageName, int id) {
    LOG.debug("retrieve remote ebike configuration: {}", id);
    RemoteConfig config = null;

    // Ids of zero or below skip the query and yield null. For id 7 the queried URI is the
    // package's Config URI with "/7" appended.
    if (id > 0) {
      Uri uri = ContentUris.withAppendedId(ConfigContract.buildContentUri(packageName), id);
      ContentResolver contentResolver = AppContext.getContext().getContentResolver();
      Cursor cursor = contentResolver.query(uri,
                                            PROJECTION,
                                            null,
                                            null,
                                            null);
      // Only the first row is read. A null cursor or an empty result is logged and leaves the
      // result null.
      if (cursor != null && cursor.moveToFirst()) {
        String programId =
            cursor.getString(cursor.getColumnIndex("mdc_hf_program_id"));
        String programName =
            cursor.getString(cursor.getColumnIndex("mdc_vnd_ait_hf_program_name"));
        String uid =
            cursor.getString(cursor.getColumnIndex("uid"));
        config = new RemoteConfig(uid, programId, programName);
      } else {
        LOG.error("Remote ebike configuration {} not found in package {}", id, packageName);
      }
      // The cursor is closed whether or not a row was found. A null cursor has nothing to release.
      if (cursor != null) {
        cursor.close();
      }
    }
    return config;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("RemoteConfig{");
    sb.append("uid='").append(uid).append('\'');
    sb.append(", programId='").append(programId).append('\'');
    sb.append(", programName='").append(programName).append('\'');
    sb.append('}');
    return sb.toString();
  }

  /**
   * Each value is added only when it is neither null nor empty. A config holding only a program id
   * therefore adds exactly one entry for msmtId.
   */
  public void addTo(final MeasurementHelper.ObservationBundles bundles, final int msmtId) {
    if(!TextUtils.isEmpty(programId)) {
      bundles.put(ObservationCode.MDC_HF_PROGRAM_ID.toString(),
                  programId,
                  Dimension.MDC_DIM_DIMLESS.toString(),
                  SyncContract.SourceType.NFC.toString(),
                  msmtId);
    } else {
      LOG.warn("Won't add empty program id to measurement container");
    }

    if (!TextUtils.isEmpty(programName)) {
      bundles.put(VendorAttribute.MDC_VND_AIT_HF_PROGRAM_NAME.toString(),
                  programName,
                  Dimension.MDC_DIM_DIMLESS.toString(),
                  SyncContract.SourceType.NFC.toString(),
                  msmtId);

    } else {
      LOG.warn("Won't add empty program name to measurement container");
    }

    // The uid goes in under the observation reference attribute, not under a program code.
    if (!TextUtils.isEmpty(uid)) {
      bundles.put(VendorAttribute.MDC_VND_AIT_OBS_REF.toString(),
                  uid,
                  Dimension.MDC_DIM_DIMLESS.toString(),
                  SyncContract.SourceType.NFC.toString(),
                  msmtId);

    } else {
      LOG.warn("Won't add empty program name to measurement container");
    }
  }
}
