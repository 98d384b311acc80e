/*
 * Comparator that orders principals by display name without regard to case.
 */
package fentario.android.IM.data;

import java.util.Comparator;

public class AlphabeticalSort implements Comparator<Principal>
{
	//Case-insensitive order by display name
	public int compare(Principal object1, Principal object2)
	{
		return object1.getDisplay().compareToIgnoreCase(object2.getDisplay());
	}
}
