package fentario.android.ex;

/**
 * This class represents a hotspot within a view that is clickable
 * and that is linked to a particular URL.
 */
class LinkSpec {
	/**
	 * Nothing here requires start to be less than end.
	 */
	int start;
	int end;
	String url;
}
