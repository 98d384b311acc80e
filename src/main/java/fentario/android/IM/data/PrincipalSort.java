/*
 * Orders contacts for the list: with the always-online option, those with messages come first,
 * then by display name ignoring case; without it, online contacts come first, then those with
 * messages, then by name.
 */
package fentario.android.IM.data;

import java.util.Comparator;

import fentario.android.config.OptionFlag;

public class PrincipalSort implements Comparator<Principal> {
	public final int compare(Principal a, Principal b) {
		// Starts at -1, so when exactly one of the two has the tested property, a sorts first
		// unless a lacks it.
		int i = -1;
		boolean aHasM = a.hasMessage();
		if (OptionFlag.IsMochatAlwaysOnline()) {
			if (b.hasMessage() ^ aHasM){
				if (!aHasM)
					i =  1;
			}
			else {
				i = a.getDisplay().compareToIgnoreCase(b.getDisplay());
			}
		}
		else {
			boolean aOnline = a.isOnline();
			if (b.isOnline() ^ aOnline) {
				if (!aOnline)
					i = 1;
			}
			else if (b.hasMessage() ^ aHasM){
				if (!aHasM)
					i =  1;
			}				
			else {
				i = a.getDisplay().compareToIgnoreCase(b.getDisplay());
			}
		}
		return i;
	}
}
