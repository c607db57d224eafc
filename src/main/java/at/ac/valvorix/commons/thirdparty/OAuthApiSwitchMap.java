package at.ac.valvorix.commons.thirdparty;

/**
 * Indices used to switch on the API name in {@link OAuthManager}
 */
class OAuthApiSwitchMap
{
	/**
	 * These are switch case labels in OAuthManager and must stay distinct.
	 */
	static final int OTR = 0;
	static final int FITBIT = 1;
	static final int POLAR = 2;
	static final int WITHINGS = 3;
}
