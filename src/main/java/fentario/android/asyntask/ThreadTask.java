package fentario.android.asyntask;

/**
 * Input setters are final no-ops, so subclasses cannot receive data through them.
 */
public abstract class ThreadTask implements IAsynTask{
	@Override
	final public void setBytes(byte[] bytes) {
		//DO nothing
	}

	@Override
	final public void setInteger(int i) {
		// do nothing		
	}

	@Override
	final public void setObject(Object obj) {
		// do nothing
	}

	@Override
	final public void setString(String str) {
		// do nothing
	}
}
