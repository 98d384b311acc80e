/*
 * Abstract base of all async tasks. Each construction takes the next id from a static counter and
 * registers the task with AsynTaskProxy, so other code can find it by id, feed it inputs through
 * the setters, and then call perform. clear unregisters the task and drops its payloads. The type
 * constants tag each task's kind for popTaskByType.
 */
package fentario.android.asyntask;

public abstract class BaseTask implements IAsynTask {
	public static final int ADD_CONTACT_TASK = 7;
	public static final int DIRECT_CMD_TASK = 1;
	public static final int DOWNLOAD_CONTACT_TASK = 8;
	public static final int IM_PHRASE_TASK = 5;
	public static final int IM_SEND_FILE_TASK = 3;
	public static final int LIST_TASK = 10;
	public static final int QUICK_INPUT_TASK = 6;
	public static final int SELECT_STICKER_TASK = 15;
	public static final int SEND_IMAGE_TASK = 2;
	public static final int SEND_BINARY_TASK = 11;
	public static final int SMS_GET_NUMBER = 9;
	public static final int UPLOAD_IMAGE_TASK = 4;
	public static final int VM_GET_MULTI_CONTACT = 13;
	public static final int VM_GET_ONE_CONTACT = 12;
	public static final int VM_UPLOAD_AUDIO = 14;
	public static final int VM_UPLOAD_IMAGE = 14;
	public static final int UNSPECIFIED = 0;
	public static final int ARG_HAS_HEADER = 0x00fe0001;
	public static final int GET_SINGLE_CONTACT = 0x00ff0004;
	public static final int FILE_RUN = 0x00ff0005;
	public static final int SEND_IMAGE = 0x00ff0001;
	public static final int SEND_FILE = 0x00ff0002;
	public static final int SEND_AUDIO = 0x00ff0003;

	protected int fPageId;

	/**
	 * Starts at 1, so assigned ids are positive and pass the negative-id checks in AsynTaskProxy.
	 */
	private static int curId = 1;
	private boolean cancelled = false;
	protected String str = null;
	protected int arg = 0;
	protected byte[] data = null;
	protected Object obj = null;

	private int type = 0;
	private int id = 0;

	/**
	 * Because registration happens in the constructor, every instance stays in the registry until
	 * it is cleared or popped, even if it is never performed.
	 */
	public BaseTask(int tp) {
		id = curId++;
		type = tp;
		AsynTaskProxy.i().addTask(this);
	}

	public int getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	@Override
	public void clear() {
		// Removes this task from the registry and drops its payloads; arg and the cancelled flag
		// are left unchanged.
		AsynTaskProxy.i().popTask(id);
		str = null;
		data = null;
		obj = null;
		fPageId = 0;
	}

	@Override
	public void setBytes(byte[] bytes) {
		this.data = bytes;
	}

	@Override
	public void setInteger(int value) {
		arg = value;
	}

	@Override
	public void setString(String string) {
		str = string;
	}

	@Override
	public void setObject(Object object) {
		obj = object;
	}

	/**
	 * Only sets a flag; a subclass has to check isCanceled for cancellation to have any effect.
	 */
	public void cancel() {
		cancelled = true;
	}

	public final boolean isCanceled() {
		return cancelled;
	}
}
