/*
 * Offers a close method with an empty body that subclasses cannot override.
 */
package com.norleria.android.fragments;

public class FragmentsLayer {
    public final void close() {
    }
}
