/*
 * Contract for an object that starts managing a device and may build a URL for it.
 */
package at.ac.valvorix.commons.thirdparty;

public interface DeviceManager {
  String buildUrl(String... args);

  boolean startManage();
}
