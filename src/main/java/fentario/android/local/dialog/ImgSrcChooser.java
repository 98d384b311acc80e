/*
 * Lets the user choose where an image comes from: camera snapshot, fast camera, gallery selection
 * or pasting a copied file. getDialog builds the item list from whether a camera exists and
 * whether pasting is offered, and stores parallel labels and ACTIONS arrays in static fields. The
 * shared listener maps the tapped position through ACTIONS to a media call or to a paste message
 * posted to the background handler.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;

import fentario.android.MainActivity;
import fentario.android.command.BGHandler;
import fentario.android.common.StringUtils;
import fentario.android.framework.MessageType;
import fentario.android.media.MediaProxy;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class ImgSrcChooser
{
	private static final int ACT_SNAPSHOT = 0;
	private static final int ACT_SELECT_PIC = 1;
	private static final int ACT_PASTE = 2;
	private static final int ACT_CLEAR_CLIPBOARD = 3;
	private static final int ACT_FAST_CAMERA = 4;

	private static int taskId = -1;

	private static String[] labels = null;
	private static int[] ACTIONS = null;

	public static String gOnClipboardFileName = "";
	public static boolean gCopiedImageHasHeader = false;

	static void newChooser( int tkId )
	{
		taskId = tkId;
	}

	public static AlertDialog getDialog()
	{
		return getDialog(false);
	}

	public static AlertDialog getDialog(boolean clipboard)
	{
		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());

		bd.setTitle(TSLProxy.trans("Choose"));

		// Paste is offered only when the caller asks for it and a copied file name is present.
		boolean offerPaste = clipboard & !StringUtils.isEmpty(gOnClipboardFileName);
		boolean _hasCamera = SystemProxy.HasCamera();

		// Example: with a camera and paste, cnt is 4, giving Take Snapshot, Fast Camera, Select
		// Image and Paste.
		int cnt = 1;
		if( _hasCamera )	cnt +=2;
		if( offerPaste )	cnt++;

		// The arrays are rebuilt only when the needed size changes; the four possible combinations
		// give distinct counts from 1 to 4.
		if( labels == null || labels.length != cnt )
		{
			labels = new String[cnt];
			ACTIONS = new int[cnt];

			int _idx = 0;
			if( _hasCamera )
			{
				labels[_idx] = TSLProxy.trans("Take Snapshot");
				ACTIONS[_idx] = ACT_SNAPSHOT;
				_idx++;

				labels[_idx] = TSLProxy.trans("Fast Camera");
				ACTIONS[_idx] = ACT_FAST_CAMERA;
				_idx++;
			}

			labels[_idx] = TSLProxy.trans("Select Image");
			ACTIONS[_idx] = ACT_SELECT_PIC;
			_idx++;
	
			if( offerPaste )
			{
				labels[_idx] = TSLProxy.trans("Paste");
				ACTIONS[_idx] = ACT_PASTE;
			}
		}

		bd.setItems(labels, click);

		return bd.create();
	}

	static private DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int whichButton)
		{
			int _act = ACTIONS[whichButton];

			switch( _act )
			{
			case ACT_SNAPSHOT:
				MediaProxy.captureImage(false);
				break;
			case ACT_SELECT_PIC:
				MediaProxy.selectImage();
				break;
			case ACT_PASTE:
			    Message msg = BGHandler.i().obtainMessage(MessageType.PASTE_COPIED_FILENAME);
			    msg.obj = gOnClipboardFileName;
			    // arg2 tells the handler whether the copied image carries a header: the fixed
			    // marker if it does, 0 if not.
			    msg.arg2 = gCopiedImageHasHeader ? 0x00FE0001 : 0;
			    msg.sendToTarget();
				break;
			case ACT_CLEAR_CLIPBOARD:
				gOnClipboardFileName = "";
				gCopiedImageHasHeader = false;
				break;
			case ACT_FAST_CAMERA:
				MediaProxy.captureImage(true);
				break;
			default:
				break;
			}

			taskId = -1;
		}
	};
}
