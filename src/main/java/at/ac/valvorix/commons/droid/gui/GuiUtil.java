/*
 * Collects static helpers for dialogs, dividers, progress overlays, view searches and toasts, plus
 * instance methods that start and cancel auto-click tasks on buttons. showHelpDialog and
 * showAboutDialog pass a layout id through fragment arguments to HelpDlg, whose onCreateView
 * inflates it. AboutDlg reuses that inflation and adds the version text, clickable links, an
 * analytics checkbox and a hidden config unlock. The unlock state lives in AboutDlg counters
 * shared with three listener classes: three project-link clicks, then one institute-link click,
 * then a long press on the version text opens the configuration preferences. ToastBuilder builds a
 * toast with a custom view through chained setters that end in show.
 */
package at.ac.valvorix.commons.droid.gui;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.ac.valvorix.commons.droid.analytics.PiwikAnalytics;
import at.ac.valvorix.commons.droid.application.config.ApplicationConfigPreferences;
import at.ac.valvorix.commons.droid.util.gui.AutoClickTask;

import app.bradatec.config.Installation;
import app.resources.DimenRes;
import app.resources.IdRes;
import app.resources.StringIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class GuiUtil {
    final static Logger LOG = LoggerFactory.getLogger(GuiUtil.class);


    private GuiUtil() {

    }

    /**
     * Instances carry no state; create exists because the auto-commit methods are instance
     * methods.
     */
    public static GuiUtil create() {
        return new GuiUtil();
    }

    /**
     * Display a help dialog showing the given layout.
     */
    public static void showHelpDialog(FragmentManager manager, int layoutId) {
        final HelpDlg newFragment = new HelpDlg();
        final Bundle arguments = new Bundle();

        // The layout id travels in the arguments bundle, which the FragmentManager keeps when it
        // recreates the fragment.
        arguments.putInt(HelpDlg.KEY_LAYOUTID, layoutId);
        newFragment.setArguments(arguments);

        newFragment.show(manager, HelpDlg.class.getName());
    }


    /**
     * Display an about dialog showing the given layout.
     */
    public static void showAboutDialog(FragmentManager manager, int layoutId) {
        final AboutDlg newFragment = new AboutDlg();
        final Bundle arguments = new Bundle();

        // AboutDlg gets its layout through HelpDlg.onCreateView, so HelpDlg's key is the one that
        // must be used here.
        arguments.putInt(HelpDlg.KEY_LAYOUTID, layoutId);
        newFragment.setArguments(arguments);

        newFragment.show(manager, AboutDlg.class.getName());
    }

    public static View createDivider(Context ctx) {
        final float dividerHeight = ctx.getResources().getDimension(DimenRes.height_divider);
        // Dimensions come back as float pixels and are truncated to int, so 1.5 px becomes 1 px.
        final int dividerMargin = Float.valueOf(
                ctx.getResources().getDimension(DimenRes.margin_divider)).intValue();

        View result = new View(ctx);

        // LinearLayout params, so the margins only take effect inside a LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Float.valueOf(dividerHeight)
                .intValue());

        params.bottomMargin = dividerMargin;
        params.topMargin = dividerMargin;

        result.setLayoutParams(params);
        result.setBackgroundColor(ctx.getResources().getColor(android.R.color.darker_gray));
        // The tag lets callers find dividers again with findViewWithTag.
        result.setTag("HORIZONTAL_DIVIDER");

        return result;

    }

    /**
     * Create a {@link AutoClickTask} with the configured delay, which <br/>
     * executes a "click" on the button.
     *
     * @param button - the button we want to click after a specific amount of time
     */
    public AutoClickTask startAutoCommit(Button button) {
        // The delay is read from the application config preferences, in ms.
        return startAutoCommit(button, ApplicationConfigPreferences.getAutocommitDelay());
    }

    /**
     * Create a {@link AutoClickTask} with the specified delay, which <br/>
     * executes a "click" on the button.
     *
     * @param button - the button we want to click after a specific amount of time
     * @param delay  in ms
     */
    public AutoClickTask startAutoCommit(Button button, long delay) {
        LOG.debug("Setting autoCommit for button " + button);

        AutoClickTask task = new AutoClickTask(button);
        task.execute(delay);

        // The task is returned so the caller can pass it to cancelAutoCommit before the click
        // fires.
        return task;
    }

    /**
     * Cancel an autocommit task
     *
     * @param task that should be cancelled
     */
    public void cancelAutoCommit(AutoClickTask task) {
        LOG.debug("Cancelling autoCommit "+ task);
        // A null task is accepted, so callers can cancel without checking first.
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Simple set the view to loading, by enabling/disabling the view<br/>
     * and showing a progress bar
     *
     * @param view {@link View} for which we want to show a progress bar
     */
    public static void setViewLoading(View view, boolean loaded) {

        // The view must have a ViewGroup parent, because the bar is added to that parent and not
        // to the view.
        final ViewGroup parent = (ViewGroup) view.getParent();

        if (!loaded) {
            // show a progress bar
            ProgressBar child = new ProgressBar(view.getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // These rules centre the bar only when the parent is a RelativeLayout.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            child.setLayoutParams(params);
            // The tag is the only link to the bar, and the loaded branch finds it by this tag.
            // Each false call adds a bar and each true call removes at most one, so calls need to
            // alternate.
            child.setTag(ProgressBar.class.getSimpleName());

            parent.addView(child);

        } else {
            View child = parent.findViewWithTag(ProgressBar.class.getSimpleName());

            if (child != null) {
                LOG.debug("Found progress bar in parent - removing it");
                parent.removeView(child);
            }

        }

        // The view is disabled while loading and enabled once loaded.
        view.setEnabled(loaded);
    }

    public static View findViewInParents(View view, int id) {

        // Searches the view's own subtree first and then each ancestor's subtree going up, so the
        // nearest enclosing match wins; returns null if the top is reached with no match.
        View result = view.findViewById(id);

        // recurse on parent if result is not found
        if (result == null) {
            Object uncastParent = view.getParent();
            if (uncastParent != null) {
                View parent = (View) uncastParent;
                // Climbing stops at the first parent that isn't a ViewGroup.
                if (ViewGroup.class.isAssignableFrom(parent.getClass())) {
                    result = findViewInParents(parent, id);
                }
            }
        }

        return result;
    }

    public static Collection<Button> findButtons(View root) {

        // A leaf view gives a one-element list if it is a Button and an empty list otherwise.
        if (!(root instanceof ViewGroup)) {
            Collection<Button> result = new ArrayList<>();
            try {
                result.add(Button.class.cast(root));
            } catch (ClassCastException ignored) {
            }
            return result;
        }
        Collection<Button> result = new ArrayList<>();
        ViewGroup group = (ViewGroup) root;

        // Depth-first in child order; a group with no children gives an empty list.
        for (int i = 0; i < group.getChildCount(); i++) {
            result.addAll(findButtons(group.getChildAt(i)));
        }
        return result;
    }

    /**
     * Extends HelpDlg for the layout inflation and holds the unlock state that
     * ProjectLinkClickListener, InstituteLinkClickListener and ConfigUnlockListener read and
     * write.
     */
    public static class AboutDlg extends HelpDlg {

        boolean unlocked = false;
        /**
         * Trace: three project clicks take clicksLeft from 3 to 0, then an institute click takes
         * unlocksLeft from 1 to 0 and sets unlocked; an institute click any earlier resets
         * clicksLeft to 3.
         */
        int clicksLeft = 3;
        int unlocksLeft = 1;

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {

            View view = super.onCreateView(inflater, container, savedInstanceState);

            getDialog().setTitle(StringIds.about_menu);

            // add the version number
            TextView userAgent = (TextView) view.findViewById(IdRes.about_version);

            if (userAgent != null) {
                userAgent.setText(
                        Installation.getInstance(getActivity())
                                .getUserAgent()
                );
            }

            View projectLink = view.findViewById(IdRes.about_project);
            View instituteLink = view.findViewById(IdRes.about_ait);

            // The link and unlock listeners are attached only when all three views exist in the
            // layout.
            if (projectLink != null && instituteLink != null && userAgent != null) {
                projectLink.setOnClickListener(new ProjectLinkClickListener(this));
                instituteLink.setOnClickListener(new InstituteLinkClickListener(this));

                userAgent.setOnLongClickListener(new ConfigUnlockListener(this));
            }

            final TextView tv = (TextView) view.findViewById(IdRes.about_text);

            if (tv != null) {
                // The about text is itself a format string whose placeholder receives the library
                // version; web URLs in the result are made clickable through LinkMovementMethod.
                SpannableString linkPrep = new SpannableString(
                        String.format(tv.getText().toString(),
                                getString(StringIds.healthcare_lib_version)));
                Linkify.addLinks(linkPrep, Linkify.WEB_URLS);
                tv.setText(linkPrep);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }

            final CheckBox analyticsCheckBox = (CheckBox) view.findViewById(IdRes.chk_analytics);
            // Checked means analytics is on, the inverse of the opt-out flag.
            analyticsCheckBox.setChecked(!PiwikAnalytics.isOptOut());
            analyticsCheckBox.setOnCheckedChangeListener(
                    new AnalyticsCheckListener(this, analyticsCheckBox));

            return view;
        }

    }


    /**
     * Dialog which displays the layout passed in its arguments
     */
    public static class HelpDlg extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View v = null;

            final Bundle bun = getArguments();
            if (bun != null && bun.containsKey(HelpDlg.KEY_LAYOUTID)) {
                v = inflater.inflate(bun.getInt(KEY_LAYOUTID), container);
            }

            // When the layout has this TextView, its text is used as a format pattern filled with
            // the auto-commit delay in whole seconds.
            TextView tv = (TextView) v.findViewById(IdRes.tv_containing_autocommit);

            if (tv != null) {
                String pattern = tv.getText().toString();
                // Integer division, so 5,500 ms shows as 5.
                tv.setText(String.format(Locale.US,
                        pattern,
                        ApplicationConfigPreferences.getAutocommitDelay() / 1000));
            }

            getDialog().requestWindowFeature(DialogFragment.STYLE_NO_TITLE);
            return v;
        }

        /**
         * Private, yet GuiUtil and AboutDlg can use it because they share the enclosing class.
         */
        private static final String KEY_LAYOUTID = "at.ac.valvorix.commons.droid.gui.GuiUtil.HelpDlg.LayoutId";
    }

    public static class ToastBuilder {
        private final Toast toast;

        /**
         * Private, so instances come only from create.
         */
        private ToastBuilder(Context ctx, int layoutId) {
            // The inflater comes from the context passed in to this builder.
            final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout root is the toast view by itself; the toast
            // is short and centred unless setDuration changes it.
            View layout = inflater.inflate(layoutId, null);
            toast = new Toast(ctx);

            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(layout);
        }

        public static ToastBuilder create(Context ctx, int layoutId) {
            return new ToastBuilder(ctx, layoutId);
        }

        /**
         * Looks up viewId inside the toast layout; that view must be a TextView here, and an
         * ImageView for setImageById, or the cast fails.
         */
        public ToastBuilder setTextById(int viewId, int resId) {
            ((TextView) toast.getView().findViewById(viewId)).setText(resId);
            return this;
        }

        public ToastBuilder setImageById(int viewId, int resId) {
            ((ImageView) toast.getView().findViewById(viewId)).setImageResource(resId);
            return this;
        }

        public ToastBuilder setDuration(int durationMode) {
            toast.setDuration(durationMode);
            return this;
        }

        /**
         * Call after the setters, which change the toast view in place.
         */
        public void show() {
            toast.show();
        }

    }

}
