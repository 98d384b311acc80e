/*
 * Builds the option list attached to a submit request: getOption creates an instance and adds
 * tagged items for referer, user agent, image width and quality, screen and device size, and
 * character set. Each item holds a tag, a data-type code and raw bytes; strings use type 12,
 * two-byte numbers type 2 and the quality byte type 1. The bwr field is only a scratch writer,
 * made and cleared inside each size setter.
 */
package fentario.android.payload;

import fentario.android.common.BytesWriter;
import fentario.android.common.StringUtils;
import fentario.android.config.ConfigProxy;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.UserAgent;

public class SubmitOption extends OptionFields {
protected static final byte CHAR_SET = 9;
protected static final byte REFERER_URL = 4;
protected static final byte MAX_IMG_WIDTH = 80;
protected static final byte IMG_QUALITY = 81;
protected static final byte SCREEN_WIDTH = 85;
protected static final byte SCREEN_HEIGHT = 87;
protected static final byte USER_AGENT=86;
protected static final byte DEVICE_WIDTH = 88;
protected static final byte DEVICE_HEIGHT = 89;
/**
 * Null between calls; set only while a size setter encodes its value.
 */
protected BytesWriter bwr=null;

/**
 * Private so instances come only from getOption.
 */
private SubmitOption(){}

/**
 * Appends rather than replaces, so setting the same tag twice leaves two items in options.
 */
@Override
public void setOption(byte item,byte type,byte[] content){
    OptionItem ot=new OptionItem();
    ot.tag=item;
    ot.dataType=type;
    ot.value=content;
    options.add(ot);
}
private void setReferURL(String url){
    setOption(REFERER_URL,(byte)12,StringUtils.toBytes(url));    
}
private void setMaxImgWidth(int w){
    bwr=new BytesWriter(2);
    bwr.writeShort(w);
    setOption(MAX_IMG_WIDTH,(byte)2,bwr.toByteArray());
    bwr=null;
}
private void setCharSet(String cs){
    setOption(CHAR_SET,(byte)12,StringUtils.toBytes(cs));
}
private void setImaQuality(int q){
    // Quality is narrowed to one byte, so 300 would be stored as 44.
    byte[] i=new byte[]{(byte)q};
    setOption(IMG_QUALITY,(byte)1,i);
}
private void setScreenWidth(int w) {
	bwr = new BytesWriter(2);
	bwr.writeShort(w);
	setOption(SCREEN_WIDTH,(byte)2,bwr.toByteArray());
	bwr = null;
}
private final void setDeviceWidth(int w) {
	bwr = new BytesWriter(2);
	bwr.writeShort(w);
	setOption(DEVICE_WIDTH,(byte)2,bwr.toByteArray());
	bwr = null;
}

private final void setDeviceHeight(int h) {
	bwr = new BytesWriter(2);
	bwr.writeShort(h);
	setOption(DEVICE_HEIGHT,(byte)2,bwr.toByteArray());
	bwr = null;
}

private void setScreenHeight(int h) {
	bwr = new BytesWriter(2);
	bwr.writeShort(h);
	setOption(SCREEN_HEIGHT,(byte)2,bwr.toByteArray());
	bwr = null;
}
private void setUserAgent(String ua)
{
	setOption(USER_AGENT, (byte)12, StringUtils.toBytes(ua));
}



/**
 * Referer is added only when ref is non-null, and the user agent only when
 * ConfigProxy.sendUserAgent is set; the rest are always added in this order, with max image width
 * taken from the screen width.
 */
public static SubmitOption getOption(String ref){
	SubmitOption o=new SubmitOption();
	if (ref != null) {
		o.setReferURL(ref);
	}
	if (ConfigProxy.sendUserAgent) {
		o.setUserAgent(UserAgent.getUserAgent());
	}
	o.setMaxImgWidth(SystemProxy.getScreenW());
	o.setImaQuality(ConfigProxy.imgFetchQuality);
	o.setScreenHeight(SystemProxy.getScreenH());
	o.setScreenWidth(SystemProxy.getScreenW());
	o.setCharSet("UTF-8");
	o.setDeviceWidth(SystemProxy.getDeviceW());
	o.setDeviceHeight(SystemProxy.getDeviceH());
	return o;
}
}
