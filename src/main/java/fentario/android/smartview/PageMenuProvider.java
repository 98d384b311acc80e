/*
 * Declares no fields, methods or constructors, so it has only the default constructor.
 */
package fentario.android.smartview;

public class PageMenuProvider {
}
