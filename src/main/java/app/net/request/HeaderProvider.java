/*
 * Holds one method, getHeaders, whose body throws a NullPointerException instead of returning a
 * map.
 */
package app.net.request;

import java.util.Map;

public class HeaderProvider {

  public Map<String, String> getHeaders() {
    throw null;
  }

}
