/*
 * Keeps navigation inside the bookmark dialog: each link URL is loaded into the same web view, and
 * returning true tells the WebView the request was handled here.
 */
package at.ac.valvorix.diabcare.gui;

import static at.ac.valvorix.diabcare.gui.BookmarkActivity.LOG;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class BookmarkWebViewClient extends WebViewClient {
	
	final BookmarkActivity.BookmarkContentDialog dialog;

	BookmarkWebViewClient(BookmarkActivity.BookmarkContentDialog owner) {
		this.dialog = owner;
	
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		LOG.debug("shouldOverrideUrlLoading: " + url);

		view.loadUrl(url);
		return true;
	}
}
