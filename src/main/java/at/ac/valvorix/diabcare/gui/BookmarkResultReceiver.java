/*
 * Receives status codes of a bookmark content download on the given handler and shows the result
 * in the dialog's web view. A finished download loads the response body and a failed one loads a
 * bundled error page; both then flip the view switcher to its next view. A running download is
 * only logged.
 */
package at.ac.valvorix.diabcare.gui;

import static at.ac.valvorix.diabcare.gui.BookmarkActivity.LOG;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.ViewGroup;
import android.webkit.WebView;

import at.ac.valvorix.herzmobil2.R;
import app.android.resources.ResourceUtil;

class BookmarkResultReceiver extends ResultReceiver {
	
	/**
	 * Fields
	 */
	final BookmarkActivity.BookmarkContentDialog dialog;
	final WebView webView;

	
	BookmarkResultReceiver(BookmarkActivity.BookmarkContentDialog dialogFragment, Handler handler, WebView view) {
		super(handler);
		this.dialog = dialogFragment;
		this.webView = view;
	}
	
	/**
	 * Utility methods
	 */
	
	private String getEncoding(Bundle data) {
		// UTF-8 is kept when the bundle is null or has no encoding entry; getMimeType falls back
		// to text/html in the same way.
		String encoding = "UTF-8";
		if(data != null) {
			encoding = data.getString(	"at.ac.valvorix.commons.bradatec.AbstractBradatecTask.RESPONSE_ENCODING", "UTF-8");
		}
		
		LOG.debug("encoding: " + encoding);
		return encoding;
	}
	
	private String getMimeType(Bundle data) {
		String type  = "text/html";
		if(data != null) {
			type = data.getString(	"at.ac.valvorix.commons.bradatec.AbstractBradatecTask.RESPONSE_TYPE", "text/html");
		}
		
		LOG.debug("mime type: " + type);
		return type;
	}
	
	/**
	 * Delegate methods 
	 */
	@Override
	protected void onReceiveResult(int resultCode, Bundle data) {
		LOG.debug(".onReceiveResult: " + resultCode + ", " + data);

		// Codes 1, 2 and 3 mean running, error and finished. Any other code only resizes the
		// switcher to wrap its content and redraws it, without switching views.
		switch(resultCode) {
		default:
			dialog.viewSwitcher.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			dialog.viewSwitcher.invalidate();

			break;
		case 3: // request finished
			LOG.debug("Bookmark content download finished - showing content");

			// A missing response body loads as an empty page.
			webView.loadData(
					data.getString("at.ac.valvorix.commons.bradatec.AbstractBradatecTask.RESPONSE", ""), 
					getMimeType(data),
					getEncoding(data));
			
			dialog.viewSwitcher.showNext();


			break;
		case 2: // request error
			LOG.warn("Bookmark content download error");

			webView.loadData(
					ResourceUtil.readRawResource(R.raw.bookmark_content_load_error), 
					getMimeType(data),
					getEncoding(data));

			
			dialog.viewSwitcher.showNext();


			break;
		case 1: // request running
			LOG.debug("Bookmark content download running");

			break;
		}
		
		super.onReceiveResult(resultCode, data);
	}
}
