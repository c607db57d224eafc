package app.device.profile;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.bradatec.config.BuildInfo;
import app.sync.model.SyncContract;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract;

/**
 * Parses a profile from its JSON configuration.
 * <p>
 * The profiles are built using the {@link ProfileBuilder}.
 */
public class DeviceProfile {

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceProfile.class);

    /**
     * The configuration of the profile
     */
    private final Map<String, String> parameters;

    /**
     * Each collection is either an empty list or an unmodifiable view of the builder's list, so
     * callers cannot change the profile through it. Duplicates from the JSON are kept.
     */
    private final Collection<SyncContract.SourceType> blockedModalities;
    private final Collection<String> optionalChildren;

    private final Collection<SrcDevMgmtContract.DeviceType> blockedDeviceTypes;

    private final String profileId;


    /**
     * Returns the ID of the profile
     */
    public String getId() {
        return profileId;
    }

    /**
     * Returns the UI reference for the profile
     */
    public String getUiReference() {
        // Null when the configuration had no "ui_reference" key. hasUiReference treats null and ""
        // the same.
        return parameters.get("ui_reference");
    }

    /**
     * Returns if this profile has a UI reference
     */
    public boolean hasUiReference() {
        return !TextUtils.isEmpty(getUiReference());
    }

    /**
     * Returns a printable representation of the profile
     */
    @Override
    public String toString() {
        // Release builds always print these three fields, even when they are empty. Debug builds
        // below skip empty collections. Parameters are printed in neither.
        if (!BuildInfo.debuggable) {
            // In release build, print only id, optional children and blocked modalities
            return "Profile [id=" + profileId + ", " +
                    "optionalChildren=" + optionalChildren + ", " +
                    "blockedModalities=" + blockedModalities +
                    "]";
        }

        StringBuilder result = new StringBuilder();
        result.append("Profile [id=").append(profileId);

        if (optionalChildren != null && !optionalChildren.isEmpty()) {
            result.append(", optionalChildren=").append(optionalChildren);
        }

        if (blockedModalities != null && !blockedModalities.isEmpty()) {
            result.append(", blockedModalities=").append(blockedModalities);
        }
        result.append("]");
        return result.toString();
    }

    /**
     * Creates a new immutable profile
     *
     * @param profileId        the ID of the profile, may not be {@code null}
     * @param blockedModality  which source types should be blocked by this profile
     * @param optionalChildren which are the children that can be ignored
     */
    private DeviceProfile(final String profileId,
                          final Map<String, String> configuration,
                          final Collection<SyncContract.SourceType> blockedModality,
                          final Collection<String> optionalChildren,
                          final Collection<SrcDevMgmtContract.DeviceType> blockedDeviceTypes
    ) {
        // Only the ID is checked. The map and collections must be non-null, since isEmpty is
        // called on each.
        if (profileId == null) {
            throw new IllegalArgumentException("Must provide an ID for a profile");
        }

        this.profileId = profileId;

        // The unmodifiable views wrap the passed objects rather than copying them, so the builder
        // must not be changed after build().
        if (configuration.isEmpty()) {
            this.parameters = Collections.emptyMap();
        } else {
            this.parameters = Collections.unmodifiableMap(configuration);
        }

        if (blockedModality.isEmpty()) {
            this.blockedModalities = Collections.emptyList();
        } else {
            this.blockedModalities = Collections.unmodifiableCollection(blockedModality);
        }


        if (optionalChildren.isEmpty()) {
            this.optionalChildren = Collections.emptyList();
        } else {
            this.optionalChildren = Collections.unmodifiableCollection(optionalChildren);
        }

        if (blockedDeviceTypes.isEmpty()) {
            this.blockedDeviceTypes = Collections.emptyList();
        } else {
            this.blockedDeviceTypes = Collections.unmodifiableCollection(blockedDeviceTypes);
        }
    }

    /**
     * Returns null for a key absent from the JSON. Keys match exactly as written there, case
     * included.
     */
    public String getParameter(String key) {
        return parameters.get(key);
    }

    /**
     * Tells if the given source type is blocked by this profile
     *
     * @param modality the type of the modality to be checked
     * @return {@code true} if the given modality is blocked
     */
    public boolean isModalityBlocked(final SyncContract.SourceType modality) {
        if (blockedModalities == null || blockedModalities.isEmpty()) {
            return false;
        } else {
            return blockedModalities.contains(modality);
        }
    }

    /**
     * Tells if the given device type is blocked by this profile
     *
     * @param deviceType the {@link SrcDevMgmtContract.DeviceType} of the source to be checked
     * @return {@code true} if the given type is blocked
     */
    public boolean isDeviceTypeBlocked(final SrcDevMgmtContract.DeviceType deviceType) {
        if (blockedDeviceTypes == null || blockedDeviceTypes.isEmpty()) {
            return false;
        } else {
            return blockedDeviceTypes.contains(deviceType);
        }
    }

    /**
     * Create a profile from the given JSON object
     *
     * @param pdConfig the JSON object holding the profile configuration
     * @return a profile, or null if the configuration could not be read
     */
    public static DeviceProfile fromJson(final JSONObject pdConfig) {
        // Any JSONException outside the per-item handlers discards the whole profile and returns
        // null. This covers a missing "id" and a listed key whose value is not an array.
        try {
            String id = pdConfig.getString("id");
            final ProfileBuilder builder = ProfileBuilder.create(id);

            //1. read the blocked modalities if any
            if (pdConfig.has("blocked_modality")) {
                JSONArray modalities = pdConfig.getJSONArray("blocked_modality");
                for (int i = 0; i < modalities.length(); i++) {
                    try {
                        // Trimming and upper-casing with a fixed locale lets padded or lower-case
                        // names match the constant names on any device locale. An unknown name
                        // makes valueOf throw, and only that entry is skipped.
                        SyncContract.SourceType sType = SyncContract.SourceType.valueOf(modalities.getString(i).trim().toUpperCase(Locale.UK));
                        builder.addModality(sType);
                    } catch (Exception e) {
                        LOGGER.error("Ignoring modality, because I couldn't understand: " + modalities.getString(i).trim());
                    }
                }
            }

            //2. blockedDeviceTypes
            if (pdConfig.has("blocked_device_type")) {
                JSONArray deviceTypes = pdConfig.getJSONArray("blocked_device_type");
                for (int i = 0; i < deviceTypes.length(); i++) {
                    String deviceTypeStr = deviceTypes.getString(i).trim().toUpperCase(Locale.UK);
                    try {
                        SrcDevMgmtContract.DeviceType dType = SrcDevMgmtContract.DeviceType.valueOf(deviceTypeStr);
                        builder.addDeviceType(dType);
                    } catch (Exception e) {
                        LOGGER.error("Ignoring blocked device type, because I couldn't understand: "
                                + deviceTypeStr);
                    }
                }
            }

            //3. read the optional children if any
            if (pdConfig.has("children")) {
                JSONArray children = pdConfig.getJSONArray("children");

                for (int i = 0; i < children.length(); i++) {
                    try {
                        // Each child must be an object with an "id". A bare string or an object
                        // without "id" is logged and skipped.
                        builder.addChild(children.getJSONObject(i).getString("id").trim());
                    } catch (Exception e) {
                        LOGGER.error("Ignoring optional children" + children);
                    }
                }
            }

            //4. Read all config
            Iterator<String> it = pdConfig.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Keys are compared ignoring case, so "ID" or "Children" are also kept out of the
                // parameters. Every other key, "ui_reference" included, becomes a parameter.
                if (!(key.equalsIgnoreCase("id") || key.equalsIgnoreCase("blocked_modality") || key.equalsIgnoreCase("children"))) {
                    try {
                        // getString turns numbers and booleans into their text, so 5 and "5" are
                        // both stored as "5". Only values it rejects are logged and left out.
                        builder.putParameter(key, pdConfig.getString(key));
                    } catch (JSONException e) {
                        LOGGER.error("Ignoring non string parameter " + key + " in configuration - element: " + id);
                    }
                } else {
                    LOGGER.trace("Ignoring '{}' since it is manually excluded from putting it in as parameter", key);
                }
            }
            return builder.build();
        } catch (JSONException e) {
            LOGGER.error("No element id in profile definition!");
            return null;
        }
    }

    /**
     * Collects parsed entries in mutable lists. build() hands them to the constructor without
     * copying, so one builder yields one profile.
     */
    private static class ProfileBuilder {
        private final String profileId;
        private final Collection<SyncContract.SourceType> modalities = new ArrayList<>();
        private final Collection<SrcDevMgmtContract.DeviceType> deviceTypes = new ArrayList<>();
        private final Collection<String> children = new ArrayList<>();
        private final Map<String, String> parameters = new HashMap<>();

        protected ProfileBuilder(final String profileId) {
            this.profileId = profileId;
        }

        /**
         * Null IDs are dropped and duplicates are kept.
         */
        private ProfileBuilder addChild(final String profileId) {
            if (profileId != null) {
                children.add(profileId);
            }
            return this;
        }

        private static ProfileBuilder create(final String profileId) {
            return new ProfileBuilder(profileId);
        }

        private ProfileBuilder addModality(final SyncContract.SourceType modality) {
            if (modality != null) {
                modalities.add(modality);
            }
            return this;
        }

        private ProfileBuilder addDeviceType(final SrcDevMgmtContract.DeviceType deviceType) {
            if (deviceType != null) {
                deviceTypes.add(deviceType);
            }
            return this;
        }

        public void putParameter(final String key, final String value) {
            parameters.put(key, value);
        }

        private DeviceProfile build() {
            return new DeviceProfile(profileId, parameters, modalities, children, deviceTypes);
        }
    }
}
