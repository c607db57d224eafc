/*
 * Receives the bookmark download task's result on the main thread and hands it to BookmarkLoader.
 * It does this through the loader's shared bookmarks field and lock. Result codes 2 (failed) and 3
 * (finished) both notify the lock so the waiting background load can return.
 */
package at.ac.valvorix.diabcare.gui;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class BookmarkResultReceiver2 extends ResultReceiver {

  final BookmarkLoader loader;
  
  BookmarkResultReceiver2(BookmarkLoader loader, Handler handler) {
    super(handler);
    this.loader = loader;
  }
  
   @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
      super.onReceiveResult(resultCode, resultData);
      BookmarkActivity.LOG.debug("Received result: " + resultCode);
      
      // Codes other than 2 and 3 fall through without notifying, so the loader keeps waiting until
      // its timeout.
      switch ( resultCode ) {
        // download failed
        case 2:
          BookmarkActivity.LOG.error("Couldn't download bookmarks from the service");
          synchronized (loader.lock) {
            loader.lock.notify();
          }
          break;
        // download finished
        case 3:
          // With no bundle or no list key, the loader's field keeps its previous value. On a first
          // load that is still the empty list.
          if ( resultData == null || !resultData.containsKey("EXTRA_LIST_BOOKMARK_RESULT") ) {
            BookmarkActivity.LOG.warn("Got no bookmarks from the server");
          } else {
            BookmarkActivity.LOG.debug("Got bookmarks from the server");
            loader.bookmarks = resultData.getParcelableArrayList("EXTRA_LIST_BOOKMARK_RESULT");
            BookmarkActivity.LOG.debug("Bookmarks: " + loader.bookmarks);
          }
          // Notifying after the field is set means the woken loader returns the new list.
          synchronized (loader.lock) {
            loader.lock.notify();
          }
          break;
      }
    }
}
