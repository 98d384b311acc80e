/*
 * Shared base for image chat messages: it holds the bitmap and its URL and decodes raw image bytes
 * off the UI thread. SetDataTobeDecoded posts a DecodeImageTask to the background handler. The
 * task resizes the bytes, then hands the message and the bitmap to the UI handler as
 * SET_DECODED_MSG_IMG. Subclasses supply UpdateImage to show a new bitmap. The waiting and failed
 * placeholder bitmaps are decoded once and shared by all messages.
 */
package fentario.android.IM.msg;

import android.graphics.Bitmap;
import android.os.Message;

import fentario.android.IM.data.IMCache;
import fentario.android.R;
import fentario.android.command.BGHandler;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.framework.MessageType;
import fentario.android.framework.UIHandler;
import fentario.android.log.MoLog;
import fentario.android.sys.SystemProxy;

public abstract class AImageMessage extends AChatMessage {
	private static Bitmap gDefWaitingImage = null;
	private static Bitmap gDefFailedImage = null;
	protected Bitmap bmp = null;
	protected String imgUrl = null;
	protected int maxWidth = 0;
	protected int maxHeight = 0;

	/**
	 * Unlike the public constructors, this one lets the caller choose the category, and it starts
	 * the timestamp at 0.
	 */
	protected AImageMessage(int cat, int type, Bitmap img, String url) {
		super(cat, 0L);
		setType(type);
		bmp = img;
		imgUrl = url;
	}

	public AImageMessage(int type, Bitmap img, String url) {
		this(type, img, url, Util.getCurtime());
	}

	public AImageMessage(int type, Bitmap img, String url, long stamp) {
		super(IMAGE_MESSAGE, stamp);
		setType(type);
		bmp = img;
		imgUrl = url;
	}

	public final void setMaxWidth(int f) {
		maxWidth = f;
	}

	public final void setMaxHeight(int f) {
		maxHeight = f;
	}

	public final void setImageData(Bitmap img){
		bmp = img;
	}

	@Override
	public void Clear() {
		super.Clear();
		bmp = null;
		imgUrl = null;
	}
	
	@Override
	public void DeleteCache() {
		// Removes the cache entry keyed by the decimal message id, which is the same key
		// GroupChatImgMessage.fromJSON reads.
		IMCache.gInstance.delCache(Long.toString(getMsgId()));
	}

	@Override
	public boolean isValid() {
		return bmp != null;
	}

	public void SetDataTobeDecoded(byte[] data) {
		// Waits 1000 ms before decoding; the variant below posts the task immediately.
		BGHandler.i().postDelayed(new DecodeImageTask(this, data), 1000);
	}

	public void SetDataTobeDecodedWithoutDelay(byte[] data) {
		BGHandler.i().post(new DecodeImageTask(this, data));
	}

	public class DecodeImageTask implements Runnable {
		public AImageMessage chatMsg = null;
		public byte[] fData = null;

		public DecodeImageTask(AImageMessage msg, byte[] data) {
			chatMsg = msg;
			fData = data;
		}

		public void run() {
			Bitmap bmp = null;
			try {
				// The size bound passed to Util.resize is half the smaller screen dimension, for
				// example 540 on a 1080x1920 screen.
				final int MAX_SIZE = Math.min(SystemProxy.getScreenW(), SystemProxy.getScreenH()) / 2;
				bmp = Util.resize(fData, MAX_SIZE);
			} catch (Throwable ex) {
				MoLog.e("DecodeImageTask", "decode bitmap error : " + chatMsg.getType(), ex);
				// Only incoming messages fall back to the failed placeholder; an outgoing one is
				// posted with a null bitmap.
				if (chatMsg.isIncoming())
					bmp = GetDefFailedImage();
			}
			Message _msg = UIHandler.i().obtainMessage(MessageType.SET_DECODED_MSG_IMG, new SetDecodedImgArg(chatMsg, bmp));
			_msg.sendToTarget();

			// References are dropped after posting, so the task no longer holds the bytes or the
			// message.
			fData = null;
			chatMsg = null;
		}

	}

	public class SetDecodedImgArg {
		public AImageMessage chatMsg = null;
		public Bitmap bmp = null;

		public SetDecodedImgArg(AImageMessage msg, Bitmap bitmap) {
			chatMsg = msg;
			bmp = bitmap;
		}

	}

	public abstract void UpdateImage(Bitmap img);

	public static synchronized Bitmap GetDefWaitingImage() {
		if (gDefWaitingImage == null)
			gDefWaitingImage = UIUtil.decode(R.drawable.im_image_waiting);
		return gDefWaitingImage;
	}

	public static synchronized Bitmap GetDefFailedImage() {
		if (gDefFailedImage == null)
			gDefFailedImage = UIUtil.decode(R.drawable.im_image_fail);
		return gDefFailedImage;
	}
}
