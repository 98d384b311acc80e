/*
 * Orders contacts. When neither has rank bits in fileds, online contacts come first and ties are
 * ordered by display name, ignoring case. Otherwise contacts are ordered by the difference of
 * their ranks.
 */
package fentario.android.IM.data;

import java.util.Comparator;

public class IMPrincipalSort implements Comparator<IMPrincipal> {

	@Override
	public int compare(IMPrincipal lhs, IMPrincipal rhs) {
		int rankL = lhs.fileds&IMPrincipal.RANK_MASK;
		int rankR = rhs.fileds&IMPrincipal.RANK_MASK;
		int rs = 0;
		if(rankL == 0 && rankR == 0){
			boolean online = lhs.isOnline();
			if(online ^ rhs.isOnline()){
				if(online){
					rs = -1;
				}else{
					rs = 1;
				}
			}else{
				rs = lhs.getDisplay().compareToIgnoreCase(rhs.getDisplay());
			}
		}else{
			// Contacts with a rank of zero sort ahead of ranked ones.
			rs = (rankL -rankR);
		}
		return rs;
	}

}
