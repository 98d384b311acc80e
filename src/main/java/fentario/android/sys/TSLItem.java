/*
 * Holds one key and value pair as two strings.
 */
package fentario.android.sys;

class TSLItem {
	String key = null;
	String value = null;
}
