/*
 * Lets a caller see a response first; returning true stops further dispatch.
 */
package egnc.moh.base.model;

public interface ErrorInterceptor<T> {
    boolean onIntercept(T t);
}
