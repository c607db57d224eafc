/*
 * Shared regex: group 1 is a leading "/kiola:", group 2 the word characters after it.
 */
package at.ac.valvorix.commons.account;

import java.util.regex.Pattern;

public interface BradatecPathPatterns {

	public static final Pattern bradatecPathPattern=Pattern.compile("^(/kiola:)([\\w\\d]*)");
	
}
