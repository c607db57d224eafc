package at.ac.valvorix.commons.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** LinearLayout that is checkable by delegating the check state to a contained
 * CheckedTextView.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private static final Logger log = LoggerFactory.getLogger(CheckableLinearLayout.class);

    // Contained CheckedTextView that holds the check state
    private CheckedTextView checkedTextView;

    /**
     * Create an instance from xml layout definition.
     *
     * @param context The context to use
     * @param attrs Attributes from the xml layout
     */
    public CheckableLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        log.debug("creating checkable linear layout");
    }

    @Override
    public boolean isChecked() {
        // Reports unchecked when no CheckedTextView child was found.
        return checkedTextView != null ? checkedTextView.isChecked() : false;
    }

    /** Called after the child views have been inflated. Picks up the contained CheckedTextView.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final int count = getChildCount();
        // Only direct children are scanned. If several are CheckedTextViews, the last one holds
        // the state.
        for (int i = 0; i < count; i++) {
            final View currentView = getChildAt(i);
            if (currentView instanceof CheckedTextView) {
                checkedTextView = (CheckedTextView) currentView;
            }
        }
    }

    @Override
    public void setChecked(final boolean checked) {
        // Without a CheckedTextView child, setChecked and toggle do nothing.
        if (checkedTextView != null) {
            checkedTextView.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        if (checkedTextView != null) {
            checkedTextView.toggle();
        }
    }
}
