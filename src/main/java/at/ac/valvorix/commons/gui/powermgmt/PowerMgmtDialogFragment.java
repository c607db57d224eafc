/*
 * Builds a battery warning alert from power management data and a device type passed in the
 * fragment arguments. hasDialogContent picks the title, message and icon resources from three
 * inputs: the battery level against configured critical and low thresholds, the battery, mains or
 * unknown power status, and the device type. onCreateDialog shows these with an OK button, or
 * requests dismissal at once when no message or icon was chosen. Whenever the fragment is
 * dismissed, onDismiss runs the optional callback from setDismissCallback. The arguments bundle
 * must be set before the dialog is created.
 */
package at.ac.valvorix.commons.gui.powermgmt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import at.ac.valvorix.blereader.ble.BleDeviceType;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.openhealth.OpenHealthServiceLibReader;
import at.ac.valvorix.herzmobil2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerMgmtDialogFragment extends DialogFragment {

  private static final Logger log = LoggerFactory.getLogger(PowerMgmtDialogFragment.class);

  /**
   * Generic title, replaced by the critical or low title when the level falls into either band.
   */
  private int mTitleResId = R.string.power_mgmt_title;
  /**
   * Message and icon start at 0, and -1 is assigned when there is nothing to show. Only positive
   * values for both lead to a dialog.
   */
  private int mMsgResId;
  private int mIconResId;
  private Runnable dismissCallback;

  public void setDismissCallback(Runnable callback) {
    this.dismissCallback = callback;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Must run before the builder calls below, because it fills the resource fields they read.
    boolean showDialog = hasDialogContent();

    if (showDialog) {
      builder.setMessage(mMsgResId)
          .setIcon(mIconResId)
          .setTitle(mTitleResId)
          .setCancelable(true)
          .setPositiveButton(android.R.string.ok, new DismissClickListener(this));
    }

    AlertDialog dialog = builder.create();

    // The dialog was built without content, so dismissal is requested right away and no empty
    // alert stays on screen.
    if (!showDialog) {
      dismiss();
    }

    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    log.debug("onDismiss PowerMgmtDialogFragment");

    // Runs after the framework's own dismiss handling and only if a callback was set.
    if (dismissCallback != null) {
      dismissCallback.run();
    }
  }

  private boolean hasDialogContent() {

    OpenHealthServiceLibReader.PowerMgmtData powerMgmtData = getArguments()
        .getParcelable("at.ac.valvorix.commons.gui.powermgmt.PowerMgmtDialogFragment.ARG_POWER_MGMT_DATA");
    // The type is parsed with valueOf, so a name that is not a BleDeviceType constant throws
    // IllegalArgumentException. A missing entry falls back to DEFAULT.
    BleDeviceType deviceType = BleDeviceType.valueOf(getArguments()
        .getString("at.ac.valvorix.commons.gui.powermgmt.PowerMgmtDialogFragment.ARG_DEVICE_TYPE",
            BleDeviceType.DEFAULT.toString()));

    log.info("handling PowerMgmt dialog: " + powerMgmtData + " type: " + deviceType);

    int criticalLevel = ApplicationConfigPreferences.getBatteryLevelCritical();
    int lowLevel = ApplicationConfigPreferences.getBatteryLevelLow();

    if (powerMgmtData == null) {
      log.debug("No power mgmt data available - won't show any power mgmt dialog");

      mMsgResId = -1;
      mIconResId = -1;
    } else {
      int batteryLevel = powerMgmtData.getBatteryLevel();

      // A negative level means the device reported no charge level, which leads to the else branch
      // with no dialog.
      if (batteryLevel >= 0) {

        log.debug("Level is greater 0");

        // Critical is tested first with strict less-than, so a level below both thresholds counts
        // as critical. For example, with critical 10 and low 20, level 5 is critical, 15 is low,
        // and 20 shows nothing.
        if (batteryLevel < criticalLevel) {
          log.debug("Battery level is below critical level of {}%", criticalLevel);
          mTitleResId = R.string.power_mgmt_critical_title;

          if (powerMgmtData.getX73PowerStatus() != null) {
            if (powerMgmtData.getX73PowerStatus().isOnBattery()) {
              log.debug("I'm on battery");

              switch (deviceType) {
                case ICON:
                  mMsgResId = R.string.power_mgmt_critical_onbattery_icon;
                  mIconResId = R.drawable.battery_caution_64x64;
                  break;
                case WAHOOSCALE:
                  mMsgResId = R.string.power_mgmt_critical_wahoo;
                  mIconResId = R.drawable.battery_caution_64x64;
                  break;
                default:
                  mMsgResId = R.string.power_mgmt_critical;
                  mIconResId = R.drawable.battery_caution_64x64;
                  break;
              }
            } else {
              log.debug("I'm on mains");

              switch (deviceType) {
                case ICON:
                  mMsgResId = R.string.power_mgmt_critical_onmains_icon;
                  mIconResId = R.drawable.battery_caution_64x64;
                  break;
                case WAHOOSCALE:
                  mMsgResId = R.string.power_mgmt_critical_wahoo;
                  mIconResId = R.drawable.battery_caution_64x64;
                  break;
                default:
                  mMsgResId = R.string.power_mgmt_critical;
                  mIconResId = R.drawable.battery_caution_64x64;
                  break;
              }
            }
          } else {
            log.debug("Unknown power status (battery/main) - critical");

            switch (deviceType) {
              case ICON:
                mMsgResId = R.string.power_mgmt_critical_icon;
                mIconResId = R.drawable.battery_caution_64x64;
                break;
              case WAHOOSCALE:
                mMsgResId = R.string.power_mgmt_critical_wahoo;
                mIconResId = R.drawable.battery_caution_64x64;
                break;
              default:
                mMsgResId = R.string.power_mgmt_critical;
                mIconResId = R.drawable.battery_caution_64x64;
                break;
            }
          }
        } else if (batteryLevel < lowLevel) {
          log.debug("Battery is below low level of {}%", lowLevel);
          mTitleResId = R.string.power_mgmt_low_title;

          // The low band has no branch for mains power, so a device on mains leaves both fields as
          // they were. With fresh fields (both 0), no dialog appears.
          if (powerMgmtData.getX73PowerStatus() != null) {
            if (powerMgmtData.getX73PowerStatus().isOnBattery()) {
              log.debug("I'm on battery");

              switch (deviceType) {
                case ICON:
                  mMsgResId = R.string.power_mgmt_low_onbattery_icon;
                  mIconResId = R.drawable.battery_low_64x64;
                  break;
                case WAHOOSCALE:
                  mMsgResId = R.string.power_mgmt_low_wahoo;
                  mIconResId = R.drawable.battery_low_64x64;
                  break;
                default:
                  mMsgResId = R.string.power_mgmt_low;
                  mIconResId = R.drawable.battery_low_64x64;
                  break;
              }
            }
          } else {
            log.debug("Unknown power status (battery/main) - low");

            switch (deviceType) {
              case ICON:
                mMsgResId = R.string.power_mgmt_low_icon;
                mIconResId = R.drawable.battery_low_64x64;
                break;
              case WAHOOSCALE:
                mMsgResId = R.string.power_mgmt_low_wahoo;
                mIconResId = R.drawable.battery_low_64x64;
                break;
              default:
                mMsgResId = R.string.power_mgmt_low;
                mIconResId = R.drawable.battery_low_64x64;
                break;
            }
          }
        }  // No else - everything is ok and we don't show any dialog
      } else {
        log.warn("No battery charge level available - won't show any power mgmt dialog");

        mMsgResId = -1;
        mIconResId = -1;
      }
    }

    log.trace("mMsgResId: " + mMsgResId);
    log.trace("mIconResId: " + mIconResId);

    boolean showDialog = true;

    // Checking for values of 0 or below covers both the -1 marker and fields that were never
    // assigned.
    if (mMsgResId <= 0 || mIconResId <= 0) {
      showDialog = false;
    }

    return showDialog;
  }
}
