package app.nomenclature;

/**
 * A convenience enum to abstract a special, undefined, value that is not part of
 * regular nomenclature.
 */
public enum NotProvidedValue {
	/**
	 * The single constant marks a value that was not supplied. Compare it with ==.
	 */
	NOT_PROVIDED,
	;
}
