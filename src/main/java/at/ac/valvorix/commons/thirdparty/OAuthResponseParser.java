package at.ac.valvorix.commons.thirdparty;

import android.net.Uri;
import android.os.Message;

import com.github.scribejava.core.model.Response;

import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses initial URL and sends message to handler
 */
public class OAuthResponseParser
{
	private final static Logger logger = LoggerFactory.getLogger( OAuthResponseParser.class );

	protected final OAuthResponseUI.ResponseHandler listener;

	public OAuthResponseParser( final OAuthResponseUI.ResponseHandler listener )
	{
		this.listener = listener;
	}

	/**
	 * Sends the given state to the listener handler.
	 *
	 * @param state	the message code
	 */
	public void sendResult( final int state )
	{
		sendResultWithUri( state, null );
	}

	/**
	 * Builds an emulated JSON response from OAuth intent launch URI.
	 *
	 * @param url	The URI to be parsed (the FRAGMENT portion is expected to contain all necessary params)
	 * @return the emulated response
	 */
	protected Response buildJsonResponse( final Uri url )
	{
		final JSONObject json = new JSONObject();
		final Uri.Builder b = url.buildUpon().encodedQuery( url.getFragment() );
		final Uri u = b.build();
		final Set<String> names = u.getQueryParameterNames();

		for ( final String name : names )
		{
			try
			{
				json.put( name, u.getQueryParameter( name ) );
			}
			catch ( final JSONException e )
			{
				logger.error( "Couldn't put parameter to json: " + e );
			}
		}
		logger.debug( "created json: " + json.toString() );
		final Response resp = new Response( 200, "OK", Collections.EMPTY_MAP, json.toString() );
		return resp;
	}

	public void onRedirect( final Uri url )
	{
	}

	/**
	 * Sends the given state to the listener handler, with the URI attached if present.
	 *
	 * @param state	the message code
	 * @param uri	optional URI attached as message object
	 */
	public void sendResultWithUri( final int state, final Uri uri )
	{
		// Without a listener the result is dropped. A null uri sends an empty message, so obj is
		// null in that case.
		if ( listener != null )
		{
			if ( uri == null )
				listener.sendEmptyMessage( state );
			else
			{
				final Message m = listener.obtainMessage( state, uri );
				listener.sendMessage( m );
			}
		}
	}
}
