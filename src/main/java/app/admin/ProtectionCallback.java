/*
 * Declares a Bundle result callback and two protection-type enum constants.
 */
package app.admin;

import android.os.Bundle;

public interface ProtectionCallback {

    public enum ProtectionType {
        ENABLE_MANDATORY_APP_PROTECTION,
        ENABLE_DEVICE_ADMIN,
    }

    public void onResult(Bundle resultData);

}
