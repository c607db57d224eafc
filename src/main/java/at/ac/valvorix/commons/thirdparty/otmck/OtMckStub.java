/*
 * Placeholder for a managed OT_MCK device integration. It offers no DeviceManager, and it throws
 * RuntimeException when asked to discard a device or for a fetch intent. The context is held only
 * as a weak reference.
 */
package at.ac.valvorix.commons.thirdparty.otmck;

import android.content.Context;
import android.content.Intent;

import at.ac.valvorix.commons.thirdparty.DeviceManager;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default stub for the integration of a managed OT_MCK device.
 *
 */
public class OtMckStub {
  private static final Logger log = LoggerFactory.getLogger(OtMckStub.class);
  private final WeakReference<Context> contextRef;

  public OtMckStub(WeakReference<Context> contextRef) {
    this.contextRef = contextRef;
  }

  public static OtMckStub create(Context context) {
    return new OtMckStub(new WeakReference<Context>(context));
  }

  /**
   * Always logs an error and returns null, so callers get no DeviceManager from this stub.
   */
  public DeviceManager getManager() {
    log.error("OtMck reader implementation stub returning NULL OtMckManager");
    return null;
  }

  /**
   * Never returns normally: it logs the subtype and then throws.
   */
  public String onDiscardManagedDevice(String mferSubtype) {
    log.error("onDiscardMangedDevice: {}", mferSubtype);
    throw new RuntimeException("*** Must not try to discard a managed OT_MCK device with the" +
        " default stub implementation: " + mferSubtype);
  }


  public Intent getFetchIntent() {
    throw new RuntimeException("*** No fetch data intent for stub OT_MCK device integration");
  }
}
