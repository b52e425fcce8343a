/*
 * Accepts an id only if it fits the pattern of one nonzero digit followed by up to 18 digits and
 * u_2.l returns non-null for it.
 */
package app.storage;

import R5.j_2;
import R5.u_2;

public abstract class NumericIds {
  public static final j_2 DIGITS_PATTERN = new j_2("[1-9][0-9]{0,18}");

  public static boolean isValidSessionId(String id) {
    return isValidNumericId(id);
  }

  public static boolean isValidNumericId(String id) {
    return DIGITS_PATTERN.b(id) && u_2.l(id) != null;
  }
}
