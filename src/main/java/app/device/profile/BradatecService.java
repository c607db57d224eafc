/*
 * Holds one selectable service entry and moves lists of services between a JSON configuration and
 * the service-selection content provider. storeServices empties the SERVICE_URI table, parses the
 * "service" array into instances and bulk-inserts them as unselected rows. loadSelected reads the
 * first row from SELECTED_URI back into an instance, including its public key. Instances are
 * immutable apart from the public key, which is set only when loading from the provider. Both
 * directions use the same column names, so a change to one mapping must be made in the other as
 * well.
 */
package app.device.profile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;

import app.bradatec.config.AppContext;

import at.ac.valvorix.diabcare.bradatec.deviceconfig.persistence.DeviceConfigContract.ServiceSelectionTable;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BradatecService {
    private final static Logger logger = LoggerFactory.getLogger(BradatecService.class);

    /**
     * Not part of the JSON or of the inserted row; only loadSelected fills it from the pub_key
     * column, so parsed instances leave it null.
     */
    private String pubKey;

    private final String uid;

    private final String name;

    private final String verboseName;

    private final String description;

    private final String language;

    private final URI serviceUri;

    private final boolean active;

    public BradatecService(final String uid, final String name, final String verboseName, final String description, final String language, final URI uri, final boolean active) {
        this.uid = uid;
        this.name = name;
        this.verboseName = verboseName;
        this.description = description;
        this.serviceUri = uri;
        this.active = active;
        this.language = language;
    }

    /**
     * Only the first row the provider returns for SELECTED_URI is read, and any further rows are
     * ignored. The cursor is closed before the empty case is checked. An empty result is reported
     * as Resources.NotFoundException rather than as null.
     */
    public static BradatecService loadSelected() {
        BradatecService result = null;

        final Cursor cur = AppContext.getContext().getContentResolver().query(ServiceSelectionTable.SELECTED_URI, null, null, null, null);
        if (cur.moveToNext()) {
            // found a selected one
            result = new BradatecService(cur.getString(cur.getColumnIndex("uid")), cur.getString(cur.getColumnIndex("name")),
                    cur.getString(cur.getColumnIndex("name_verbose")), cur.getString(cur.getColumnIndex("description")),
                    cur.getString(cur.getColumnIndex("language")), URI.create(cur.getString(cur.getColumnIndex("uri"))), cur
                            .getInt(cur.getColumnIndex("active")) != 0);
            // The public key is set after construction because the constructor has no parameter
            // for it.
            result.setPubKey((cur.getString(cur.getColumnIndex("pub_key"))));
        }

        cur.close();

        if (result == null) {
            throw new Resources.NotFoundException("Couldn't find selected services");
        }
        return result;
    }

    private static void deleteAll() {
        AppContext.getContext().getContentResolver().delete(ServiceSelectionTable.SERVICE_URI, null, null);
    }

    public String getDescription() {
        return description;
    }

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }

    public String getPubKey() {
        return pubKey;
    }

    public String getUid() {
        return uid;
    }

    public URI getServiceUri() {
        return serviceUri;
    }

    public String getVerboseName() {
        return verboseName;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("BradatecService [name=");
        builder.append(name);
        builder.append(", verboseName=");
        builder.append(verboseName);
        builder.append(", description=");
        builder.append(description);
        builder.append(", service_uri=");
        builder.append(serviceUri);
        builder.append("]");
        return builder.toString();
    }

    private void setPubKey(final String public_key) {
        this.pubKey = public_key;
    }

    /**
     * Returns an empty collection when configJson is null or has no "service" key. If "service" is
     * not an array, the whole parse fails with ServiceException. A single bad entry, such as one
     * with a missing required field or a URL that URI.create rejects, is logged and skipped, and
     * the remaining entries are still parsed.
     */
    private static Collection<BradatecService> parseServices(final JSONObject configJson) throws ServiceException {
        final Collection<BradatecService> result = new ArrayList<BradatecService>();

        if (configJson != null && configJson.has("service")) {
            try {
                final JSONArray services = configJson.getJSONArray("service");
                for (int i = 0; i < services.length(); i++) {
                    try {
                        final JSONObject aService = services.getJSONObject(i);
                        final URI uri = URI.create(aService.getString("service_url").trim());
                        final boolean active = aService.getBoolean("active");
                        final String uid = aService.getString("uid");
                        final String name = aService.getString("name");

                        // These defaults apply when the description object is absent or
                        // incomplete. Fields are read in order, so a partial object keeps what was
                        // read before the failure: with verbose_name present but description
                        // missing, verboseName comes from the object while description and
                        // language stay empty.
                        String description = "";
                        String verboseName = name;
                        String language = "";
                        if (aService.has("description")) {
                            try {
                                final JSONObject descriptionObj = aService.getJSONObject("description");
                                verboseName = descriptionObj.getString("verbose_name");
                                description = descriptionObj.getString("description");
                                language = descriptionObj.getString("language");
                            } catch (JSONException e) {
                                logger.warn("Illegal description for service - will be not as readable as expected: " + e);
                            }
                        } else {
                            logger.warn(String.format(Locale.US, "Service %s has no description for language %s.", name, Locale.getDefault()));
                        }
                        final BradatecService aBradatecService = new BradatecService(uid, name, verboseName, description, language, uri, active);
                        result.add(aBradatecService);
                        logger.debug("Adding service to result list: " + aBradatecService);
                    } catch (JSONException e) {
                        logger.error("Couldn't parse service description: " + e);
                    } catch (IllegalArgumentException e) {
                        logger.error("Invalid service URL: " + e);
                    }
                }

            } catch (JSONException e) {
                logger.error("No service object found: " + e);
                throw new ServiceException(e);
            }
        }
        return result;
    }

    /**
     * The table is emptied before parsing. A ServiceException from parseServices therefore leaves
     * it with no rows, and a config without services also leaves it empty.
     */
    public static void storeServices(final JSONObject servicesObj) throws ServiceException {
        deleteAll();
        insertServices(parseServices(servicesObj));
    }

    private static void insertServices(final Collection<BradatecService> services) {
        final ContentResolver resolver = AppContext.getContext().getContentResolver();

        // The array is sized to the collection and filled in its iteration order, one
        // ContentValues per service.
        final ContentValues[] values = new ContentValues[services.size()];
        int i = 0;
        for (final BradatecService aService : services) {
            final ContentValues aServiceEntry = new ContentValues();
            aServiceEntry.put("uid", aService.getUid());
            aServiceEntry.put("name", aService.getName());
            aServiceEntry.put("name_verbose", aService.getVerboseName());
            aServiceEntry.put("description", aService.getDescription());
            aServiceEntry.put("language", aService.getLanguage());
            aServiceEntry.put("uri", aService.getServiceUri().toString());
            aServiceEntry.put("active", aService.isActive());
            // Every stored row starts unselected; the previous selection was removed together with
            // the old rows by deleteAll.
            aServiceEntry.put("selected", false);
            values[i] = aServiceEntry;
            i++;
        }

        resolver.bulkInsert(ServiceSelectionTable.SERVICE_URI, values);
    }

    /**
     * Wraps the JSONException raised when the "service" array itself cannot be read.
     */
    public static class ServiceException extends Exception {
        public ServiceException(final Throwable cause) {
            super(cause);
        }
    }
}
