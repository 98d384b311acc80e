/*
 * Open-url result callback; returning true makes PageAgent.procOpenUrl skip its own page handling.
 */
package fentario.android.agent;

public interface IOpenUrlHandler
{
	public boolean HandleOpenUrlResult(long msgId, byte[] data, int nIsSubmit);
}
