/*
 * Extends ScrollView to pass each scroll position change to one optional listener, after the base
 * class has handled it. BottomReachedListener runs a callback whenever the last child's bottom
 * edge is inside the visible area, so it fires on every scroll event at or past the bottom, not
 * only once.
 */
package at.ac.valvorix.commons.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a way to set a listener on scroll bar position changes.
 */
public class ScrollAwareScrollView extends ScrollView {
    private static final Logger log = LoggerFactory.getLogger(ScrollAwareScrollView.class);

    public interface ScrollListener {
        void onScrolled(ScrollAwareScrollView v, int x, int y, int oldx,
                int oldy);
    }

    /**
     * Only one listener is held; setting another replaces it, and null stops forwarding.
     */
    private ScrollListener scrollViewListener = null;

    public ScrollAwareScrollView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollAwareScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollAwareScrollView(Context context) {
        super(context);
        log.debug("creating scroll aware scroll view");
    }

    /**
     * Overriding as public widens View's protected method so outside code can read the scroll
     * range.
     */
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null) {
            scrollViewListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    public void setScrollViewListener(ScrollListener scrollViewListener) {
        log.debug("setting scroll view listener");
        this.scrollViewListener = scrollViewListener;
    }

    public static class BottomReachedListener implements ScrollListener {
        private final Runnable callback;

        public BottomReachedListener(Runnable callback) {
            this.callback = callback;
        }

        @Override
        public void onScrolled(ScrollAwareScrollView v, int x, int y,
                int oldx, int oldy) {
            View view = v.getChildAt(v.getChildCount() - 1);
            // Example: with child bottom 2000, view height 800 and scrollY 1200, diff is 0 and the
            // callback runs; at scrollY 1100, diff is 100 and nothing happens.
            int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));
            if (diff <= 0) {
                if (callback != null) {
                    callback.run();
                }
            }
        }
    }
}
