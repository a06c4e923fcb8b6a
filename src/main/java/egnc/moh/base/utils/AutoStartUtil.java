/*
 * Declares an empty utility class with no fields or methods.
 */
package egnc.moh.base.utils;

public class AutoStartUtil {
}
