/*
 * Builds the content URI of another package's config provider table from that package's name.
 */
package at.ac.valvorix.commons.thirdparty.config;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class ConfigContract implements BaseColumns {

  public static Uri buildContentUri(String packageName) {
    return Uri.parse("content://" + packageName + ".config.provider/Config");
  }
}
