package fentario.android.sys;

public class MessageId{
	private static long curId=15728394L;
	public static synchronized long getNextLId(){
		return curId++;
	}
	public static String getNextSId(){
		return String.valueOf(getNextLId());
	}
}
