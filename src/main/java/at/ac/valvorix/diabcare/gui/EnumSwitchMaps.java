/*
 * Builds lookup tables that turn the ordinal of a device type, sync status or account status into
 * a fixed case number. Switch code can then branch on a stable integer instead of the ordinal
 * itself. Each table is filled once, when the class initializes. Every enum constant the tables
 * don't list keeps the value 0.
 */
package at.ac.valvorix.diabcare.gui;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import app.sync.model.SyncContract;

class EnumSwitchMaps {

  // Map enum ordinals to the case indexes used by switch statements
  static final int[] DEVICE_TYPE_ORDINALS = new int[SrcDevMgmtContract.DeviceType.values().length];
  static final int[] UPLOAD_STATUS_ORDINALS;
  static final int[] ACCOUNT_STATE_ORDINALS;

  static {
    try {
      // Each entry is wrapped separately. If a constant is missing from the enum loaded at run
      // time, NoSuchFieldError is thrown and caught, only that entry is skipped, and the rest of
      // the table is still filled.
      DEVICE_TYPE_ORDINALS[SrcDevMgmtContract.DeviceType.OT_MCK.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      DEVICE_TYPE_ORDINALS[SrcDevMgmtContract.DeviceType.WITHINGS_API.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      DEVICE_TYPE_ORDINALS[SrcDevMgmtContract.DeviceType.FITBIT_API.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      DEVICE_TYPE_ORDINALS[SrcDevMgmtContract.DeviceType.OTR_API.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    try {
      DEVICE_TYPE_ORDINALS[SrcDevMgmtContract.DeviceType.POLAR_API.ordinal()] = 5;
    } catch (NoSuchFieldError e) {
    }
    try {
      DEVICE_TYPE_ORDINALS[SrcDevMgmtContract.DeviceType.ICON_BLE.ordinal()] = 6;
    } catch (NoSuchFieldError e) {
    }
    try {
      DEVICE_TYPE_ORDINALS[SrcDevMgmtContract.DeviceType.WahooScale.ordinal()] = 7;
    } catch (NoSuchFieldError e) {
    }
    try {
      DEVICE_TYPE_ORDINALS[SrcDevMgmtContract.DeviceType.Generic.ordinal()] = 8;
    } catch (NoSuchFieldError e) {
    }
    try {
      // Example: a constant named here with ordinal 8 gets the case number 9 at index 8. A
      // constant not listed anywhere in this block reads back as 0, which matches no case number.
      DEVICE_TYPE_ORDINALS[SrcDevMgmtContract.DeviceType.SeldevoScale.ordinal()] = 9;
    } catch (NoSuchFieldError e) {
    }
    try {
      DEVICE_TYPE_ORDINALS[SrcDevMgmtContract.DeviceType.ICON_BT.ordinal()] = 10;
    } catch (NoSuchFieldError e) {
    }
    try {
      DEVICE_TYPE_ORDINALS[SrcDevMgmtContract.DeviceType.CONTOUR_ONE.ordinal()] = 11;
    } catch (NoSuchFieldError e) {
    }
    try {
      DEVICE_TYPE_ORDINALS[SrcDevMgmtContract.DeviceType.ROCHE_PERFORMA_CONNECT.ordinal()] = 12;
    } catch (NoSuchFieldError e) {
    }
    try {
      DEVICE_TYPE_ORDINALS[SrcDevMgmtContract.DeviceType.BEURER_AS80.ordinal()] = 13;
    } catch (NoSuchFieldError e) {
    }

    // Case numbers for sync status run from 1 to 4. This table is assigned inside the static
    // block, so it is allocated before its entries are set.
    UPLOAD_STATUS_ORDINALS = new int[SyncContract.SyncStatus.values().length];
    try {
      UPLOAD_STATUS_ORDINALS[SyncContract.SyncStatus.NEW.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      UPLOAD_STATUS_ORDINALS[SyncContract.SyncStatus.UPLOADING.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      UPLOAD_STATUS_ORDINALS[SyncContract.SyncStatus.OK.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      UPLOAD_STATUS_ORDINALS[SyncContract.SyncStatus.FAIL.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }

    // Case numbers for account state run from 1 to 6. As with the other tables, unlisted ordinals
    // stay 0.
    ACCOUNT_STATE_ORDINALS = new int[AccountUtils.AccountStatus.values().length];
    try {
      ACCOUNT_STATE_ORDINALS[AccountUtils.AccountStatus.NO_ACCOUNT.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      ACCOUNT_STATE_ORDINALS[AccountUtils.AccountStatus.SERVICE_KNOWN.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      ACCOUNT_STATE_ORDINALS[AccountUtils.AccountStatus.ACTIVATION_PENDING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      ACCOUNT_STATE_ORDINALS[AccountUtils.AccountStatus.UNAUTHORIZED.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    try {
      ACCOUNT_STATE_ORDINALS[AccountUtils.AccountStatus.ACTIVATED.ordinal()] = 5;
    } catch (NoSuchFieldError e) {
    }
    try {
      ACCOUNT_STATE_ORDINALS[AccountUtils.AccountStatus.INVALID.ordinal()] = 6;
    } catch (NoSuchFieldError e) {
    }
  }
  
}
