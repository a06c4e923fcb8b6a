/*
 * Holds a no-argument lambda whose body is empty, so invoking it has no effect.
 */
package egnc.moh.obdetia.nativeLib.activities

internal val InitOcrCallback = {

}
