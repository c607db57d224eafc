/*
 * Maps the numeric status field of Withings API responses to named constants. fromCode does a
 * linear search and throws IllegalArgumentException for any code not listed.
 * WithingsReader.fetchMeasurements catches that exception and returns no measurements. Only
 * SUCCESS lets it read activity data.
 */
package at.ac.valvorix.commons.thirdparty.withings;

/**
 * Result codes returned by withings API
 *
 */
public enum WithingsApiStatus {
    SUCCESS(0),

    INVALID_USERID(247),
    USERID_OAUTH_MISMATCH(250),
    INVALID_TOKEN(283),
    INVALID_SUBSCRIPTION(286),
    INVALID_CALLBACK_URL(293),
    NO_SUBSCRIPTION_TO_DELETE(294),
    INVALID_COMMENT(304),
    TOO_MANY_NOTIFICATIONS(305),
    USER_DEACTIVATED(328),
    INVALID_SIGNATURE(342),
    WRONG_CALLBACK_URL(343),
    TOO_MANY_REQUESTS(601),
    WRONG_ACTION(2554),
    UNKNOWN_ERROR(2555),
    SERVICE_UNDEFINED(2556);


    private final int code;

    WithingsApiStatus(final int code) {
        this.code = code;
    }

    public static WithingsApiStatus fromCode(final int code) {
        for (WithingsApiStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown withings api status code: " + code);
    }
}
