package at.ac.valvorix.commons.ble.provider;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import at.ac.valvorix.blereader.ble.BleDeviceType;
import at.ac.valvorix.commons.thirdparty.BleReaderManager;
import at.ac.valvorix.commons.thirdparty.OAuthManager;
import at.ac.valvorix.commons.thirdparty.ThirdPartyService;
import at.ac.valvorix.commons.thirdparty.DeviceManager;
import at.ac.valvorix.commons.thirdparty.fitbit.FitbitSource;
import at.ac.valvorix.commons.thirdparty.managed.ManagedDeviceDialog;
import at.ac.valvorix.commons.thirdparty.otmck.OtMckStub;
import at.ac.valvorix.commons.thirdparty.otr.OtrReader;
import at.ac.valvorix.commons.thirdparty.polar.PolarIntegration;
import at.ac.valvorix.commons.thirdparty.withings.WithingsReader;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines a contract for managing information about the measurement source.
 * The hierarchy is as follows:<br>
 * SrcDevMgmt (table)<br>
 *   * {@link at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns#MSMT_TYPE}: e.g., MDC_DEV_SPEC_PROFILE_GLUCOSE, MDC_DEV_SPEC_PROFILE_BP, MDC_DEV_SPEC_PROFILE_SCALE<br>
 *   * {@link at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns#CONNECTION}: A connection string identifying a specific device, e.g., a BT MAC address.<br>
 *   * {@link at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns#HUMAN_READABLE}: A human readable name, e.g., Model name of the device.<br>
 *   * {@link at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.SrcDevMgmtColumns#DEVICE_TYPE}: Defines a re-connect/capture strategy for the device.<br>
 */
public class SrcDevMgmtContract {

    /**
     * Types of devices to which the app can connect to for acquiring new measurements.
     */
    public static enum DeviceType {
        /**
         * A generic device without a reader library.
         */
        Generic(null),

        /**
         * A Seldevo Bluetooth scale.
         */
        SeldevoScale(ReaderLibrary.SELDEVO_READER),

        /**
         * A Wahoo Bluetooth low energy (BLE) scale.
         */
        WahooScale(ReaderLibrary.BLE_READER_LIBRARY, BleDeviceType.WAHOOSCALE.toString()),

        /**
         * An ICON Bluetooth low energy (BLE) scale.
         */
        ICON_BLE(ReaderLibrary.BLE_READER_LIBRARY,  BleDeviceType.ICON.toString()),

        /**
         * An ICON Bluetooth scale.
         */
        ICON_BT(ReaderLibrary.X73READER),

        /**
         * A Bluetooth 11073 compliant blood pressure meter.
         */
        BP_11073(ReaderLibrary.X73READER),

        /**
         * A UA 651 Bluetooth Low Energy (BLE) blood pressure meter.
         */
        UA_651BLE(ReaderLibrary.BLE_READER_LIBRARY, BleDeviceType.UA_651BLE.toString()),

        /**
         * A UC 352 Bluetooth Low Energy (BLE) device.
         */
        UC_352BLE(ReaderLibrary.BLE_READER_LIBRARY, BleDeviceType.UC_352BLE.toString()),

        /**
         * A Bluetooth Low Energy (BLE) glucose meter.
         */
        ROCHE_PERFORMA_CONNECT(ReaderLibrary.BLE_READER_LIBRARY, BleDeviceType.ROCHE_PERFORMA_CONNECT.toString()),

        /**
         * A Bluetooth Low Energy (BLE) glucose meter.
         */
        ROCHE_GUIDE(ReaderLibrary.BLE_READER_LIBRARY,  BleDeviceType.ROCHE_GUIDE.toString()),

        /**
         * A Bluetooth Low Energy (BLE) device.
         */
        BEURER_GL50EVO(ReaderLibrary.BLE_READER_LIBRARY, BleDeviceType.BEURER_GL50EVO.toString()),

        /**
         * A Bluetooth Low Energy (BLE) device.
         */
        BEURER_AS80(ReaderLibrary.BLE_READER_LIBRARY,  BleDeviceType.BEURER_AS80.toString()),

        /**
         * A Bluetooth Low Energy (BLE) blood pressure meter.
         */
        BEURER_BM77(ReaderLibrary.BLE_READER_LIBRARY, BleDeviceType.BEURER_BM77.toString()),

        /**
         * A Bluetooth Low Energy (BLE) blood pressure meter.
         */
        BOSO_MEDICUS(ReaderLibrary.BLE_READER_LIBRARY, BleDeviceType.BOSO_MEDICUS.toString()),

        /**
         * An application or web service supporting OAuth.
         */
        FITBIT_API(ReaderLibrary.FITBIT_API),

        /**
         * An application or web service supporting OAuth.
         */
        WITHINGS_API(ReaderLibrary.WITHINGS_API),

        /**
         * An application or web service supporting OAuth.
         */
        OTR_API(ReaderLibrary.OTR_API),

        /**
         * An application or web service supporting OAuth.
         */
        POLAR_API(ReaderLibrary.POLAR_API),

        /**
         * A device managed by the OneTouchManager.
         */
        OT_MCK(ReaderLibrary.OT_MCK),

        /**
         * A Bluetooth Low Energy (BLE) glucose meter.
         */
        CONTOUR_ONE(ReaderLibrary.BLE_READER_LIBRARY, BleDeviceType.CONTOUR_ONE.toString());

        /**
         * Constant names are stored as text in the DEVICE_TYPE column and read back with valueOf
         * in the scanner dialogs. They also pick resources by lower-cased name, e.g.
         * bt_scanner_msg_icon_bt. Renaming or removing a constant breaks stored rows, dialog
         * arguments and resource lookup.
         */
        private static final Logger LOG = LoggerFactory.getLogger(DeviceType.class);

        /**
         * Chooses how a device is connected, managed and discarded. Several DeviceType constants
         * share one value; what differs between BLE devices is carried in DeviceType's profile
         * name.
         */
        public enum ReaderLibrary {
            BLE_READER_LIBRARY,
            SELDEVO_READER,
            X73READER,
            WITHINGS_API,
            FITBIT_API,
            OTR_API,
            POLAR_API,
            OT_MCK;

            /**
             * Starts a background reader only for the four OAuth web services. Every other library
             * gets ThirdPartyService.nullFuture, so callers always receive a future, never null.
             * connectString is passed on unchanged.
             */
            public Future<ThirdPartyService> connect(Context myContext, String connectString) {
                Future<ThirdPartyService> futService;
                switch(this) {
                case FITBIT_API:
                    futService = FitbitSource.submitPrefReader(myContext, connectString);
                    break;
                case WITHINGS_API:
                    futService = WithingsReader.submitReader(myContext, connectString);
                    break;
                case OTR_API:
                    futService = OtrReader.startPrefReader(myContext, connectString);
                    break;
                case POLAR_API:
                    futService = PolarIntegration.startPrefReader(myContext, connectString);
                    break;
                default:
                    futService = ThirdPartyService.nullFuture;
                }
                return futService;
            }

            private static final Logger LOG = LoggerFactory.getLogger(ReaderLibrary.class);

            /**
             * Returns the manager that drives device setup for this library. Values without a
             * case, such as X73READER, reach the default branch and get null, so callers must
             * check the result.
             */
            public DeviceManager createManager(final Activity context,
                                               SrcDevMgmtContract.DeviceType dev,
                                               final String connectString) {
                final DeviceManager manager;
                switch (this) {
                case BLE_READER_LIBRARY:
                    // Only the BLE library is given the device type and connect string.
                    manager = BleReaderManager.create(context, dev, connectString);
                    break;
                case SELDEVO_READER:
                    manager =  ManagedDeviceDialog.create(context);
                    break;
                case FITBIT_API:
                case WITHINGS_API:
                case OTR_API:
                case POLAR_API:
                    // The four OAuth services share one manager type, told apart by passing this
                    // constant.
                    manager = OAuthManager.create(context, this);
                    break;
                case OT_MCK:
                    manager = OtMckStub.create(context).getManager();
                    break;
                default:
                    LOG.error("No ThirdPartyManager for {} ({})", this);
                    manager = null;
                }
                return manager;
            }

            /**
             * Releases what the library keeps for a device when it is removed. The Bluetooth-based
             * libraries go through a BleReaderManager created without a device type or connection,
             * which receives the connection only through buildUrl. The OAuth libraries go through
             * OAuthManager.
             */
            public void discardManagedDevice(final Activity context,
                                             final String connectString) {
                LOG.debug("onDiscardManagedDevice: {} for connection {}", this, connectString);
                switch (this) {
                case BLE_READER_LIBRARY:
                case SELDEVO_READER:
                case X73READER:
                    final DeviceManager mgr = BleReaderManager.create(context, null, null);
                    mgr.buildUrl(connectString);
                    break;
                case FITBIT_API:
                case WITHINGS_API:
                case OTR_API:
                case POLAR_API:
                    LOG.debug("Discarded an OAuth2 managed device - cancel reader respective job");
                    final DeviceManager mgr2 = OAuthManager.create(context, this);
                    mgr2.buildUrl();
                    break;
                case OT_MCK:
                    LOG.debug("I will notify the OneTouchManager that we removed the device: {}", connectString);
                    OtMckStub.create(context).onDiscardManagedDevice(connectString);
                    break;
                }

            }
        }

        /**
         * Name of the {@link BleDeviceType} for devices read by the BLE reader library.
         */
        private final String profileName;

        /**
         * Null for Generic, so code must check getReaderLibrary() before calling connect,
         * createManager or discardManagedDevice.
         */
        private final ReaderLibrary readerLibrary;

        /**
         * For libraries that need no BleDeviceType name; profileName stays null.
         */
        private DeviceType(final ReaderLibrary rdrLib) {
            this(rdrLib, null);
        }

        public ReaderLibrary getReaderLibrary() {
            return readerLibrary;
        }

        /**
         * Null unless the reader library is BLE_READER_LIBRARY. In that case it is the toString()
         * of the matching BleDeviceType constant.
         */
        public String getProfileName() {
            return profileName;
        }

        private DeviceType(final ReaderLibrary rdrLib,  final String profileName) {
            this.readerLibrary = rdrLib;
            this.profileName = profileName;
        }
    }

    /** ContentProvider authority. */
    public static final String AUTHORITY = "at.ac.valvorix.herzmobil2.ble.provider.SrcDevMgmtProvider";
    /** The URI of the SrcDevMgmtProvider authority */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY+ "/");

    /**
     * Column names match the SrcDevMgmt table created in SrcDevMgmtDbHelper.
     */
    public interface SrcDevMgmtColumns extends BaseColumns {
        /**
         * Single rows are addressed by appending the measurement type, e.g.
         * .../SrcDevMgmt/<msmtType>, which is how the scanner dialog updates a row.
         */
        public static final Uri CONTENT_URI = 
                SrcDevMgmtContract.CONTENT_URI.buildUpon().appendPath("SrcDevMgmt").build();

        /**
         * Measurement type, unique per row.
         */
        public static final String MSMT_TYPE = "MSMT_TYPE";

        /**
         * Human readable device name.
         */
        public static final String HUMAN_READABLE = "HUMAN_READABLE";

        /**
         * For devices stored by the scanner dialog this holds BluetoothDevice.getAddress(). The
         * column is indexed as IDX_CONNECTION.
         */
        public static final String CONNECTION = "CONNECTION";

        /** @see DeviceType */
        public static final String DEVICE_TYPE = "DEVICE_TYPE";
    }

}
