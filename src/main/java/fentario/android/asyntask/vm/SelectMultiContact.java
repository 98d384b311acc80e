/*
 * A VMCallbackTask with task type 13 whose perform is empty, so no callback is sent.
 */
package fentario.android.asyntask.vm;

public class SelectMultiContact extends VMCallbackTask
{
	public SelectMultiContact(int vm, int ip)
	{
		super(vm, ip, 13);
	}

	@Override
	public void perform()
	{

	}

}
