/*
 * Loads the bookmark list for the bookmark list fragment by starting a download task and blocking
 * a background thread until it reports back. loadInBackground starts the download with a
 * BookmarkResultReceiver2 bound to the main looper, then waits on the shared lock object. The
 * receiver writes the downloaded list into the bookmarks field and notifies that lock. The loader
 * then returns the field. Once a non-empty list is cached, later starts deliver it again without
 * downloading.
 */
package at.ac.valvorix.diabcare.gui;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import at.ac.valvorix.commons.droid.bradatec.bookmark.Bookmark;
import app.device.profile.DeviceConfig;
import app.bradatec.sync.task.BookmarkListDownloadTask;

import java.util.ArrayList;
import java.util.Collection;

class BookmarkLoader extends AsyncTaskLoader<Collection<Bookmark>> {
  
  /**
   * Held by the loader but not read by any of its methods.
   */
  final BookmarkActivity.BookmarkListFragment fragment;
  /**
   * Shared with the result receiver, which replaces it with the downloaded list. It starts empty,
   * so an emptiness check can tell whether a download has succeeded yet.
   */
  Collection<Bookmark> bookmarks = new ArrayList<>();
  /**
   * Monitor that the result receiver notifies to wake the waiting background thread.
   */
  Object lock = new Object();
  
  BookmarkLoader(BookmarkActivity.BookmarkListFragment fragment, Context context) {
    super(context);
    this.fragment = fragment;
  }
  
  @Override
  protected void onStartLoading() {
    BookmarkActivity.LOG.debug("onStartLoading");
    
    // An empty list means nothing has been downloaded yet, either on first start or after a failed
    // download, so it triggers a new load. A non-empty list is handed back at once.
    if ( bookmarks.isEmpty() ) {
      forceLoad();
    } else {
      deliverResult(bookmarks);
    }
    
  }
  
  @Override
  protected void onStopLoading() {
    BookmarkActivity.LOG.debug("onStopLoading");
    super.onStopLoading();
  }
  
  @Override
  public void deliverResult(Collection<Bookmark> data) {
    BookmarkActivity.LOG.debug("deliverResult: " + data);
    super.deliverResult(data);
  }

  @Override
  public Collection<Bookmark> loadInBackground() {
    BookmarkActivity.LOG.debug("Loading bookmarks in the background");
    // The receiver's handler uses the main looper, so its callback runs on the main thread while
    // this background thread waits below.
    new BookmarkListDownloadTask(new BookmarkResultReceiver2(this, new Handler(Looper.getMainLooper())))
    .execute(Uri.parse(DeviceConfig.getInstance().getBookmarkUrl()));    
    BookmarkActivity.LOG.debug("Start loading bookmarks");                
    
    // the result receiver notifies the lock once the download is done
    synchronized (lock) {
      try {
        // The wait is capped at 10000 ms. If no notify arrives in that time, the method goes on
        // and returns whatever the field holds, which is the empty list on a first load.
        lock.wait(10000);
      } catch (InterruptedException e) {
        BookmarkActivity.LOG.error("WaitForNetwork: " + e);
      }
    }    
    
    BookmarkActivity.LOG.debug("ending loadInBackground");
    return bookmarks;
  }  

}
