package at.ac.valvorix.commons.bradatec.observationprofile;

import android.app.AlertDialog.Builder;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import app.bradatec.config.AppContext;
import at.ac.valvorix.commons.gui.validation.TextViewValidator;
import at.ac.valvorix.commons.gui.validation.Validator;
import at.ac.valvorix.commons.measurement.Measurement;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;
import at.ac.valvorix.herzmobil2.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base element of an observation profile, built from JSON by listElements. The base class only
 * shows its readable text; it has no value, children, parameters or save behaviour, and subclasses
 * override these.
 */
public class ObservationProfileElement {

	public static final String ID_TEXT = "text";

	/**
	 * An occurrence value whose trimmed text starts with this prefix makes the element mandatory,
	 * e.g. "{1,1}" is mandatory and "{0,1}" is not.
	 */
	private static final String MANDATORY_OCCURENCE = "{1";

	static final Logger LOG = LoggerFactory.getLogger(ObservationProfileElement.class);

	/**
	 * Every childless element returns this same list instance, so adding to it would change the
	 * result for all of them.
	 */
	protected final static List<ObservationProfileElement> EMPTY_LIST = new ArrayList<ObservationProfileElement>();

	/**
	 * The id of a user element - should be unique, although not mandatory (maybe within the context of a profile)
	 */
	public final String id;

	/**
	 * The human readable representation of an element
	 */
	protected final CharSequence readable;

	protected final boolean mandatory;

	protected CharSequence help;

	protected String defaultValue;

	/**
	 * The title of this element
	 */
	protected CharSequence title;

	/**
	 * Conditional expression for showing this element
	 */
	protected String preCondition;

	/**
	 * Checked in insertion order by validate.
	 */
	protected final List<Validator> mInputValidations = new ArrayList<Validator>();

	/**
	 * 
	 * @param id
	 *            the id of the entry (should be unique)
	 * @param readable
	 *            the human readable name of the entry
	 */
	public ObservationProfileElement(final String id, final CharSequence readable) {
		this(id, readable, false);
	}

	/**
	 * Both id and readable must be non-null, and toString relies on readable never being null.
	 */
	public ObservationProfileElement(final String id, final CharSequence readable, final boolean mandatory) {
		if (id == null) throw new IllegalArgumentException("Must provide an ID for the profile element");
		if (readable == null) throw new IllegalArgumentException(
			"Must provide a human readable visualizatio for the profile element");
		this.id = id;
		this.readable = readable;
		this.mandatory = mandatory;
		LOG.debug("Constructing: " + getClass().getSimpleName() + " ,mandatory: " + mandatory);
	}

	public static String getManatoryTextMark() {
		return AppContext.getContext().getString(R.string.element_mandatory_mark);
	}

	/**
	 * Matched case-insensitively against the "representation" value. CLASS is also the fallback
	 * when the value matches none of the others, and the value is then loaded as a class name.
	 */
	enum ElementType {
		DROPDOWN, RADIO, CHECKBOX, TEXT, YESNO, TIME_ABS, CLASS, YESNOBUTTONBAR, NUMERIC, HIDDEN
	};

	/**
	 * Builds one element per non-null entry and recurses into "values" for DROPDOWN, RADIO and
	 * CHECKBOX. A null array gives an empty list. A missing "id" or "text" throws JSONException.
	 * An entry whose custom class can't be created is dropped after logging.
	 */
	public static List<ObservationProfileElement> listElements(final JSONArray jarr) throws JSONException {
		List<ObservationProfileElement> elements = new ArrayList<ObservationProfileElement>();
		if (jarr != null) {
			for (int i = 0; i < jarr.length(); i++) {
				if (jarr.isNull(i)) continue;
				JSONObject jobj = jarr.getJSONObject(i);
				String id = jobj.getString("id");
				Spanned text = Html.fromHtml(jobj.getString("text"));
				// optString gives "" when the key is absent, so help and title become empty spans
				// rather than null.
				Spanned help = Html.fromHtml(jobj.optString("help"));
				Spanned title = Html.fromHtml(jobj.optString("title"));

				boolean mandatory = false;
				if (jobj.has("occurrence")) {
					try {
						// A value that can't be read as a string leaves the element optional
						// instead of failing the whole list.
						mandatory = jobj.getString("occurrence").trim().startsWith(MANDATORY_OCCURENCE);
					} catch (JSONException je) {
						LOG.error("Couldn't understand (IGNORING) mandatory field for " + id);
					}
				}

				ObservationProfileElement element = null;

				if (jobj.has("representation")) {
					String type = jobj.getString("representation");
					String[] parameters = null;
					// Parameterized form, e.g. "numeric(0,10)" gives type "numeric" and parameters
					// {"0","10"}. Parameters are not trimmed, so "(0, 10)" yields " 10". in1 > 0
					// requires a name before the parenthesis.
					int in1 = type.indexOf("(");
					int in2 = type.indexOf(")");
					if (in1 > 0 && in2 > 0) {
						LOG.debug("We've got a parameterized type");
						parameters = type.substring(in1 + 1, in2).split(",");
						type = type.substring(0, in1);
						LOG.debug("Remaining type string to be used for clazz loading: " + type);
					}

					ElementType elemType = ElementType.CLASS;
					try {
						// attempt to assign the type enum
						elemType = ElementType.valueOf(type.toUpperCase(Locale.ENGLISH));
					} catch (Exception e) {
						// It could be a project specific element type...
						LOG.warn("Not a standard element type - will try to use a project specific one " + type);
					}

					LOG.trace("Detected a type - listing child elements and creating type: " + elemType);

					switch (elemType) {
					case TEXT:
						element = new SingleLineTextElement(id, text, mandatory);
						break;
					case YESNO:
						element = new YesNoElement(id, text, mandatory);
						break;
					case YESNOBUTTONBAR:
						element = new YesNoButtonBar(id, text, mandatory);
						break;
					case TIME_ABS:
						element = new TimeAbsElement(id, text, mandatory);
						break;
					case HIDDEN:
						element = new HiddenElement(id, text, mandatory);
						break;
					case DROPDOWN:
						element = new DropDownElement(id, text, mandatory, listElements(jobj.getJSONArray("values")));
						break;
					case RADIO:
						element = new RadioGroupElement(id, text, mandatory, listElements(jobj.getJSONArray("values")));
						break;
					case CHECKBOX:
						element = new CheckBoxElement(id, text, mandatory, listElements(jobj.getJSONArray("values")));
						break;
					case NUMERIC:
						element = new NumericElement(id, text, mandatory);
						// Parameters are only applied for NUMERIC and CLASS and are ignored for
						// the other types.
						if (parameters != null) ((NumericElement) element).setParameter(parameters);
						break;
					case CLASS:
						try {
							// A custom type must be a fully qualified class name with a public
							// (String, CharSequence, boolean) constructor. Any failure is logged,
							// and element stays null.
							Constructor<?> c = Class.forName(type).getConstructor(String.class, CharSequence.class,
								boolean.class);
							element = (ObservationProfileElement) c.newInstance(id, text, mandatory);
							// assign the constructor parameter
							if (parameters != null) element.setParameter(parameters);

						} catch (ClassNotFoundException e) {
							LOG.error("Couldn't instantiate the observationProfileElement: " + type + " reason: " + e);
						} catch (NoSuchMethodException e) {
							LOG.error("Couldn't instantiate the observationProfileElement: " + type + " reason: " + e);
						} catch (IllegalArgumentException e) {
							LOG.error("Couldn't instantiate the observationProfileElement: " + type + " reason: " + e);
						} catch (InstantiationException e) {
							LOG.error("Couldn't instantiate the observationProfileElement: " + type + " reason: " + e);
						} catch (IllegalAccessException e) {
							LOG.error("Couldn't instantiate the observationProfileElement: " + type + " reason: " + e);
						} catch (InvocationTargetException e) {
							LOG.error("Couldn't instantiate the observationProfileElement: " + type + " reason: " + e);
						}
						break;
					default:
						LOG.error("Unknown element type " + elemType);
					}

				} else {
					LOG.trace("Leaf element detected");
					// Without "representation" the entry becomes a plain text label.
					element = new ObservationProfileElement(id, text, mandatory);
				}

				// Null only when custom instantiation failed, and such entries are left out of the
				// result.
				if (element != null) {
					element.title = title;
					element.help = help;
					// The null fallback keeps an absent default or precondition as null instead of
					// "".
					element.defaultValue = jobj.optString("default", null);
					String condition = jobj.optString("precondition", null);

					element.preCondition = condition;
					elements.add(element);
				}
			}

		} else {
			LOG.error("Didn't get a JSONArray to extract profile elements - returning empty list");
		}
		return elements;
	}

	public CharSequence getReadable() {
		return readable;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	/**
	 * The button is added only when a listener is present and enabled. A click forwards this
	 * element to that listener.
	 */
	protected void addDoneBt(final ViewGroup vg, final ElementListener listener) {
		if (listener != null && listener.isEnabled()) {
			Button bt = new Button(vg.getContext());
			LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			bt.setGravity(Gravity.CENTER);
			bt.setLayoutParams(layoutParams);
			bt.setText(R.string.questionair_bt_next);
			bt.setOnClickListener(new ElementClickListener(this, listener));
			vg.addView(bt);
		}
	}

	/**
	 * Adds the help text to the view (if help text is available)
	 * 
	 * @param view
	 */
	protected void addHelpClickListener(final View view) {
		// Help is wired only for non-empty text. Because setOnClickListener replaces the view's
		// existing click listener, any earlier one is lost.
		if (view != null && !TextUtils.isEmpty(help)) {
			LOG.debug("Got help text (will enable onClick popup) for element: " + this);
			Builder adb = new Builder(view.getContext());

			adb.setMessage(help);
			view.setOnClickListener(new HelpClickListener(this, adb));
		}
	}

	/**
	 * Adds a validator for the user input of this element (null is ignored)
	 * 
	 * @param validator
	 */
	protected void addInputValidator(final Validator validator) {
		LOG.debug("Adding user input validator: " + validator);
		if (validator != null) mInputValidations.add(validator);
	}

	/**
	 * Simple spread out of the element to the viewgroup - will add the element to the viewgroup without listening for
	 * user interactions
	 * 
	 * @param vg
	 */
	public void addTo(final ViewGroup vg) {
		addTo(vg, null);
	}

	/**
	 * Adds the view representation of this element to the given view group
	 * 
	 * @param vg
	 * @param listener
	 */
	public void addTo(final ViewGroup vg, final ElementListener listener) {
		// The base version only adds a TextView with readable and ignores the listener. A null
		// view group does nothing.
		LOG.debug("Adding element to " + vg);
		if (vg != null) {
			TextView tv = new TextView(vg.getContext());
			tv.setText(readable);

			vg.addView(tv);
		}
	}

	/**
	 * Default implementation appends the readable name followed by a placeholder value to the string builder. Overwrite
	 * this to create custom output
	 * 
	 * @param sb
	 *            a string builder to append the element's (measurement) values
	 * @param profileValues
	 */
	public void addTo(final StringBuilder sb, final Map<String, MeasurementHelper.Observation> profileValues) {
		sb.append(readable);
		sb.append(":");
		final MeasurementHelper.Observation obs = profileValues.get(id);
		sb.append(String.format(Locale.getDefault(), "<b>%s</b>", "?"));
	}

	/**
	 * Not implemented for any type go overwrite in derived classes that need to clear the element
	 */
	public void clear() {
		LOG.warn("Can't clear the entries of a generic element - ignoring! - implement specific behaviour if needed");
	}

	/**
	 * Can be overridden to clear the list of input validators for an element
	 */
	public void clearInputValidators() {
		LOG.debug("Clearing user input validators");
		mInputValidations.clear();
	}

	public String getPreCondition() {
		return preCondition;
	}

	/**
	 * Not implemented for any type go overwrite in derived classes that need to select an entry
	 * 
	 * @param id
	 */
	public void selectElement(final String id) {
		LOG.warn("Can't select the entry with given id of a generic element - ignoring: " + id);
	}

	/**
	 * Returns the live field itself, so changes made by callers affect validate.
	 */
	protected List<Validator> listInputValidators() {
		return mInputValidations;
	}

	/**
	 * Generic element has no concept of child elements (no op here)
	 * 
	 * @return always an empty list for this base element
	 */
	public List<ObservationProfileElement> listElements() {
		return EMPTY_LIST;
	}

	/**
	 * default type cannot do anything
	 * 
	 * @param parameters
	 */
	public void setParameter(final String... parameters) {
		LOG.warn("Setting parameters of an observation profile element in the generic class");
	}

	@Override
	public String toString() {
		return getClass().getName() + ":" + readable.toString();
	}

	/**
	 * Not implemented for any type go overwrite in derived classes that need to save the element
	 * 
	 * @param m
	 *            the measurement to save the element's values to
	 */
	public void save(final Measurement m) {
		LOG.warn("Not saving anything from this observationProfileElement " + this + " to " + m);
	}

	/**
	 * Scans through all the validators of this element
	 * 
	 * @return a list of any validation errors or an empty collection of no errors were found
	 */
	public List<CharSequence> validate() {
		LOG.debug("Validating element " + this);
		List<CharSequence> errors = new ArrayList<CharSequence>();
		// Once a TextViewValidator reports errors, the remaining validators are skipped. Only the
		// messages collected so far are returned.
		for (Validator v : mInputValidations) {
			Collection<CharSequence> validate = v.validate();
			errors.addAll(validate);
			LOG.debug(v.toString() + " is in range: " + validate.isEmpty());
			if (v instanceof TextViewValidator && !validate.isEmpty()) {
				LOG
					.debug("We don't proceed validation for this element, because the EmptyTextViewChecker fired already");
				break;
			}
		}
		return errors;
	}

	/**
	 * onNext receives the element the user finished with. It is only called when isEnabled is true
	 * at the time the button is added.
	 */
	public interface ElementListener {
		public void onNext(ObservationProfileElement oe);

		/**
		 * @return true if the event should be forwarded
		 */
		public boolean isEnabled();
	}

}
