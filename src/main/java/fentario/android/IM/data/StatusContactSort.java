/*
 * Orders online contacts before offline ones, then by display name ignoring case.
 */
package fentario.android.IM.data;

import java.util.Comparator;

public class StatusContactSort implements Comparator<Principal> {
	public int compare(Principal a, Principal b) {
		boolean aOnline = a.isOnline();
		return (b.isOnline() ^ aOnline) ?
			   (aOnline) ? -1 : 1 :
			   a.getDisplay().compareToIgnoreCase(b.getDisplay());
	}
}
