/*
 * Shows a list of bookmarks and opens each one in a dialog with a web view. The list fragment
 * starts with an empty adapter and a progress state, then a loader fills it and shows the list. A
 * tap passes the chosen bookmark to a dialog fragment as a Parcelable argument. The dialog fetches
 * targets that start with "/" through GenericGetTask and a result receiver, and loads all others
 * directly into the web view with its own clients.
 */
package at.ac.valvorix.diabcare.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import at.ac.valvorix.commons.droid.bradatec.bookmark.Bookmark;
import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.herzmobil2.R;

import app.bradatec.sync.task.GenericGetTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookmarkActivity extends Activity {

  static final Logger LOG = LoggerFactory.getLogger(BookmarkActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Analytics is initialised before the fragment is set up.
    PiwikAnalytics.init(this);

    FragmentManager fm = getFragmentManager();

    // Create a new Fragment to be placed in the activity layout
    BookmarkListFragment firstFragment = new BookmarkListFragment();

    // Add the fragment to the content view
    if (fm.findFragmentById(android.R.id.content) == null) {
      // The fragment is added only while the content container is empty; after a configuration
      // change the restored fragment is already there, and adding another would stack a second
      // list.
      fm.beginTransaction().add(android.R.id.content, firstFragment).commit();
    }
  }

  public static class BookmarkListFragment extends ListFragment
      implements LoaderManager.LoaderCallbacks<Collection<Bookmark>>{

    /**
     * The bookmark travels in the fragment's arguments bundle, which Android keeps when it
     * recreates the dialog. If show() throws IllegalStateException, as it does after the
     * activity's state has been saved, the error is logged and no dialog appears.
     */
    private void showBookmarkContent(Activity act, Bookmark bookmark) {
      LOG.debug("Will show Bookmark content: " + bookmark);

      FragmentManager fm = act.getFragmentManager();
      BookmarkContentDialog d = new BookmarkContentDialog();
      Bundle args = new Bundle();
      args.putParcelable(BookmarkContentDialog.BOOKMARK, bookmark);
      d.setArguments(args);
      try {
        d.show(fm, BookmarkContentDialog.class.getName());
      }
      catch(IllegalStateException ise) {
        LOG.error("Couldn't show bookmark content dialog - no active activity: " + ise);
      }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      setEmptyText(getActivity().getString(R.string.bookmark_none_available));

      // Starts with an empty adapter so the list exists before data arrives; setListShown(false)
      // shows the progress indicator until onLoadFinished.
      setListAdapter(new BookmarkAdapter(
          getActivity(),
          android.R.layout.simple_list_item_1,
          Collections.<Bookmark>emptyList()));

      LOG.debug("init loader");
      setListShown(false);
      // Loader id 0; initLoader reuses an existing loader with that id instead of starting a new
      // load.
      getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
      LOG.debug("onListItemClick: " + id);
      // Reads the bookmark from the current adapter, the one set by the latest onLoadFinished.
      showBookmarkContent(getActivity(), (Bookmark) l.getAdapter().getItem(position));
    }

    @Override
    public void onLoaderReset(Loader<Collection<Bookmark>> loader) {
      LOG.debug("onLoaderReset");
    }

    @Override
    public AsyncTaskLoader<Collection<Bookmark>> onCreateLoader(int id, Bundle args) {
      LOG.debug("onCreate loader");
      BookmarkLoader c = new BookmarkLoader(this, this.getActivity());
      LOG.debug("Created loader: " + c);
      return c;
    }

    @Override
    public void onLoadFinished(Loader<Collection<Bookmark>> loader,
        Collection<Bookmark> data) {
      LOG.debug("onLoadFinished: " + data);
      // Each result gets a fresh adapter over an ArrayList copy, since ArrayAdapter takes a List
      // and the loader delivers a Collection.
      setListAdapter(new BookmarkAdapter(
          this.getActivity(),
          android.R.layout.simple_list_item_1,
          new ArrayList<Bookmark>(data)));

      setListShown(true);
    }
  }

  public static class BookmarkContentDialog extends DialogFragment {

    static final String BOOKMARK = BookmarkActivity.class.getName() +
        ".BookmarkContentDialog.BOOKMARK";

    private Bookmark bookmark;

    ViewSwitcher viewSwitcher;

    public BookmarkContentDialog() {
      bookmark = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      LOG.debug("onCreate");

      // Without arguments or without the key, bookmark stays null.
      if (getArguments() == null || !getArguments().containsKey(BOOKMARK)) {
        LOG.warn("No bookmark provided won't show any dialog");
      } else {
        bookmark = (Bookmark) getArguments().getParcelable(BOOKMARK);
      }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      // Build the dialog
      builder.setTitle(bookmark.title);

      // The web view is created first because both branches below write into it: the task's result
      // receiver gets it, and the direct branch loads the URL into it.
      final WebView webView = new WebView(getActivity());

      String target = bookmark.target;
      // For example, "/bookmarks/help" takes the network-task branch, while a full http URL is
      // loaded directly.
      if (isBradatecUri(target)) {
        LOG.debug("is a BRADATEC URI -> will delegate to Bradatec network service");
        GenericGetTask task = new GenericGetTask(
              new BookmarkResultReceiver(this, new Handler(), webView)
        );
        task.execute(Uri.parse(bookmark.target));
      }
      else {
        LOG.debug("is not a BRADATEC URI -> will load directly");
        webView.setWebViewClient(new BookmarkWebViewClient(this));
        webView.setWebChromeClient(new BookmarkChromeClient(this));
        webView.loadUrl(target);
      }

      // The switcher shows its first child, the loading layout, until something switches it to the
      // web view; with measureAllChildren off, its size follows only the child being shown.
      viewSwitcher = new ViewSwitcher(getActivity());
      viewSwitcher.setLayoutParams(new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      viewSwitcher.setMeasureAllChildren(false);
      viewSwitcher.addView(
          getActivity().getLayoutInflater().inflate(R.layout.bookmark_loading, null));
      viewSwitcher.addView(webView);

      builder.setView(viewSwitcher);
      AlertDialog d = builder.create();

      // Called on the dialog before it is shown, which requestWindowFeature requires; an empty or
      // null title leaves no title area.
      if(TextUtils.isEmpty(bookmark.title)) {
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
      }

      return d;
    }

    /**
     * Only a leading slash counts; a null target throws NullPointerException.
     */
    private boolean isBradatecUri(String target) {
      if(target.startsWith("/")) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Rows use simple_list_item_1, so ArrayAdapter shows each bookmark's toString(); getView only
   * adds the row background.
   */
  public static class BookmarkAdapter extends ArrayAdapter<Bookmark> {

    public BookmarkAdapter(Context context, int resource, List<Bookmark> objects) {
      super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = super.getView(position, convertView, parent);
      if(v != null) {
        v.setBackgroundResource(R.drawable.obs_log_background);
      }
      return v;
    }
  }

}
