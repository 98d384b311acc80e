/*
 * Adds to IPage the calls that script callbacks make on a page. They cover loading and networking
 * (images, frames, raw requests, URLs), message and progress boxes, and event registration per VM.
 * They also cover int and string values at page and item scope, item moves, copies, deletion and
 * focus. The rest are simple drawing calls, repaint and prepare control, menu items, runtime flags
 * and element visibility.
 */
package fentario.android.smartview;

import fentario.android.framework.IPage;
import fentario.android.script.DuplicateIdException;

public interface ISVPage extends IPage{

	public boolean loadImages(String sUrls, int request);
	
	public void OnPushEx(String type, String content);

	/**
	 * Takes the id of an earlier frame request, the response bytes and the header names, and
	 * returns a boolean.
	 */
	public boolean setFrameResponse(int _iframeReqId, byte[] dt, String[] _headNames);

	public void onPhotoUploaded(String uploadTaskId, String uploadURL, String imageObjName, int http_result_code);

	/**
	 * Both show methods return a String, while updateProgressMsgBox and hideMsgBox take a string
	 * to pick the box.
	 */
	public String showMsgBox(int type, int flag, String title, String[] content);

	public String showProgressMsgBox(int type, int flag, String title, int max);

	public void updateProgressMsgBox(String mbName, int progress);

	public void hideMsgBox(String f);

	public String sendRequest(String _url, String post, String cookie, int timeout, int headOfLine);

	public void setRawRequestResponse(int rawId, String key, String val);

	public void openUrl(String url, int featureFlags);

	public void reloadFrame(String _frameId, int _force);

	/**
	 * Each regOn method binds script function func of VM vmId to one event.
	 * Item-scoped variants take the item id last, while regOnFrameLoaded takes frameId
	 * first.
	 */
	public void regOnShown(int func, int vmId);
	
	public void regOnPaint(int func, int vmId);
	
	public void repaint(int flag);
	
	public void regOnLeave(int func, int vmId);
	
	public void regOnKey(int func, int vmId);
	
	public void regOnTouch(int func, int vmId);

	public void regOnItem(int func, int vmId, String itemId);

	public void regOnItemStateChanged(int func, int vmId, String itemId);
	
	public void regOnItemFocused(int func, int vmId, String itemId);

	public void regOnItemUnfocused(int func, int vmId, String itemId);

	public void regOnItemInputFinished(int func, int vmId,
			String itemId);

	public void regOnPushEx(int func, int vmId);

	public void regOnPhotoUploaded(int func, int vmId);

	public void regOnImageLoaded(int func, int vmId);

	public void regOnFrameLoaded(String frameId, int func, int vmId);

	public void regOnShowMenu(int func, int vmId);
	
	/**
	 * Values are stored by string key at two scopes, the page and an item given by its id, with
	 * separate int and string accessors.
	 */
	public int getPageInt(String key);

	public void setPageInt(String key, int val);

	public String getPageStr(String key);

	public void setPageStr(String key, String val);

	public int getItemIntValue(String itemId, String key);

	public void setItemIntValue(String itemId, String key, int val);

	public String getItemStrValue(String itemId, String key);

	public void setItemStrValue(String itemId, String key, String val);

	public void setFocus(String itemId);

	public void moveItem(String fromItemId, String toItemId, int direction);

	/**
	 * DuplicateIdException is a declared exception here, so each caller must catch or declare it.
	 */
	public void copyItem(String oldItemId, String cpid) throws DuplicateIdException;

	public void setColor(int color);

	public void fillRect(int x, int y, int w, int h);

	public void swapItems(String item1, String item2);
	
	public void drawImage(String imgName, int x, int y);
	
	public void drawLine(int x1, int y1, int x2, int y2);

	public void drawRect(int x, int y, int w, int h);

	/**
	 * Auto repaint can be switched off and back on, while repaint(int) and prepare() request the
	 * work directly.
	 */
	public void enableAutoRepaint();

	public void disableAutoRepaint();

	public void enablePrepare(int force);

	public void prepare();

	public void touchItemState(String itemId);

	public String getFocusedItemId();

	public void delItem(String itemId);

	 /**
	  * Reports existence as an int, whereas hasItem answers with a boolean.
	  */
	 public int itemExists(String itemId);
	
	public String getReqeust(String id);

	public void reload(int forceRefresh);

	public void addVM(int width);

	public boolean hasItem(String itemId);

	public boolean IsListening(String event);

	public void startAnimation(int type, int duration, int align,
			int width, int height);
	
	public SVItem getFocusItem();
	
	public void addMenuItem(String title, int command);
	
	public void delMenuItem(String cmd);
	
	public int GetRuntimeFlags();
	
	public void SetRuntimeFlags(int val);

	public void openItem(String itemId);

	public void setVisible(String htmlId, int visible);
}
