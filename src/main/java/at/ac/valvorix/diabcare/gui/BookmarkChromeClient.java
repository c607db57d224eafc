/*
 * Flips the bookmark dialog's view switcher to its next view the first time page load progress
 * reaches 100.
 */
package at.ac.valvorix.diabcare.gui;

import static at.ac.valvorix.diabcare.gui.BookmarkActivity.LOG;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class BookmarkChromeClient extends WebChromeClient {
	
	/**
	 * Fields
	 */
	final BookmarkActivity.BookmarkContentDialog dialog;
	/**
	 * True until the first full load, so later loads that reach 100 leave the switcher alone.
	 */
	boolean loading;
	
	BookmarkChromeClient(BookmarkActivity.BookmarkContentDialog owner) {
		this.loading = true;
		this.dialog = owner;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		LOG.debug(".onProgressChanged: " + newProgress);

		if(newProgress == 100 && loading) {
			LOG.debug("Page loaded");			
			loading = false;
			dialog.viewSwitcher.showNext();
		}
	}
}
