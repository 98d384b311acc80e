/*
 * Pairs a packet with its URL and sets KeepData on the packet while it is held. Clear resets that
 * flag, clears the packet and drops both references.
 */
package fentario.android.agent;

import fentario.android.net.MonetPacket;

public class OpenUrlRequest
{
	MonetPacket fPacket = null;
	String fUrl = null;
	
	public OpenUrlRequest(MonetPacket pkt, String url)
	{
		fPacket = pkt;
		fPacket.KeepData = true;
		fUrl = url;
	}
	
	public void Clear()
	{
		fPacket.KeepData = false;
		fPacket.clear();
		fPacket = null;

		fUrl = null;
	}
}
