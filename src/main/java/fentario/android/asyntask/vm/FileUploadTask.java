package fentario.android.asyntask.vm;

public class FileUploadTask extends VMCallbackTask
{
	public FileUploadTask(int vm, int ip)
	{
		super(vm, ip, 0);
	}

	@Override
	public void perform()
	{
		super.perform();
	}

}
