/*
 * Callback type that receives a URL together with the raw response text for it.
 */
package fentario.android.agent;

public interface IOnGetRawResponseHandler
{
	public void OnGetRawResponse(String url, String strResponse);
}
