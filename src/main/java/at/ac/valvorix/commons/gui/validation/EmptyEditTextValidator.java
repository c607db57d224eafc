/*
 * Fails when every EditText collected from the given tag groups is empty. The constructor searches
 * the ViewGroup tree for views carrying each tag and collects EditTexts that are tagged directly
 * or that sit anywhere inside a tagged group. It clears their errors and attaches a shared watcher
 * that removes the errors as soon as any text changes. validate() marks all collected fields with
 * the one message or clears them all.
 */
package at.ac.valvorix.commons.gui.validation;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmptyEditTextValidator implements Validator {
    private static final Logger logger = LoggerFactory.getLogger(EmptyEditTextValidator.class);

    /**
     * Clears the error on every collected field, not just the edited one, since the rule covers
     * the group as a whole.
     */
    private class ErrorResetWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // nothing here
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing here
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            logger.debug("onTextChanged");
            showError(null);
        }
    }

    private final Collection<EditText> editTexts;
    private final TextWatcher watcher;
    private final CharSequence message;

    public EmptyEditTextValidator(ViewGroup vg, CharSequence message, Collection<String> tagGroup) {

        this.editTexts = new ArrayList<>();
        this.watcher = new ErrorResetWatcher();
        this.message = message;

        logger.debug("EmptyEditTextViewChecker");

        // The inner loop covers all fields collected so far, not only those found for the current
        // tag.
        for (String tag : tagGroup) {
            editTexts.addAll(collectTagged(vg, tag));

            for (EditText et : editTexts) {

                et.setError(null);

                et.addTextChangedListener(watcher);
            }
        }

        logger.debug("Found all edit texts: " + editTexts);
    }

    /**
     * Starts as false for an empty collection, so a group with no fields passes. Otherwise it
     * stops at the first non-empty field. For example, "" and "5" give false, while "" and "" give
     * true.
     */
    private boolean allEmpty() {
        boolean result = !editTexts.isEmpty();

        for (EditText v : editTexts) {
            result = TextUtils.isEmpty(v.getText().toString());

            if (!result) {
                break;
            }
        }

        return result;
    }

    @Override
    public Collection<CharSequence> validate() {
        List<CharSequence> msgCollection = new ArrayList<>();

        if (allEmpty()) {
            logger.info("Nothing has been filled in - show validation error");
            msgCollection.add(message);
            showError(message);
        } else {
            logger.debug("At least one field has been filled");
            showError((CharSequence)null);
        }

        return msgCollection;
    }

    /**
     * A null or empty message clears the errors; any other text is set on every field.
     */
    private void showError(CharSequence msg) {

        if (!TextUtils.isEmpty(msg)) {
            for (EditText et : editTexts) {
                et.setError(msg);
            }
        } else {
            for (EditText et : editTexts) {
                et.setError(null);
            }
        }
    }

    /**
     * Collects all edit texts within a group containing a specific tag
     */
    private static ArrayList<EditText> collectTagged(ViewGroup group, String tag) {
        // Recurses into every child group first, so tagged views are found at any depth. A tagged
        // EditText is added on its own, and a tagged group contributes every EditText beneath it.
        // Tags are compared with equals against the String.
        ArrayList<EditText> result = new ArrayList<>();

        int count = group.getChildCount();

        for (int j = 0; j < count; j++) {
            View view = group.getChildAt(j);

            boolean isGroup = view instanceof ViewGroup;

            if (isGroup) {
                result.addAll(collectTagged((ViewGroup) view, tag));
            }

            Object vtag = view.getTag();

            if (vtag != null && vtag.equals(tag)) {
                if (view instanceof EditText) {
                    result.add((EditText) view);
                } else if (isGroup) {
                    result.addAll(collectEditTexts((ViewGroup) view));
                }
            }
        }

        return result;
    }

    /**
     * Collects all edit texts within a group
     */
    private static ArrayList<EditText> collectEditTexts(ViewGroup group) {
        // Collects every EditText at any depth, regardless of tag.
        ArrayList<EditText> result = new ArrayList<>();

        int count = group.getChildCount();

        for (int j = 0; j < count; j++) {
            View view = group.getChildAt(j);

            if (view instanceof ViewGroup) {
                result.addAll(collectEditTexts((ViewGroup) view));
            } else if (view instanceof EditText) {
                result.add((EditText) view);
            }
        }
        return result;
    }
}
