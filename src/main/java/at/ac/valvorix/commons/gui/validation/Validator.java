/*
 * Contract for every validator: validate() returns the error messages, and the list is empty when
 * the input passes.
 */
package at.ac.valvorix.commons.gui.validation;

import java.util.Collection;

public interface Validator {
    public abstract Collection<CharSequence> validate();

}
