/*
 * Manages one OAuth API on top of the custom-tab launcher. The constructor maps the ReaderLibrary
 * to an API name and starts connecting its reader library, keeping the Future. startManage shows
 * instructions; once the user confirms, InstructionsListener starts ReaderFetchTask, which waits
 * for that Future and launches the authorization URL. buildUrl is reused to stop management by
 * cancelling the API's scheduled reader job. create keeps the newest manager in a static field for
 * releaseInstance.
 */
package at.ac.valvorix.commons.thirdparty;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;

import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.DeviceType;
import at.ac.valvorix.commons.ble.provider.SrcDevMgmtContract.DeviceType.ReaderLibrary;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileGlucose;
import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileVndAitStepcounter;
import at.ac.valvorix.commons.thirdparty.fitbit.FitbitApiReaderJob;
import at.ac.valvorix.commons.thirdparty.otr.OtrApiReaderJob;
import at.ac.valvorix.commons.thirdparty.polar.PolarApiReaderJob;
import at.ac.valvorix.commons.thirdparty.withings.WithingsApiReaderJob;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for all OAUTH data logging devices.
 * Asks reader for a new URL to visit, presents URL to the user and launches custom tab
 */
public class OAuthManager extends CustomTabsManager
{
	static final Logger logger = LoggerFactory.getLogger( OAuthManager.class );
	/**
	 * Most recently created manager; create overwrites it, and releaseInstance releases it and
	 * sets it to null.
	 */
	private static CustomTabsManager instance = null;

	final String apiName;
	/**
	 * Yields the reader's ThirdPartyService; ReaderFetchTask waits up to 9 s for it. Null for
	 * unsupported types.
	 */
	final Future<ThirdPartyService> readerFuture;

	protected OAuthManager( final Activity activity, final ReaderLibrary deviceType )
	{
		super( activity );
		final String name;
		Future<ThirdPartyService> future = null;

		// Fitbit, Polar and Withings connect with the step-counter measurement type, OTR with the
		// glucose one. Any other type leaves apiName and the future null.
		switch ( deviceType )
		{
		case FITBIT_API:
			{
				name = "fitbit";
				future = DeviceType.FITBIT_API.getReaderLibrary().connect( (Context)activity, MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE );
				break;
			}
		case POLAR_API:
			{
				name = "polar";
				future = DeviceType.POLAR_API.getReaderLibrary().connect( (Context)activity, MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE );
				break;
			}
		case OTR_API:
			{
				name = "otr";
				future = DeviceType.OTR_API.getReaderLibrary().connect( (Context)activity, MdcDevSpecProfileGlucose.MSMT_TYPE );
				break;
			}
		case WITHINGS_API:
			{
				name = "withings";
				future = DeviceType.WITHINGS_API.getReaderLibrary().connect( (Context)activity, MdcDevSpecProfileVndAitStepcounter.MSMT_TYPE );
				break;
			}
		default:
			{
				name = null;
				new IllegalArgumentException( "Cannot create a OAuth2Manager for " + deviceType.toString() );
			}
		}

		apiName = name;
		readerFuture = future;
	}

	/**
	 * Releases the current instance, if any
	 */
	public static void releaseInstance()
	{
		logger.debug( "Releasing current OAuth2Manager if available" );
		if ( instance != null )
		{
			instance.release();
			instance = null;
		}
	}

	/**
	 * Shows a dialog with instructions and eventually opens the user browser
	 * and eventually launch OAuth browser
	 */
	@Override
	public boolean startManage()
	{
		final Activity activity = activityRef.get();
		// The listener holds this manager; ReaderFetchTask later reads readerFuture and apiName
		// from it and calls launch.
		OAuthResponseUI.showInstructions( activity, apiName, new InstructionsListener( this, activity ) );

		// note: returns synchronous! It's an asynchronous call from Handler/Thread
		return false;
	}

	/**
	 * Stops managing the API by cancelling its scheduled reader job.
	 */
	@Override
	public String buildUrl( final String... params )
	{
		logger.debug( "stopManage: {}", apiName );
		int target = -1;
		// apiName must be non-null here, because a switch on a null String throws
		// NullPointerException; an unknown name leaves target at -1.
		switch ( apiName )
		{
		case "fitbit":
			target = OAuthApiSwitchMap.FITBIT;
			break;
		case "polar":
			target = OAuthApiSwitchMap.POLAR;
			break;
		case "withings":
			target = OAuthApiSwitchMap.WITHINGS;
			break;
		case "otr":
			target = OAuthApiSwitchMap.OTR;
			break;
		}
		int jobId = -1;
		// Example: apiName "polar" gives target 2, so jobId becomes PolarApiReaderJob.JOB_ID and
		// is cancelled below. Withings cancels through its own job class and leaves jobId at -1.
		switch ( target )
		{
		case OAuthApiSwitchMap.WITHINGS:
			WithingsApiReaderJob.cancelJob( activityRef.get() );
			break;
		case OAuthApiSwitchMap.FITBIT:
			jobId = FitbitApiReaderJob.JOB_ID;
			break;
		case OAuthApiSwitchMap.OTR:
			jobId = OtrApiReaderJob.JOB_ID;
			break;
		case OAuthApiSwitchMap.POLAR:
			jobId = PolarApiReaderJob.JOB_ID;
			break;
		}
		// Only positive ids are cancelled, which skips the Withings and unknown-name paths where
		// jobId stays -1.
		if ( jobId > 0 )
		{
			((JobScheduler)activityRef.get().getSystemService( Context.JOB_SCHEDULER_SERVICE )).cancel( jobId );
			logger.debug( "stopManage: Cancelled job {} because of device has been unmanaged", apiName );
		}
		return null;
	}

	/**
	 * Returns the new manager and also makes it the static instance.
	 */
	public static DeviceManager create( final Activity activity, final ReaderLibrary deviceType )
	{
		instance = new OAuthManager( activity, deviceType );
		return instance;
	}

}
