/*
 * Turns a radio group into a yes/no question. The constructor passes the parent two child elements
 * with constant ids, labelled from app string resources. After the parent's addTo has built the
 * buttons, this addTo finds the group by the element id and each button by its child id. It puts
 * an ok icon on the left of the yes button and a cancel icon on the left of the no button.
 */
package at.ac.valvorix.commons.bradatec.observationprofile;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.RadioButton;

import at.ac.valvorix.herzmobil2.R;

import app.bradatec.config.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YesNoElement extends RadioGroupElement {
    private final static Logger LOG = LoggerFactory.getLogger(YesNoElement.class);

    /**
     * Fixed ids, used both as the child element ids and as the tags searched for in
     * setLeftDrawable.
     */
    private final static String ID_YES = "MDC_VND_AIT_YESNO_YES";
    private final static String ID_NO = "MDC_VND_AIT_YESNO_NO";

    // ---------
    // YesNoElement

    public YesNoElement (final String id, final CharSequence readable, final boolean required) {
        super(id, readable, required,
            YesNoElement.getYesNoElements()
        );
    }

    /**
     * Must be static because it is evaluated inside the super constructor call, before the
     * instance exists; labels therefore come from AppContext rather than a passed Context.
     */
    private static List<ObservationProfileElement> getYesNoElements() {
        // yes/no ids fixed (necessary), readables need to be provided from the context
        final String yesReadable = AppContext.getContext().getString(R.string.answer_yes_readable);
        final String noReadable = AppContext.getContext().getString(R.string.answer_no_readable);

        ArrayList<ObservationProfileElement> elements = new ArrayList<ObservationProfileElement>(2);
        elements.add(new ObservationProfileElement(ID_YES, yesReadable));
        elements.add(new ObservationProfileElement(ID_NO, noReadable));
        return elements;
    }

    private void setLeftDrawable (final ViewGroup view, final String tag, final int drawableId) {
        final RadioButton radio = (RadioButton)view.findViewWithTag(tag);
        if (radio != null) {
            final Drawable[] drawables = radio.getCompoundDrawables();
            // Only index 0, the left drawable, is replaced; the top, right and bottom drawables
            // keep the values the button already had.
            drawables[0] = view.getContext().getResources().getDrawable(drawableId);
            radio.setCompoundDrawablesWithIntrinsicBounds(
                    drawables[0], drawables[1], drawables[2], drawables[3]
            );
        } else {
            LOG.warn("No element with tag: " + tag + " found in " + view);
        }
    }

    @Override
    public void addTo (final ViewGroup view) {
        addTo(view, null);
    }

    @Override
    public void addTo (final ViewGroup view, final ObservationProfileElement.ElementListener listener) {
        LOG.debug("Adding Yes/No element to " + view);
        // The radio buttons must exist before the icon lookups below, so the parent's addTo runs
        // first.
        super.addTo(view, listener);
        final ViewGroup viewGroup = (ViewGroup)view.findViewWithTag(id);
        LOG.debug("Got view Group: " + viewGroup + " w/ id: " + id);
        setLeftDrawable(viewGroup, ID_YES, R.drawable.dialog_ok_3_32x32);
        setLeftDrawable(viewGroup, ID_NO, R.drawable.dialog_cancel_3_32x32);
    }
}
