/*
 * Answers Android AccountManager requests as an abstract account authenticator, and provides the
 * dialog fragments shown around account setup. Each callback either answers directly from stored
 * account data, or returns a bundle whose KEY_INTENT starts BradatecAuthenticatorActivity so the
 * user can supply credentials. Directly answered cases: the stored password is handed out as the
 * auth token, removal is always allowed, and features are always reported missing. Static helpers
 * invalidate every account's token and switch automatic sync on or off per account. The nested
 * fragments cover the create-account, pending-activation, service-switch, no-account confirmation
 * and unauthorized dialogs, and each pauses and resumes through ChainableDialogFragment under its
 * own tag.
 */
package at.ac.valvorix.commons.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.Button;

import app.bradatec.config.BuildInfo;
import app.device.profile.BradatecService;
import app.bradatec.sync.task.EventSyncTask;
import app.bradatec.sync.task.PublicKeyDownloadTask;
import app.bradatec.sync.task.StatusDownloadTask;
import app.bradatec.sync.task.TokenRegistrationTask;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.account.AccountUtils;
import at.ac.valvorix.commons.droid.gui.ChainableDialogFragment;
import at.ac.valvorix.commons.droid.gui.GuiUtil;
import at.ac.valvorix.commons.droid.util.StringUtils;
import at.ac.valvorix.commons.droid.util.gui.AutoClickTask;
import at.ac.valvorix.herzmobil2.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GenericBradatecAccount extends AbstractAccountAuthenticator {

	/** The context we use for all we do **/
    protected final WeakReference<Context> contextRef;

	
	/**
	 * Package-visible logger used by the authenticator, the static helpers and every nested dialog
	 * fragment.
	 */
	final static Logger logger = LoggerFactory.getLogger(GenericBradatecAccount.class);

	protected GenericBradatecAccount(Context context) {
		super(context);
		
		// A null context is rejected with IllegalArgumentException.
		if (context==null) {
			contextRef=null;
			throw new IllegalArgumentException("AccountAuthenticator needs a context");
		}
		
        // Only the application context is kept, and only weakly, so the authenticator holds no
        // reference to the activity or service that created it.
        contextRef = new WeakReference<Context>(context.getApplicationContext());
	}

	/**
	 * @return a new dialog asking the user to create an account
	 */
	public static DialogFragment newCreateAccountDialog() {
			return new CreateAccountDialogFragment();
	}
	
	/**
	 * @return a new dialog waiting for a pending account activation
	 */
	public static DialogFragment newPendingActivationDialog() {
			return new PendingActivationDialogFragment();
	}
	
	/**
	 * @return a new dialog warning about switching the service
	 */
	public static DialogFragment newSwitchServiceWarningDialog() {
			return new SwitchServiceWarningDialogFragment();
	}
	
	/**
	 * @return a new dialog telling the user that the account is unauthorized
	 */
	public static DialogFragment newUnauthorizedAccountDialog() {
			return new UnauthorizedAccountDialogFragment();
	}
	
	
	/**
	 * Does not create the account itself. It returns a bundle whose KEY_INTENT starts
	 * BradatecAuthenticatorActivity with the requested token type and the response object, so the
	 * activity can later report its result through that response.
	 */
	@Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {

        logger.info("adding account " + getClass().getName());
        final Intent intent = new Intent(contextRef.get(), BradatecAuthenticatorActivity.class);
        intent.putExtra("authtokenType", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
    
 
	/**
	 * Has two paths. If options carry a "password", it is checked on the spot through
	 * onlineConfirmPassword and the outcome comes back as KEY_BOOLEAN_RESULT. Otherwise an intent
	 * opens BradatecAuthenticatorActivity with the account name and confirmCredentials=true, so
	 * the user enters the password there.
	 */
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) {
		logger.info("confirmCredentials");
		
		if (options!=null && options.containsKey("password")) {
			String password = options.getString("password");
			// The backend URI comes from the account's "account_backend_uri" user data and is only
			// passed on for logging.
			String backendUri=AccountManager.get(contextRef.get()).getUserData(account, "account_backend_uri");
			
			final boolean authorized = onlineConfirmPassword(account.name, password, backendUri);

			final Bundle result = new Bundle();
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, authorized);
			return result;			
		} 
		
        final Intent intent = new Intent(contextRef.get(), BradatecAuthenticatorActivity.class);
        intent.putExtra("username",account.name);
        intent.putExtra("confirmCredentials", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);	
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
	}

	/**
	 * Editing authenticator properties is not supported; every call throws
	 * UnsupportedOperationException.
	 */
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The superclass answer is only logged, then replaced by a new bundle, so removal is allowed
	 * for every account.
	 */
	@Override
	public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account)
			throws NetworkErrorException {
		Bundle result=super.getAccountRemovalAllowed(response, account);
		
		logger.debug("getAccountRemovalAllowed-super:"+result);
		
		result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
		
		return result;
	}
	

	/**
	 * The stored account password itself is returned as the auth token, whatever authTokenType or
	 * options say. Only when no password is stored does the caller get an intent for
	 * BradatecAuthenticatorActivity instead of a token.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		logger.debug("getAuthToken");
		logger.debug("Account: "+account);
		logger.debug("Response: "+response);
		logger.debug("Token Type: "+authTokenType);
		
		AccountManager accountManager=AccountManager.get(contextRef.get());
		String backendUri=accountManager.getUserData(account, "account_backend_uri");
		logger.debug("Got backend URI from user data: "+backendUri);

		String password=accountManager.getPassword(account);
		// Logs only whether a password exists, not its value.
		logger.debug("Password for account set: "+(password!=null));
		
		if (password!=null)  {
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, password);
			return result;
		} else {
			logger.debug("will start the authenticator activity");
			final Intent intent = new Intent(contextRef.get(), BradatecAuthenticatorActivity.class);
			intent.putExtra("username", account.name);
			intent.putExtra("authtokenType", authTokenType);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			final Bundle bundle = new Bundle();
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);
			return bundle;			
		}
	}

	/**
	 * Reports false for any list of requested features, including an empty one.
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) {
		final Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	/**
	 * Always hands off to the activity. confirmCredentials=false marks this as an update, in
	 * contrast to the intent built in confirmCredentials.
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		logger.info("updateCredentials");
		
		final Intent intent = new Intent(contextRef.get(), BradatecAuthenticatorActivity.class);
		intent.putExtra("username", account.name);
		intent.putExtra("authtokenType", authTokenType);
		intent.putExtra("confirmCredentials", false);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;		
	}
	
	/**
	 * Logs the request to confirm the user's password; the password is
	 * currently always accepted.
	 * 
	 * @return always true
	 */
	private boolean onlineConfirmPassword(String username, String password, String backendUrl) {
		if (BuildInfo.debuggable) {
			logger.info("DBG-onlineConfirmPassword:"+username+"/"+password+" @ "+backendUrl);
		} else {
			logger.info("onlineConfirmPassword:"+username+"/"+StringUtils.mask(password)+" @ "+backendUrl);
			
		}
		return true;
	}
	
	/** Invalidates the auth tokens of all accounts and turns off their automatic sync */
	public static void removeAllTokens(Context context) {
		logger.warn("removing all tokens for accounts "+AccountUtils.getAccountType(context));
		if (context!=null) {
			AccountManager manager = AccountManager.get(context);
			for (Account account: AccountUtils.listAccounts(context)) {
				logger.debug("invalidating token for account: "+account);
				try {
					// Blocks until AccountManager answers, so callers must not be on the main
					// thread. With this authenticator the token is the stored password, or null
					// when getAuthToken answers with an intent.
					String xauth = manager.blockingGetAuthToken(account, account.type, true);
					logger.debug("Got Token: "+(xauth!=null));
					manager.invalidateAuthToken(account.type, xauth);
				} catch (OperationCanceledException e) {
					logger.error("Couldn't get auth token: "+e);
				} catch (AuthenticatorException e) {
					logger.error("Couldn't get auth token: "+e);
				} catch (IOException e) {
					logger.error("Couldn't get auth token: "+e);
				}
				logger.debug("Deactivate sync for account: "+account);
				setSyncAutomatically(account, false);
			}
		} else {
			logger.error("Couldn't invalidate tokens, since no context given");
		}
	}
	
    /**
     * With isAuth=true, automatic sync is turned on only for this account type's user-visible sync
     * adapters and off for its hidden ones. With isAuth=false it is turned off for all of them.
     * Adapters of other account types are skipped. Example: a type with one visible and one hidden
     * adapter, isAuth=true, leaves the visible one syncing and the hidden one off.
     */
    public static void setSyncAutomatically(Account account, boolean isAuth) {
    	logger.info("Setting sync automatically {} for account {}",isAuth,account);
        for (SyncAdapterType syncAdapterType : ContentResolver.getSyncAdapterTypes()) {
            if (!account.type.equals(syncAdapterType.accountType)) {
                continue;
            }

            final boolean sync = isAuth && syncAdapterType.isUserVisible();
            logger.debug("sync {} automatically -> {}",syncAdapterType.authority,sync);
            ContentResolver.setSyncAutomatically(account, syncAdapterType.authority, sync);
        }
    }
    
    
    /**
     * Asks the user to create or reuse an account. Its OK button is clicked automatically when a
     * GuiUtil countdown runs out, and the seconds still left survive recreation through the saved
     * state.
     */
    public static class CreateAccountDialogFragment extends ChainableDialogFragment {

     	/**
     	 * Created in onCreate, so it is null until then.
     	 */
     	GuiUtil guiUtil;
    	
    	/**
    	 * The running countdown, started in onResume. It is cancelled on user cancel, stopped
    	 * through guiUtil on pause, and cancelled before each restart.
    	 */
    	AutoClickTask autoCommitTask;

    	/**
    	 * The saved-state key is prefixed with the class name to keep it apart from keys the
    	 * superclass stores in the same bundle.
    	 */
    	private final String remainingSecondsKey = CreateAccountDialogFragment.class.getName()+".remainingseconds";

    	/**
    	 * Null on a fresh start. When restored from the saved state, onResume restarts the
    	 * countdown from this value instead of the default length.
    	 */
    	private Integer remainingSeconds;
    	
    	/**
    	 * Stops a running countdown so the OK button is not clicked after the user has cancelled.
    	 */
    	@Override
        public void onCancel(DialogInterface dialog) {
            logger.info("User: Cancel create account dialog");
            super.onCancel(dialog);
    		if (autoCommitTask!=null) {
    			logger.debug("Cancelling a current auto commit because user cancelled the dialog");
    			autoCommitTask.cancel(true);
    		}
            dismiss();
        }

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			logger.debug("onCreate");
			
			guiUtil = GuiUtil.create();
		}
    	
    	@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            logger.debug("CreateAccountDialogFragment.onCreateDialog");
            
            if (savedInstanceState!=null) {
            	logger.debug("onCreateDlg.hasRemainingSeconds: "+savedInstanceState.containsKey(remainingSecondsKey));
            	// Stays null when the bundle has no such key, which leads onResume to a fresh
            	// countdown.
            	remainingSeconds = (Integer) savedInstanceState.get(remainingSecondsKey);
            	logger.debug("Remaining seconds: "+remainingSeconds);
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            boolean isReplace=true;
            builder.setCancelable(true);
            
            builder.setIcon(R.mipmap.ic_launcher);

        	builder.setPositiveButton(R.string.ok, new CreateAccountOkListener(this));
            
        	// The dialog kind depends on whether a service is already selected. If loadSelected
        	// throws Resources.NotFoundException, none is selected, and only then are the "not
        	// now" and permanent-cancel buttons added. Otherwise only OK is offered, with the
        	// reuse-account title and message.
        	try {
        		BradatecService service = BradatecService.loadSelected();
        		logger.info("Won't allow options to skip user account creation, since there is already a selected service -> previously paired w/ "+service);
        		isReplace=true;
        	} catch (Resources.NotFoundException e) { 
        		logger.info("We don't have a service selected yet -> allow to skip user account creation");
        		isReplace=false;
            }

        	if (!isReplace) {
	            builder.setTitle(R.string.create_account_dlg_title);
	            
	        	builder.setMessage(R.string.create_account_dlg_message);
	        	
	        	builder.setNegativeButton(android.R.string.cancel,new CreateAccountNotNowListener(this));
	        	builder.setNeutralButton(R.string.create_account_dlg_perm_cancel, new CreateAccountNeverListener(this));
        	} else {
	            builder.setTitle(R.string.reuse_account_dlg_title);
	        	
	        	builder.setMessage(R.string.reuse_account_dlg_message);
        	}
        	
        	
            AlertDialog result = builder.create();
            logger.debug("Created a 'create account' dialog");
            
            PiwikAnalytics.trackEvent("AccountBradatec", "CreateAccountDlg"); 
            
            return result;
    	}
    	@Override
        public void onDismiss(DialogInterface dialog) {
    		logger.debug("CreateAccountDialogFragment.onDismiss");
    		super.onDismiss(dialog);
    	}

		/**
		 * Hands the pause to pauseDialog under this dialog's tag in place of super.onPause, then
		 * stops any countdown through guiUtil.
		 */
		@SuppressLint("MissingSuperCall")
		@Override
		public void onPause() {
    		logger.debug("CreateAccountDialogFragment.onPause");
    		super.pauseDialog("CREATE_ACCOUNT_DLG");
			if (autoCommitTask!=null) {
				logger.debug("We do have a pending autoCommit");
				guiUtil.cancelAutoCommit(autoCommitTask);
			}
		}

		/**
		 * Restarts the countdown on every resume. A previous task is cancelled first, so two tasks
		 * never click the same button. getDialog() must already hold the AlertDialog built in
		 * onCreateDialog, because the positive button is taken from it.
		 */
		@SuppressLint("MissingSuperCall")
		@Override
		public void onResume() {
    		logger.debug("CreateAccountDialogFragment.onResume");
    		super.resumeDialog("CREATE_ACCOUNT_DLG");
			
			AlertDialog theDlg=(AlertDialog) getDialog();
			Button positiveBtn = theDlg.getButton(Dialog.BUTTON_POSITIVE);
			
			if (autoCommitTask!=null) {
				logger.debug("Cancelling a current auto commit first before starting the new one");
				autoCommitTask.cancel(true);
			}
			if (remainingSeconds!=null) {
				logger.debug("We got remaining seconds - starting from "+remainingSeconds);
				// The multiplication is done in long, so e.g. 7 saved seconds become a 7000 ms
				// countdown with no int overflow for large values.
				autoCommitTask = guiUtil.startAutoCommit(positiveBtn, 1000l*remainingSeconds);
			} else {
				logger.debug("This is a fresh start");
				autoCommitTask = guiUtil.startAutoCommit(positiveBtn);
			}
		}    	
		
		/**
		 * Saves the countdown's remaining seconds for onCreateDialog to restore. This relies on
		 * onResume having already set autoCommitTask.
		 */
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			logger.debug("Remaining seconds in autoclick task:"+autoCommitTask.getRemainingSeconds());
			outState.putInt(remainingSecondsKey, autoCommitTask.getRemainingSeconds());
		}

		/**
		 * Shows a dialog to confirm that the user doesn't need any user account.
		 */
	    final void showConfirmNoCreateDialog() {
	        logger.debug("Showing the confirmation dialog for not creating an account");
			DialogFragment theDlg = new ConfirmNoCreateUserAccountWarningDlg();
	    	// Shown through the activity's fragment manager under the warning dialog's own TAG,
	    	// not as a child of this fragment.
	    	theDlg.show(getActivity().getFragmentManager(), ConfirmNoCreateUserAccountWarningDlg.TAG);	
	    } 
    }

    /**
     * Waits for account activation. Building the dialog sends a credentials request to the remote
     * authenticator service. The static notify methods then lead to the success, failure or
     * invalid-token handling.
     */
    public static class PendingActivationDialogFragment extends ChainableDialogFragment {

    	/**
    	 * Created with the fragment itself, so the success dialog can start its auto-click without
    	 * waiting for onCreate.
    	 */
    	final GuiUtil guiUtil = GuiUtil.create();

    	/* Entry points for the status receiver and the dialog listeners */
    	static void notifyActivationFailed(PendingActivationDialogFragment fragment, Integer statusCode) {
    		fragment.showActivationFailedDialog(statusCode);
    	}

    	static void notifyActivated(PendingActivationDialogFragment fragment, Context context) {
    		fragment.triggerPostActivation(context);
    	}

    	@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.pending_act_title);
            builder.setNegativeButton(android.R.string.cancel, new PendingActivationCancelListener(this));
            builder.setView(LayoutInflater.from(getActivity()).inflate(R.layout.commons_pending_activation_dlg, null));

            // Sent on every dialog creation, so a recreated fragment sends the request again.
            requestCredentials();

            return builder.create();
    	}

		@SuppressLint("MissingSuperCall")
		@Override
		public void onPause() {
			super.pauseDialog("PENDING_ACCOUNT_ACTIVATION_DLG");
		}

		@SuppressLint("MissingSuperCall")
		@Override
		public void onResume() {
			super.resumeDialog("PENDING_ACCOUNT_ACTIVATION_DLG");
		}

		/**
		 * Shows a separate success dialog, not this fragment's own. Its OK button auto-clicks
		 * after GuiUtil's default countdown, and the countdown task goes to the dismiss listener
		 * together with this fragment.
		 */
		final void showActivationDoneDialog() {
			logger.debug("Showing success pending activation dialog");
			Activity activity = getActivity();
			AlertDialog theDlg = new AlertDialog.Builder(activity).setIcon(R.drawable.dialog_ok_apply_6_64x64)
					.setTitle(R.string.pending_activation_done_title).setMessage(R.string.pending_activation_done_text)
					.setPositiveButton(android.R.string.ok, new PostActivationClickListener(this)).create();
			// The dialog must be shown before getButton is called, because an AlertDialog's
			// buttons are only set up once it is shown.
			theDlg.show();

			Button positiveBtn = theDlg.getButton(Dialog.BUTTON_POSITIVE);
			logger.debug("Setting autoClick for button " + positiveBtn);
			AutoClickTask autoClickTask = guiUtil.startAutoCommit(positiveBtn);
			theDlg.setOnDismissListener(new DialogDismissListener(this, autoClickTask));
		}

		static void notifyInvalidToken(PendingActivationDialogFragment fragment, Context context) {
			fragment.deleteInvalidToken(context);
		}

		/** Asks the remote authenticator service for the credentials; the result comes back via the receiver */
		private void requestCredentials() {
			// The explicit action tells the service which request this is. The receiver's Handler
			// is bound to the looper of the thread building the dialog.
			Intent intent = new Intent(getActivity(), BradatecRemoteAuthenticatorService.class);
			intent.setAction("at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.GET_CREDENTIALS");
			intent.putExtra("at.ac.valvorix.commons.account.BradatecRemoteAuthenticatorService.STATUS_RECEIVER",
					new ActivationStatusReceiver(this, new Handler()));
			getActivity().startService(intent);
		}

		/**
		 * Looks up a message resource by name at run time. For example, code 404 searches for
		 * "<package>:string/pending_activation_fail_text_404", and a null or -1 code searches for
		 * ..._500. If getIdentifier returns 0, the generic failure text with the code filled in is
		 * used.
		 */
		private void showActivationFailedDialog(Integer statusCode) {
			logger.debug("Showing failed pending activation dialog: " + statusCode);
			// an unknown status is shown as a server error
			if (statusCode == null || statusCode.intValue() == -1) {
				statusCode = 500;
			}
			Activity activity = getActivity();
			logger.debug("Activity showing this DLG: " + activity);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setIcon(R.drawable.error_74x74).setTitle(R.string.pending_activation_fail_title)
					.setNegativeButton(android.R.string.ok, new PendingActivationIgnoreListener(this));

			String resourceName = activity.getPackageName() + ":string/pending_activation_fail_text_" + statusCode.toString();
			logger.debug("Trying to get the resource for name " + resourceName);
			int identifier = getResources().getIdentifier(resourceName, null, null);
			if (identifier > 0) {
				logger.debug("Got custom message for status code " + statusCode.toString());
				builder.setMessage(identifier);
			} else {
				logger.debug("Got no custom message for status code " + statusCode.toString());
				builder.setMessage(getString(R.string.pending_activation_fail_text, statusCode));
			}

			AlertDialog theDlg = builder.create();
			theDlg.show();
			// The dismiss listener is attached after show and receives the activity that hosted
			// the dialog.
			theDlg.setOnDismissListener(new PendingActivationDismissListener(this, activity));
		}

		/**
		 * Starts four tasks without waiting for any result: token registration at its token URI,
		 * public key download, status download, and the sync of "care" events.
		 */
		private void triggerPostActivation(Context context) {
			logger.debug("Account status ACTIVATED -> post activation trigger ");
			new TokenRegistrationTask().execute(new Uri[]{TokenRegistrationTask.tokenUri});
			new PublicKeyDownloadTask().execute(new Uri[0]);
			new StatusDownloadTask().execute(new Uri[0]);
			logger.debug("Getting care events -> we may be paused");
			new EventSyncTask().execute(new Uri[]{EventSyncTask.eventUri("care")});
		}

		/**
		 * Clears the account's "account_pending_token" user data by setting it to null. With no
		 * account, nothing changes and only an error is logged.
		 */
		private void deleteInvalidToken(Context context) {
			logger.debug("Found an invalid activation token - this won't recover by itself - delete token");
			Account account = AccountUtils.getAccount(context);
			logger.debug("Account: " + account);
			if (account != null) {
				AccountManager.get(context).setUserData(account, "account_pending_token", null);
				logger.debug("invalid token removed");
			} else {
				logger.error("That's wired - we detected an invalid token but have no account");
			}
		}
    }
  
    /**
     * Warns before the service is switched. The host activity is expected to implement
     * SwitchServiceWarningDlgListener, looked up in onActivityCreated. The current service's
     * display name is read from the fragment arguments under currentServiceKey.
     */
    public static class SwitchServiceWarningDialogFragment extends ChainableDialogFragment {

    	/**
    	 * Argument key for the current service's verbose name; getCurrentServiceName reads it.
    	 */
    	public static String currentServiceKey = "at.ac.valvorix.commons.account.GenericBradatecAccount.SwitchServiceWarningDialogFragment.EXTRA_CURRENT_SERVICE_VERBOSE";
    	public static String TAG = "at.ac.valvorix.commons.account.GenericBradatecAccount.SwitchServiceWarningDialogFragment";
    	/**
    	 * Stays null when the host activity does not implement the interface, since the failed
    	 * cast is only logged.
    	 */
    	SwitchServiceWarningDlgListener listener;
    	
    	@Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            
            // Verify that the host activity implements the callback interface.
            try {
                listener=(SwitchServiceWarningDlgListener) getActivity();
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface
                // -> log an error
                logger.error(getActivity().toString()+ " must implement interface SwitchServiceWarningDlgListener");
            }
        }    	
    	
    	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			logger.debug("onCreate SwitchServiceWarning");
		}

		/**
    	 * The activity that creates an instance of the switch service warning dialog fragment 
    	 * needs to implement this interface to receive event callback.
    	 */
    	public interface SwitchServiceWarningDlgListener {
    	    public void onSwitchServiceConfirmed();
    	}
    	
    	@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
    		
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setCancelable(true);
            builder.setIcon(R.drawable.error_74x74);
        	builder.setTitle(R.string.serv_switch_dlg_title);
            
            String currentServiceNameVerbose = getCurrentServiceName();
            
            // A missing or empty name falls back to the generic message. Both message texts are
            // parsed as HTML.
            if (!TextUtils.isEmpty(currentServiceNameVerbose)) {
            	builder.setMessage(Html.fromHtml(getString(R.string.serv_switch_dlg_msg,currentServiceNameVerbose))); 
            } else {
            	builder.setMessage(Html.fromHtml(getString(R.string.serv_switch_dlg_msg_default)));
            }

        	
        	/*
        	 * Yes i understand...
        	 */
            builder.setPositiveButton(R.string.serv_switch_dlg_confirm,new SwitchServiceConfirmListener(this));

            /*
             * I don't...
             */
            builder.setNegativeButton(R.string.serv_switch_dlg_cancel, new SwitchServiceDeclineListener(this));

            
            AlertDialog result = builder.create();

            PiwikAnalytics.trackEvent("AccountBradatec", "SwitchServiceWarning"); 
            
            return result;
    	}
    	
		/**
		 * Returns null when the fragment has no arguments: getArguments() is then null, and the
		 * resulting NullPointerException is caught.
		 */
		private String getCurrentServiceName() {
			String currentServiceNameVerbose;
            try {
            	currentServiceNameVerbose = getArguments().getString(currentServiceKey,null);
            } catch (NullPointerException e) {
            	// don't need it
            	currentServiceNameVerbose=null;
            }
			return currentServiceNameVerbose;
		}
  
        @SuppressLint("MissingSuperCall")
		@Override
        public void onPause() {
        	super.pauseDialog(TAG);
        }
        

        @SuppressLint("MissingSuperCall")
        @Override 
        public void onResume() {
        	super.resumeDialog(TAG);
        }    	
       
    }  
    
    /**
     * Asks for confirmation that the user wants no account at all. Confirm goes to
     * ConfirmNoCreateAccountListener, and decline goes to DeclineNoCreateAccountListener.
     */
    public static class ConfirmNoCreateUserAccountWarningDlg extends ChainableDialogFragment {
    	
    	public static String TAG = "ConfirmNoCreateUserAccountWarningDlg";
    	
    	@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState) {
    		logger.debug("ConfirmNoCreateUserAccountWarningDlg.onCreateDialog");
    		final AlertDialog.Builder builder = createAlarmDlgBuilder();
    		
    		final AlertDialog result = builder.create();
    		logger.debug("Created a 'confirm no user account wanted' dialog");
    		
    		PiwikAnalytics.trackEvent("AccountBradatec", "ConfirmNeverCreateAccount"); 
    		return result;
    	}

    	private AlertDialog.Builder createAlarmDlgBuilder() {

    		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    		// Not cancelable, so back or an outside touch does not close it; one of the two
    		// buttons must be chosen.
    		builder.setCancelable(false);
    		builder.setIcon(R.drawable.error_74x74);
    		builder.setTitle(R.string.create_account_dlg_perm_cancel_confirm_title);
    		builder.setMessage(Html.fromHtml(getActivity().getString(R.string.create_account_dlg_perm_cancel_confirm_msg)));
    	
    		/*
    		 * Yes i understand...
    		 */
    		final String ok=getActivity().getString(R.string.create_account_dlg_perm_cancel_confirm_confirn);
    		// The confirm label is passed through Html.fromHtml, so markup in the string resource
    		// shows on the button.
    		builder.setPositiveButton(Html.fromHtml(ok),new ConfirmNoCreateAccountListener(this));
    	
    		/*
    		 * I don't...
    		 */
    		builder.setNegativeButton(R.string.create_account_dlg_perm_cancel_confirm_cancel, new DeclineNoCreateAccountListener(this));

    		return builder;
    	}
    	@Override
        public void onDismiss(DialogInterface dialog) {
        	super.onDismiss(dialog);
    		logger.debug("ConfirmNoCreateUserAccountWarningDlg.onDismiss");
    	}
    	@SuppressLint("MissingSuperCall")
    	@Override
    	public
        void onPause() {
        	super.pauseDialog(TAG);
        }


        /**
         * On debuggable builds the positive button is clicked as soon as the dialog resumes, so
         * the no-account choice is confirmed with no user input.
         */
        @SuppressLint("MissingSuperCall")
        @Override 
        public 
        void onResume() {
    		logger.debug("ConfirmNoCreateUserAccountWarningDlg.onResume");
        	super.resumeDialog(TAG);
        	if (BuildInfo.debuggable) {
        		logger.info("Automatically confirm no create user account warning, since we are on a DEBUG build");
        		AlertDialog theDlg=(AlertDialog) getDialog();
                theDlg.getButton(Dialog.BUTTON_POSITIVE).performClick();
        	} 
        }   	
    }
   
    
    /**
     * Tells the user the account is no longer authorized. Its only button hands off to
     * ReactivateAccountListener, and pause and resume go through the chained dialog handling under
     * a fixed tag.
     */
    public static class UnauthorizedAccountDialogFragment extends ChainableDialogFragment {

    	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			logger.debug("onCreate");
		}

		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            
            builder.setCancelable(true);
            builder.setIcon(R.mipmap.ic_launcher);
        	builder.setTitle(R.string.account_unauth_title);
        	builder.setMessage(R.string.account_unauth_text);
        	
        	builder.setPositiveButton(R.string.account_unauth_bt, new ReactivateAccountListener(this));
        
        	
            AlertDialog result = builder.create();

            PiwikAnalytics.trackEvent("AccountBradatec", "AccountUnauthorizedWarning"); 
            
            return result;
    	}
    	
		@SuppressLint("MissingSuperCall")
		@Override
		public void onPause() {
			super.pauseDialog("UNAUTHORIZED_ACCOUNT_DLG");
		}

		@SuppressLint("MissingSuperCall")
		@Override
		public void onResume() {
			super.resumeDialog("UNAUTHORIZED_ACCOUNT_DLG");
		}    	
    }    
}
