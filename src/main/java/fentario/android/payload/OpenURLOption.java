/*
 * Collects the tagged options sent with a URL open request. getOption is the only way to get an
 * instance: it fills the inherited options vector in a fixed order. Each setter turns its value
 * into bytes and calls setOption with a tag and a data-type byte: 12 for strings, 2 for shorts, 1
 * for single bytes, 13 for the page hash. The user agent, page hash and referer are left out when
 * not configured or null.
 */
package fentario.android.payload;

import fentario.android.common.BytesWriter;
import fentario.android.common.StringUtils;
import fentario.android.config.ConfigProxy;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.UserAgent;

public class OpenURLOption extends OptionFields {
	protected static final byte REFERER_URL = 0x01;
	protected static final byte MAX_IMG_WIDTH = 0x02; 
	protected static final byte IMG_QUALITY = 0x03; 
	protected static final byte FORCE_REFRESH = 0x04; 
	protected static final byte USABLE_SCREEN_WIDTH = 0x08; 
	protected static final byte USABLE_SCREEN_HEIGHT = 0x0A; 
	protected static final byte USER_AGENT = 0x09; 
	protected static final byte PAGE_HASH = 0x0B; 
	protected static final byte DEVICE_WIDTH = 0x0C;
	protected static final byte DEVICE_HEIGHT = 0x0D;
	protected static final byte IS_PREFETCH = 0x0E;

	
	/**
	 * Temporary writer for the short-valued setters; each of them creates it anew and sets it back
	 * to null afterwards.
	 */
	protected BytesWriter bwr = null;
	
	/**
	 * instances are created through getOption
	 */
	private OpenURLOption() { super(); }
	
	@Override
	public void setOption(byte tag, byte dataType, byte[] value) {
		OptionItem item = new OptionItem();
		item.tag = tag;
		item.dataType = dataType;
		item.value = value;
		this.options.add(item);
	}
	
	private void setReferURL(String url) {
		setOption(REFERER_URL, (byte) 12, StringUtils.toBytes(url));
	}

	private void setMaxImgWidth(int width) {
		bwr = new BytesWriter(2);
		bwr.writeShort(width);
		setOption(MAX_IMG_WIDTH, (byte) 2, bwr.toByteArray());
		bwr = null;
	}
	
	/**
	 * Only the low 8 bits survive the cast, so a quality of 300 becomes 44.
	 */
	private void setImaQuality(int qa) {
		byte[] val = new byte[] { (byte) qa };
		setOption(IMG_QUALITY, (byte) 1, val);
	}
	
	private void setForceRefresh(boolean flag) {
		byte[] val = new byte[1];
		if (flag) {
			val[0] = (byte) 1;
		} else {
			val[0] = (byte) 0;
		}
		setOption(FORCE_REFRESH, (byte) 1, val);
	}
	
	private void setScreenWidth(int width) {
		bwr = new BytesWriter(2);
		bwr.writeShort(width);
		setOption(USABLE_SCREEN_WIDTH, (byte) 2, bwr.toByteArray());
		bwr = null;
	}
	
	private void setScreenHeight(int height) {
		bwr = new BytesWriter(2);
		bwr.writeShort(height);
		setOption(USABLE_SCREEN_HEIGHT, (byte) 2, bwr.toByteArray());
		bwr = null;
	}
	
	private final void setDeviceHeight(int height) {
		bwr = new BytesWriter(2);
		bwr.writeShort(height);
		setOption(DEVICE_HEIGHT, (byte) 2, bwr.toByteArray());
		bwr = null;
	}
	
	private final void setDeviceWidth(int width) {
		bwr = new BytesWriter(2);
		bwr.writeShort(width);
		setOption(DEVICE_WIDTH, (byte) 2, bwr.toByteArray());
		bwr = null;		
	}
	
	/**
	 *  User Agent
	 */
	private void setUserAgent(String agent) {
		setOption(USER_AGENT, (byte) 12, StringUtils.toBytes(agent));
	}

	/**
	 * page hash is an MD5 of the page
	 */
	private void setPageHash(byte[] md5) {
		setOption(PAGE_HASH, (byte) 13, md5);
	}
	
	/**
	 * Indicate if this is prefetch request
	 */
	private void setIsPrefetch(boolean p) {
		byte[] val = new byte[1];
		if (p) {
			val[0] = (byte) 1;
		} else {
			val[0] = (byte) 0;
		}
		setOption(IS_PREFETCH, (byte) 1, val);
	}
	
	/**
	 * get the OpenURLOption
	 */
	public static OpenURLOption getOption(String refer, boolean force, byte[] hash, boolean isPrefetch) {
		OpenURLOption opt = new OpenURLOption();
		if (ConfigProxy.sendUserAgent) opt.setUserAgent(UserAgent.getUserAgent());
		opt.setForceRefresh(force);
		// The max image width is the same screen width that is later sent again as
		// USABLE_SCREEN_WIDTH.
		opt.setMaxImgWidth(SystemProxy.getScreenW());
		opt.setImaQuality(ConfigProxy.imgFetchQuality);
		int sh = SystemProxy.getScreenH();
		opt.setScreenHeight(sh);
		int sw = SystemProxy.getScreenW();
		opt.setScreenWidth(sw);
		int dw = SystemProxy.getDeviceW();
		opt.setDeviceWidth(dw);
		int dh = SystemProxy.getDeviceH();
		opt.setDeviceHeight(dh);
		// Entries land in call order, so the page hash, the referer and the prefetch flag follow
		// the device sizes in the vector.
		if (hash != null)
			opt.setPageHash(hash);
		if (refer != null)
			opt.setReferURL(refer);
		
		opt.setIsPrefetch(isPrefetch);
		return opt;
	}
}
