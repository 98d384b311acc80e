/*
 * Orders chat sessions by last message timestamp, most recent first.
 */
package fentario.android.IM;

import java.util.Comparator;

public class ChatSessionSort implements Comparator<ChatSession>
{

	@Override
	public int compare(ChatSession a, ChatSession b)
	{
		final long sta = a.GetLastMsgTimestamp();
		final long stb = b.GetLastMsgTimestamp();
		// Explicit comparisons avoid the overflow risk of casting a long difference to int.
		return (sta>stb) ? -1 : ((sta==stb) ? 0 : 1);//newest first
	}
}
