/*
 * Mutable holder for one value of type T, settable directly.
 */
package com.cyvotor.igo.javaclient.androidgo;

public class Result<T> {
    public T value;

    public Result(T v) {
        value = v;
    }
}
