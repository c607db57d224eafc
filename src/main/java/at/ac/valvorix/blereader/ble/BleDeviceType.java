/*
 * Maps a Bluetooth device name to a known device kind and carries a Bundle of boolean hints for
 * each kind. Each constant other than DEFAULT has a regex that must match the whole name, plus a
 * Bundle built by one of the static helpers. DEFAULT has no pattern and an empty Bundle.
 * fromDeviceName walks the constants in declaration order and returns the first whose pattern
 * matches, falling back to DEFAULT. BleDeviceScanner's builder reads namePattern from a chosen
 * type to filter discovery results.
 */
package at.ac.valvorix.blereader.ble;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum BleDeviceType implements Describable.Labeled {

    /**
     * Has no pattern, so fromDeviceName never selects it by matching; it is only the fallback
     * result.
     */
    DEFAULT,
    /**
     * A trailing class such as [\\w\\d\\s.]* accepts the fixed prefix followed by any run of
     * letters, digits, underscores or whitespace, plus dots where the class includes them. A
     * pattern without such a tail matches only that exact name.
     */
    ICON( "KIT iCON[\\w\\d\\s]*", kitIconHints()),
    WAHOOSCALE("Wahoo Scale[\\w\\d\\s.]*", wahooScaleHints()),
    UA_651BLE("A&D_UA-651BLE[\\w\\d\\s.]*", adUa651Hints()),
    UC_352BLE("A&D_UC-352BLE[\\w\\d\\s.]*", adUc352Hints()),
    /**
     * Every call to a hint helper builds a new Bundle, so constants that share a helper get equal
     * but separate Bundles.
     */
    ROCHE_PERFORMA_CONNECT("Accu-Chek", rocheHints() ),
    ROCHE_GUIDE("meter\\+[\\w\\d\\s.]*", rocheHints() ),
    BEURER_GL50EVO("Beurer GL50EVO", beurerGl50evoHints()),
    BEURER_AS80("PR102", beurerAs80Hints()),
    BEURER_BM77("BM77", beurerBm77Hints()),
    BOSO_MEDICUS("boso medicus [\\w\\d\\s.]*", adUa651Hints() ),
    CONTOUR_ONE("Contour[\\w\\d\\s.]*", contourHints() );

    private static final Logger log = LoggerFactory.getLogger(BleDeviceType.class);

    private static final String className = BleDeviceType.class.getName();

    /**
     * Null for DEFAULT and for any constant built with a null or empty pattern string.
     */
    final Pattern namePattern;
    final Bundle hints;

    BleDeviceType(){
        this(null, new Bundle());
    }


    /**
     * Each helper puts only the keys it lists. Bundle.getBoolean without a default returns false
     * for a key that is absent.
     */
    private static Bundle beurerAs80Hints() {
        Bundle ret = new Bundle();
        ret.putBoolean( "HINT_SET_TIME", false );
        return ret;
    }

    private static Bundle beurerBm77Hints() {
        Bundle ret = new Bundle();
        ret.putBoolean( "HINT_SET_TIME", false );
        ret.putBoolean( "at.ac.valvorix.blereader.ble.HINT_CONNECT_NOSCAN", true);
        ret.putBoolean( "at.ac.valvorix.blereader.ble.HINT_AUTOCONNECT", false);

        return ret;
    }

    private static Bundle beurerGl50evoHints() {
        Bundle ret = new Bundle();
        ret.putBoolean( "HINT_SET_TIME", false );
        ret.putBoolean( "at.ac.valvorix.blereader.ble.HINT_CONNECT_NOSCAN", true );
        ret.putBoolean( "at.ac.valvorix.blereader.ble.HINT_AUTOCONNECT", false);
        return ret;
    }

    private static Bundle contourHints() {
        Bundle ret = new Bundle();
        ret.putBoolean( "HINT_SET_TIME", false );
        ret.putBoolean( "at.ac.valvorix.blereader.ble.HINT_AUTOCONNECT", false);
        return ret;
    }


    private static Bundle kitIconHints() {
        Bundle ret = new Bundle();
        ret.putBoolean( "HINT_SET_TIME", true  );
        ret.putBoolean( "at.ac.valvorix.blereader.ble.HINT_CONNECT_NOSCAN", true  );
        ret.putBoolean( "at.ac.valvorix.blereader.ble.HINT_AUTOCONNECT", false  );
        ret.putBoolean( "HINT_ASCII_SYSTEM_ID", true  );
        return ret;
    }

    private static Bundle rocheHints() {
        Bundle ret = new Bundle();
        ret.putBoolean( "HINT_SET_TIME", false  );
        ret.putBoolean( "at.ac.valvorix.blereader.ble.HINT_CONNECT_NOSCAN", true  );
        ret.putBoolean( "at.ac.valvorix.blereader.ble.HINT_AUTOCONNECT", false  );
        ret.putBoolean( "HINT_START_CTS", true  );
        return ret;
    }

    private static Bundle adUa651Hints() {
        Bundle ret = new Bundle();
        ret.putBoolean( "HINT_SET_TIME", true  );
        ret.putBoolean( "at.ac.valvorix.blereader.ble.HINT_CONNECT_NOSCAN", true );
        ret.putBoolean( "at.ac.valvorix.blereader.ble.HINT_AUTOCONNECT", false  );
        return ret;
    }

    private static Bundle adUc352Hints() {
        Bundle ret = new Bundle();
        ret.putBoolean( "HINT_SET_TIME", true  );
        ret.putBoolean( "at.ac.valvorix.blereader.ble.HINT_CONNECT_NOSCAN", true  );
        ret.putBoolean( "at.ac.valvorix.blereader.ble.HINT_AUTOCONNECT", false  );
        return ret;
    }

    private static Bundle wahooScaleHints() {
        Bundle ret = new Bundle();
        ret.putBoolean( "HINT_SET_TIME", false  );
        ret.putBoolean( "at.ac.valvorix.blereader.ble.HINT_CONNECT_NOSCAN", false  );
        ret.putBoolean( "at.ac.valvorix.blereader.ble.HINT_AUTOCONNECT", false  );
        return ret;
    }


    @Override
    public String describe() {
        return toString();
    }

    BleDeviceType( String patternString, Bundle hints ){
        // TextUtils.isEmpty treats null and the empty string alike, so both give a null
        // namePattern. A non-empty string that is not a valid regex makes Pattern.compile throw
        // while the enum initialises.
        this.namePattern = (TextUtils.isEmpty(patternString)) ? null :  java.util.regex.Pattern.compile( patternString );
        this.hints = hints;
    }


    /**
     * Declaration order settles overlaps: if two patterns fit one name, the constant declared
     * earlier wins.
     */
    public static BleDeviceType fromDeviceName(String bluetoothDeviceName){
        BleDeviceType matchType = DEFAULT;

        // A null or empty name skips matching entirely and returns DEFAULT.
        if( !TextUtils.isEmpty(bluetoothDeviceName) ){

            for( BleDeviceType check : values() ){
                // matches() needs the whole name to fit. For example, a name ending in '-' fails
                // any pattern whose tail class excludes '-', even if the prefix matches.
                if( null != check.namePattern && check.namePattern.matcher(bluetoothDeviceName).matches()){
                    matchType = check;
                    break;
                }
            }

            if(DEFAULT != matchType) {
                log.debug("Found matching device type " + matchType);
            }

        }else{
            log.info("No BT name to determine type - DEFAULT");
        }

        return matchType;
    }


}
