/*
 * Accepts an id only if it fits the pattern of one nonzero digit followed by up to 18 digits and
 * StringsKt.toLongOrNull returns non-null for it.
 */
package app.storage;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class NumericIds {
  public static final Regex DIGITS_PATTERN = new Regex("[1-9][0-9]{0,18}");

  public static boolean isValidSessionId(String id) {
    return isValidNumericId(id);
  }

  public static boolean isValidNumericId(String id) {
    return DIGITS_PATTERN.matches(id) && StringsKt.toLongOrNull(id) != null;
  }
}
