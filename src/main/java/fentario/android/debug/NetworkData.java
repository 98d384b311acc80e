/*
 * Accumulates response-time statistics: request count, total seconds, slowest and fastest URL, and
 * a histogram over second boundaries.
 */
package fentario.android.debug;

public class NetworkData {
	float[] segs = {0f,1f,2f,4f,7f};
	int[] dist   = new int[segs.length];
	
	float maxSec = 0;
	String maxUrl = null;
	
	float minSec = 0xEFFFFF;
	String minUrl = null;
	
	int totalRequest = 0;
	float totalSec = 0;
	
	float getAver() {
		return totalSec / totalRequest;
	}
	
	void report(long s, long r, String url) {
		float t = r - s;
		if (t <= 0) return;
		totalRequest++;
		
		t /= 1000;
		totalSec += t;
		if (t>maxSec) {
			maxSec = t;
			maxUrl = url;
		}
		
		if (t<minSec) {
			minSec = t;
			minUrl = url;
		}
		
		// Scans from the top boundary down so each sample counts once, in the highest bucket it
		// reaches; for example, 3.5 s lands in dist[2] (2 to 4 s).
		for(int i=segs.length-1;i>=0;i--) {
			if (t>=segs[i]) {
				dist[i]++;
				break;
			}
		}
	}
}
