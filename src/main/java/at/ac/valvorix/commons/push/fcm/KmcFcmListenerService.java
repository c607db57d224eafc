/*
 * Receives Firebase Cloud Messaging callbacks. For each incoming message it takes the "payload"
 * data entry and passes its bytes to a new PushMessageHandler; messages that are null or lack that
 * key are only logged. When FCM issues a new token, a TokenRunnable is posted to the main-looper
 * handler, and it starts a TokenRegistrationTask with a URI built from that token.
 */
package at.ac.valvorix.commons.push.fcm;

import android.os.Handler;
import android.os.Looper;

import app.push.PushMessageHandler;
import app.bradatec.sync.task.TokenRegistrationTask;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes the payload of received FCM messages to a {@link PushMessageHandler}
 * via its {@link PushMessageHandler#handlePush(byte[])} method and registers
 * new FCM tokens.
 */
public class KmcFcmListenerService extends FirebaseMessagingService {

	private static final Logger log = LoggerFactory.getLogger(KmcFcmListenerService.class);

	/**
	 * Bound to the main looper, so every TokenRegistrationTask is started from the main thread,
	 * whatever thread calls onNewToken.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());


	public KmcFcmListenerService() {
		super();
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onMessageReceived(RemoteMessage msg) {
		super.onMessageReceived(msg);

		log.debug("FCM: We received a new message: {}", msg != null ? msg.getMessageId() : null);

		if (msg != null) {
			final Map<String, String> data = msg.getData();

			if (data != null && data.containsKey("payload")) {
				// A new PushMessageHandler is built for each message; getBytes() encodes the
				// payload string with the platform default charset.
				new PushMessageHandler(this).handlePush(data.get("payload").getBytes());
			}
			else {
				log.warn("No payload - ignoring message");
			}
		}
		else {
			log.warn("Ignoring NULL firebase message");
		}
	}


	@Override
	public void onNewToken(String newToken) {
		log.debug("FCM: We received a new token: {}", newToken);
		handler.post(new TokenRunnable(newToken));
	}


	/**
	 * Static nested class, so a queued runnable holds only the token string and no reference to
	 * the service.
	 */
	private static final class TokenRunnable implements Runnable {

		private final String token;

		public TokenRunnable(String token) {
			this.token = token;
		}

		@Override
		public void run() {
			new TokenRegistrationTask().execute(TokenRegistrationTask.buildTokenUri(token));
		}
	}
}
