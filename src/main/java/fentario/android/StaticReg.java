/*
 * Keeps one Android Context in a public static field, shared process-wide.
 */
package fentario.android;

import android.content.Context;

public class StaticReg {
    /**
     * Stays null until some code assigns it, so readers must check for null first.
     */
    public static Context appCtx = null;
}
