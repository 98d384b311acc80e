/*
 * Wraps a byte array as a key whose hash and equality depend on the array contents, so two
 * instances built from separate arrays with equal bytes are treated as the same id.
 */
package fentario.android.feeds2;

import java.util.Arrays;

import fentario.android.common.Util;

public class FeedID{
	private byte[] fUniqueId;
	private int fHashCode;
	
	public FeedID(byte[] fUidcode){
		this.fUniqueId = fUidcode;
		// The hash is computed once here; a null array hashes to 31.
		fHashCode = Arrays.hashCode(fUniqueId) + 31;
	}
	
	@Override
	public int hashCode() {
		return fHashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof FeedID))
			return false;
		FeedID other = (FeedID) obj;
		if (!Arrays.equals(fUniqueId, other.fUniqueId))
			return false;
		return true;
	}
	
	protected String getHashStr() {
		String rtStr = "[]";
		// Null and empty arrays both produce "[]".
		if(fUniqueId != null && fUniqueId.length != 0) {
			rtStr = Util.bytesToString(fUniqueId);
		}
		return rtStr;
	}
}
