/*
 * Lazily built singleton that names IM protocol type codes and supplies their logos. Six logos are
 * decoded from app resources when the instance is built. Other codes fall back to MetaProtocol
 * entries added at run time through addProtocol and dropped by clear. The supported-type list
 * starts as 1, 2, 3, 10, 4 and can be replaced wholesale with setProtocol.
 */
package fentario.android.IM.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.sys.TSLProxy;

public class IMProtocol {
	private static IMProtocol ins = null;
	private byte[] supProtocol = { 1, 2, 3, 10, 4 };
	private Bitmap msnIcon = null;
	private Bitmap gtalkIcon = null;
	private Bitmap yahooIcon = null;
	private Bitmap icqIcon = null;
	private Bitmap facebookIcon = null;
	private Bitmap skypeIcon = null;

	/**
	 * Entries are matched by tag in list order, so when tags repeat, the entry added first wins.
	 */
	private ArrayList<MetaProtocol> extras = null;

	private IMProtocol() {
		msnIcon = BitmapFactory.decodeResource(StaticReg.appCtx
				.getResources(), R.drawable.msn);
		gtalkIcon = BitmapFactory.decodeResource(StaticReg.appCtx
				.getResources(), R.drawable.gtalk);
		yahooIcon = BitmapFactory.decodeResource(StaticReg.appCtx
				.getResources(), R.drawable.yahoo);
		icqIcon = BitmapFactory.decodeResource(StaticReg.appCtx
				.getResources(), R.drawable.icq);
        facebookIcon = BitmapFactory.decodeResource(StaticReg.appCtx
                .getResources(), R.drawable.facebook);
        skypeIcon = BitmapFactory.decodeResource(StaticReg.appCtx
                .getResources(), R.drawable.skype);
	}

	/**
	 * Drops every runtime protocol; the next addProtocol starts a new list.
	 */
	public final void clear() {
		if (extras != null) {
			extras.clear();
		}
		extras = null;
	}

	public final synchronized void addProtocol(MetaProtocol m) {
		if (extras == null) {
			extras = new ArrayList<MetaProtocol>();
		}
		extras.add(m);
	}

	private final String getExtraName(byte tp) {
		String s = null;
		if (extras != null) {
			for (MetaProtocol p : extras) {
				if (p.tag == tp) {
					s = p.name;
					break;
				}
			}
		}
		return s;
	}

	private final Bitmap getExtraImage(byte tp) {
		Bitmap bitmap = null;
		if (extras != null) {
			for (MetaProtocol p : extras) {
				if (p.tag == tp) {
					bitmap = p.img;
					break;
				}
			}
		}
		return bitmap;
	}

	public final static synchronized IMProtocol i() {
		if (ins == null) {
			ins = new IMProtocol();
		}
		return ins;
	}

	/**
	 * Falls back to 24 when the MSN logo failed to decode.
	 */
	public final short getLogoWidth() {
		return (short) (msnIcon == null ? 24 : msnIcon.getWidth());
	}

	public final void setProtocol(byte[] data) {
		supProtocol = data;
	}

	public final byte[] GetSupportTypes() {
		return supProtocol;
	}

	/**
	 * Fixed codes 1 to 11 map to translated names, and 8 uses the app name string resource. Any
	 * other code is looked up among the runtime protocols, and Unknown Protocol is the last
	 * resort.
	 */
	public final String getProtocolName(byte tp) {
		String txt = null;
		switch (tp) {
		case 7:
			txt = TSLProxy.trans("Jabber");
			break;
		case 1:
			txt = TSLProxy.trans("Windows Live Messenger");
			break;
		case 2:
			txt = TSLProxy.trans("Google Talk / Orkut");
			break;
		case 3:
			txt = TSLProxy.trans("Yahoo!");
			break;
		case 4:
			txt = TSLProxy.trans("ICQ");
			break;
		case 5:
			txt = TSLProxy.trans("AOL");
			break;
		case 6:
			txt = TSLProxy.trans("iChat");
			break;
        case 8:
            txt = StaticReg.appCtx.getString(R.string.app_name);
            break;
        case 9:
			txt = TSLProxy.trans("Tecent QQ");
			break;
        case 10:
            txt = TSLProxy.trans("Facebook");
            break;
        case 11:
            txt = TSLProxy.trans("Skype");
            break;
        default:
            txt = getExtraName(tp);
            if(txt == null){
                txt = TSLProxy.trans("Unknown Protocol");
            }
            break;
		}
		return txt;
	}

	/**
	 * True only if a logo is known, so codes 5 to 9 count only when a runtime protocol supplies an
	 * image for them.
	 */
	public final boolean ownProtocol(byte tp) {
	    return getProtocolImg(tp) != null;
	}

	/**
	 * Codes 1, 2, 3, 4, 10 and 11 return the built-in logos; other codes come from the runtime
	 * list or give null.
	 */
	public final Bitmap getProtocolImg(byte tp) {
		Bitmap rs = null;
		switch (tp) {
		case 1:
			rs = msnIcon;			
			break;
		case 2:
		    rs = gtalkIcon;
			break;
		case 3:
		    rs = yahooIcon;
			break;
		case 4:
		    rs = icqIcon;
			break;
        case 10:
            rs = facebookIcon;
            break;
        case 11:
            rs = skypeIcon;
            break;
        default:
            rs = getExtraImage(tp);
            break;
		}
		return rs;
	 }
	}
