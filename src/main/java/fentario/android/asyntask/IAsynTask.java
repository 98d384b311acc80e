/*
 * Contract for async tasks: the setters supply inputs, perform runs the work and clear releases
 * it.
 */
package fentario.android.asyntask;

public interface IAsynTask {
	public static final short URL_ACTION = 1;
	public static final short VM_CALLBACK = 2;
	public static final short FILE_TRANSFER = 3;

	public void clear();

	public void perform();

	public void setBytes(byte[] bytes);

	public void setInteger(int value);

	public void setObject(Object object);

	public void setString(String string);
}
