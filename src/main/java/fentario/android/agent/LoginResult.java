/*
 * Holds the outcome of a login: a result code named by the byte constants below, fields for the
 * session cookie and account values, and a failure prompt. It carries data only, with no
 * behaviour.
 */
package fentario.android.agent;

public class LoginResult
{
	public static final byte LOGIN_SUCCESS = 0x00;
	public static final byte LOGIN_WRONGINFO = 0x01;
	public static final byte LOGIN_OUTOFSERV = 0x02;
	public static final byte LOGIN_MAXCLT = 0x03;
	public static final byte LOGIN_BANNED = 0x04;
	public static final byte LOGIN_UNKNOWN = 0x05;
	public static final byte LOGIN_IN_PROCESSING = 0x06;
	public static final byte LOGIN_FAILED = 0x07;
	
	//login info
	public String cookie = null;
	public int paytime;
	public int money;
	public int flag;
	public int level;
	public int expiryTime;
	public int status;
	
	public String failurePrompt = null;
}
