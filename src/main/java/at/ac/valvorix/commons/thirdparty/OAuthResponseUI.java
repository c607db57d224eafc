/*
 * Activity opened with an OAuth redirect URI. On each resume it takes the URI's last path segment
 * as the provider name, shows that provider's image and message, and passes the URI and the shared
 * ResponseHandler to the matching provider handler. Results come back as messages to
 * ResponseHandler. The message's what holds the result code and obj optionally holds a Uri naming
 * the service. Success shows a toast and error results are silent, and both finish the activity. A
 * "not granted" result shows a dialog and leaves the activity open. An unknown provider is turned
 * into an error message at once. The static showInstructions and InstructionsDialog show pairing
 * instructions for a service, falling back to generic text.
 */
package at.ac.valvorix.commons.thirdparty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.StringUtils;
import at.ac.valvorix.commons.thirdparty.fitbit.FitbitResponseHandler;
import at.ac.valvorix.commons.thirdparty.otr.OtrAuthResponseHandler;
import at.ac.valvorix.commons.thirdparty.polar.PolarOAuthCallback;
import at.ac.valvorix.commons.thirdparty.withings.WithingsOAuthHandler;
import at.ac.valvorix.herzmobil2.R;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the OAuth provider callbacks; the provider is taken from the last
 * path segment of the callback URI.
 *
 */
public class OAuthResponseUI extends Activity {

	static final Logger log = LoggerFactory.getLogger(OAuthResponseUI.class);

	/**
	 * Created in the constructor; the no-argument Handler constructor binds it to the looper of
	 * the thread that builds the activity.
	 */
	private ResponseHandler handler;

	private ImageView responseImage;
	private TextView responseMessage;


	public OAuthResponseUI() {
		super();
		this.handler = new ResponseHandler(this);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauth_response_ui);

		this.responseImage = (ImageView) findViewById(R.id.oauth_reponse_img);
		this.responseMessage = (TextView) findViewById(R.id.oauth_reponse_msg);
	}


	@Override
	protected void onPause() {
		super.onPause();
		log.debug("OAuthResponseUI finished");
	}



	@Override
	protected void onResume() {
		super.onResume();

		final Intent intent = getIntent();

		// The intent must carry data; a URI whose path ends in /polar yields the provider name
		// "polar".
		final String serviceProvider = intent.getData().getLastPathSegment();

		// Provider handling runs in onResume, so it is repeated every time the activity is resumed
		// with the same intent.
		showProviderInfo(serviceProvider);

		// The match is exact and case-sensitive; for example "Fitbit" falls through to the default
		// branch.
		switch (serviceProvider) {

			case "fitbit":
				FitbitResponseHandler.create(this.handler).onRedirect(intent.getData());
				break;

			case "withings":
				WithingsOAuthHandler.create(this.handler).onRedirect(intent.getData());
				break;

			case "otr":
				OtrAuthResponseHandler.create(this.handler).onRedirect(intent.getData());
				break;

			case "polar":
				PolarOAuthCallback.create(handler).onRedirect(intent.getData());
				break;

			default:
				log.error("Unknown callback " + intent.getData());
				// The message carries no obj, and ResponseHandler treats OAUTH_RESPONSE_ERROR as
				// finished, so the activity closes with no further UI.
				handler.sendEmptyMessage(ResponseHandler.OAUTH_RESPONSE_ERROR);
				break;
		}
	}


	/**
	 * Shows the provider's image, if there is one, and the response message.
	 */
	private void showProviderInfo(String provider) {

		final Resources resources = getResources();
		// For provider "fitbit" this looks up the drawable device_type_fitbit_api; getIdentifier
		// returns 0 when no such resource exists. Locale.US keeps the name independent of the
		// device locale.
		final int resourceId = resources.getIdentifier(
				String.format(Locale.US, "device_type_%s_api", provider), "drawable", getPackageName());

		// With no matching drawable, the layout's own image is left in place.
		if (resourceId > 0) responseImage.setImageResource(resourceId);

		this.responseMessage.setText(getString(R.string.oauth_response_msg, StringUtils.capitalize(provider)));
	}


	/**
	 * Shows the instructions dialog for the given OAuth service.
	 *
	 * @param activity activity creating the dialog
	 */
	public static void showInstructions(Activity activity, String service,
										final InstructionsDialog.InstructionsCallback callback) {

		// An InstructionsDialog already registered under this tag is reused as it is, without
		// replacing its service argument or callback.
		final FragmentManager fm = activity.getFragmentManager();
		InstructionsDialog dialog = (InstructionsDialog) fm.findFragmentByTag("at.ac.valvorix.commons.thirdparty.OAuthResponseUI.InstructionsDialog");
		if (dialog == null) {
			dialog = new InstructionsDialog();
			final Bundle args = new Bundle();
			// The service name is stored under the same key that onCreateDialog reads back.
			args.putString("", service);
			dialog.setArguments(args);
			dialog.setCallback(callback);
		}

		dialog.show(fm, "at.ac.valvorix.commons.thirdparty.OAuthResponseUI.InstructionsDialog");
	}


	/**
	 * Looks up the service specific instruction strings, falling back to the
	 * generic ones.
	 */
	public static final class InstructionsDialog extends DialogFragment {

		/**
		 * Set through setCallback and passed on through this dialog to the OK button's
		 * InstructionsConfirmListener.
		 */
		InstructionsCallback callback;


		public InstructionsDialog() {
		}


		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			final Resources rsrc = getActivity().getResources();
			final String pkgName = getActivity().getApplicationContext().getPackageName();

			final String which = getArguments().getString("", "");
			log.debug("Showing pairing instruction for service {}", which);
			// For "withings" this looks up withings_oauth_instruction_msg; when it is missing (id
			// 0), the generic oauth_instruction_msg is formatted with the capitalized name, e.g.
			// "Withings".
			final int instructionsId = rsrc.getIdentifier(which + "_oauth_instruction_msg", "string", pkgName);

			final String msgText = (instructionsId <= 0 ?
					rsrc.getString(R.string.oauth_instruction_msg, StringUtils.capitalize(which)) :
					rsrc.getString(instructionsId)
			);

			// Same fallback for the title: the service-specific title is used when it exists,
			// otherwise the generic oauth_instruction_title.
			final int titleId = rsrc.getIdentifier(which + "_oauth_instruction_title", "string", pkgName);
			builder.setTitle(titleId <= 0 ? R.string.oauth_instruction_title : titleId)
					.setMessage(msgText)
					.setPositiveButton(android.R.string.ok, new InstructionsConfirmListener(this));

			return builder.create();
		}


		public void setCallback(InstructionsCallback callback) {
			this.callback = callback;
		}


		public interface InstructionsCallback {

			public void onResult(int result);
		}
	}


	/**
	 * Handles the OAuth result messages sent by the provider handlers.
	 *
	 */
	public static final class ResponseHandler extends Handler {

		/**
		 * Result codes carried in Message.what; any other value is ignored and leaves the activity
		 * open.
		 */
		public final static int OAUTH_RESPONSE_SUCCESS = 1;
		public final static int OAUTH_RESPONSE_ERROR = 2;
		public final static int OAUTH_RESPONSE_NOT_GRANTED = 3;

		/**
		 * Used for resource lookups, for the dialog and toast, and for finish().
		 */
		final Activity activity;


		public ResponseHandler(Activity activity) {
			super();

			if (activity == null) {
				throw new IllegalArgumentException("Must provide the calling activity");
			}

			this.activity = activity;
		}


		@Override
		public void handleMessage(Message msg) {

			// obj must be a Uri when present. With a null obj, serviceName is null and the lookups
			// below search for names starting with "null_", so they normally fall back to the
			// generic resources.
			final String serviceName = (msg.obj != null ?
					((Uri) msg.obj).getLastPathSegment() : null);

			// Decides whether the activity finishes; only NOT_GRANTED and unknown codes clear it.
			boolean success = true;
			switch (msg.what) {

				case OAUTH_RESPONSE_NOT_GRANTED:
					success = false;

					log.warn("User declined OAuth access to {}", serviceName);

					final int notGrantedMsgId = this.activity.getResources().getIdentifier(
							serviceName + "_oauth_instruction_not_granted_msg",
							"string", this.activity.getPackageName());

					final int baseTitleId = this.activity.getResources().getIdentifier(
							serviceName + "_oauth_instruction_title",
							"string", this.activity.getPackageName());

					// Service-specific text is preferred, with the generic resources as fallback
					// when getIdentifier returns 0 or less.
					final int msgId = notGrantedMsgId <= 0 ? R.string.oauth_instruction_not_granted_msg : notGrantedMsgId;
					final int titleId = baseTitleId <= 0 ? R.string.oauth_instruction_title : baseTitleId;

					final DialogInterface.OnClickListener listener = new DialogCancelListener(this);

					final DialogInterface.OnDismissListener dismissListener = new DialogDismissListener(this);

					new AlertDialog.Builder(activity)
							.setTitle(titleId)
							.setMessage(msgId)
							.setIcon(R.drawable.error_74x74)
							.setOnDismissListener(dismissListener)
							.setNeutralButton(android.R.string.ok, listener)
							.create()
							.show();
					break;

				case OAUTH_RESPONSE_SUCCESS:
					log.debug("OAuth access token persisted: " + msg.obj);

					//notify the user that a new device api has been persisted
					final GuiUtil.ToastBuilder toast = GuiUtil.ToastBuilder.create(this.activity.getApplicationContext(), R.layout.nfc_interaction_toast);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setTextById(R.id.nfcInteractionToastText, R.string.ble_scanner_found_device);
					toast.setImageById(R.id.nfcInteractionToastImage, R.drawable.dialog_ok_apply_6_64x64);
					toast.show();
					break;

				// No UI for errors; success stays true, so the activity is finished.
				case OAUTH_RESPONSE_ERROR:
					break;

				// Unknown codes show nothing and leave the activity running.
				default:
					success = false;
					break;
			}

			// The not-granted case skips this, so the activity stays open behind its dialog.
			if (success) {
				log.debug("Finishing OauthResponseParser");
				this.activity.finish();
			}
		}
	}
}
