package app.util;

public abstract class Preconditions {

  /**
   * Ensures that an object reference passed as a parameter is not null.
   *
   * @param object       the object to test
   * @param errorMessage the errorMessage of the exception
   */
  public static void checkNotNull(Object object, String errorMessage) {
    // A null object is reported as IllegalArgumentException, not NullPointerException.
    checkArgument(object != null, errorMessage);

  }

  /**
   * Ensures that the given string is not {@code null}, empty or blank.
   *
   * @param string       the string to test
   * @param errorMessage the errorMessage of the exception
   */
  public static void checkNotBlank(String string, String errorMessage) {
    checkArgument(isNotBlank(string), errorMessage);
  }

  /**
   * Checks if a String is whitespace, empty ("") or null.
   *
   * @param string the String to check, may be null
   * @return {@code true} if the input is neither {@code null}, empty nor blank, and {@code false} otherwise
   */
  public static boolean isNotBlank(String string) {
    // Null and "" both count as blank.
    if (string == null || string.isEmpty()){
      return false;
    }
    // Returns true on the first non-whitespace character, so "  a" passes and " \t\n" fails. A
    // non-breaking space is not whitespace to Character.isWhitespace, so it also passes.
    for (int i = 0, n = string.length(); i < n; i++) {
      if (!Character.isWhitespace(string.charAt(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Ensures the truth of an expression involving one or more parameters to the calling method.
   *
   * @param expression   a boolean expression
   * @param errorMessage the message for the {@code IllegalArgumentException} that will be thrown
   */
  private static void checkArgument(boolean expression, String errorMessage) {
    if (!expression) {
      // A null or blank message is replaced by a generic one, so the exception always has a
      // readable message.
      if (isNotBlank(errorMessage)) {
        throw new IllegalArgumentException(errorMessage);
      }
      throw new IllegalArgumentException("Received an invalid parameter");
    }
  }
}
