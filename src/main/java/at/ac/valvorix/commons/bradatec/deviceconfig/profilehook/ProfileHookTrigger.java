package at.ac.valvorix.commons.bradatec.deviceconfig.profilehook;

import app.device.profile.DeviceConfig;
import app.device.profile.DeviceProfile;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the profile hooks whose profiles are enabled in a device config.
 */
public class ProfileHookTrigger {
    private static final Logger logger = LoggerFactory.getLogger(ProfileHookTrigger.class);

    /**
     * Each class must implement ProfileHook and have an accessible no-argument constructor. Its
     * simple name maps to the profile name, e.g. MdcDevSpecProfileVndAitHfCardioErgoResult becomes
     * MDC_DEV_SPEC_PROFILE_VND_AIT_HF_CARDIO_ERGO_RESULT.
     */
    private static final Class[] hookClasses = {
            MdcDevSpecProfileVndAitHfCardioEbikeResult.class,
            MdcDevSpecProfileVndAitHfCardioErgoResult.class
    };

    public static ProfileHookTrigger getInstance(){
        return new ProfileHookTrigger();
    }

    public void triggerProfileHooks(DeviceConfig deviceConfig) {
        logger.debug("Triggering profile hooks");
        for (Class clazz : hookClasses) {
            String className = clazz.getSimpleName();
            String profileName = toUpperSnakeCase(className);

            // find the requested profile in the list of deviceProfiles
            DeviceProfile foundProfile = deviceConfig.findProfile(profileName);
            if (foundProfile == null) {
                // Profiles stored in lower case are also matched.
                foundProfile = deviceConfig.findProfile(profileName.toLowerCase(Locale.US));
            }

            // instantiate profile hooks from which we have profiles enabled
            if (foundProfile != null) {
                logger.debug("Looking for a hook for: {}", className);
                try {
                    // A fresh hook instance is created on every trigger, so hooks keep no state
                    // between calls.
                    ProfileHook profileHook = (ProfileHook) clazz.newInstance();
                    profileHook.onProfileEnabled(foundProfile);
                } catch (InstantiationException | IllegalAccessException e) {
                    logger.error("Couldn't instantiate the profile hook for " + className, e);
                } catch (ClassCastException e) {
                    logger.error("Clazz is not a profile hook " + className, e);
                }
            } else { // profile is not in active profiles list, just no hook triggered
                logger.info("Profile for available hook is not enabled: {}", className);
            }
        }
    }

    /**
     * Turns an upper camelcase symbol name into upper snakecase.
     * So this will convert EcgMeasurement into ECG_MEASUREMENT
     */
    private String toUpperSnakeCase(String clazz) {
        // Splitting happens before every capital, so runs of capitals split letter by letter:
        // "ECGMeasurement" becomes E_C_G_MEASUREMENT.
        String[] items = clazz.split("(?=\\p{Upper})");
        StringBuilder result = new StringBuilder();
        for (String item : items) {
            if (item.trim().length() > 0) {
                result.append(item.toUpperCase(Locale.US)).append("_");
            }
        }
        // This removes the trailing underscore. A name with no non-blank pieces leaves the builder
        // empty, and this call then throws StringIndexOutOfBoundsException.
        result.deleteCharAt(result.length() - 1);
        logger.debug("getUppercaseProfileNameForClazz: {} -> {}", clazz, result.toString());
        return result.toString();
    }

    interface ProfileHook {

        /**
         * Called if the profile has been enabled through the device config.
         *
         * @param deviceProfile the Profile that has been enabled
         */
        void onProfileEnabled(DeviceProfile deviceProfile);

    }
}
