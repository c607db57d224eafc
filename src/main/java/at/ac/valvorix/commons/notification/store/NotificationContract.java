package at.ac.valvorix.commons.notification.store;

import android.provider.BaseColumns;

/**
 *
 * Provides some useful constants for the notification subsystem
 *
 *
 */
public class NotificationContract {

  /**
   * Insert always stores NEW, replacing any status the caller passes; statuses are stored and
   * matched by their enum names, e.g. "DONE".
   */
  public enum NotificationStatus {
    NEW, PENDING, EXPIRED, DEPRECATED, ERROR, DONE
  }


  public interface NotificationColumns extends BaseColumns {
    String TABLE = "notification";

    String PROFILE = "profile";

    /**
     * This is the unique notification ID
     */
    String NUUID = "nuuid";

    String STATUS = "status";

    String EXPIRE = "expire";

    String COLLAPSE = "collapse";

    String TIMESTAMP = "ts";

  }

  public static class NotificationColumnsImpl implements NotificationColumns {

  }

}
