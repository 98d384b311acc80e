/*
 * A scrolling page titled "Tell a Friend" that fills in the IPage contract with no menu, a zero
 * page flag and a false rightMenu result. It declares four row ids but builds no content itself.
 */
package fentario.android.setting;

import android.content.Context;
import android.widget.ScrollView;

import java.util.ArrayList;

import fentario.android.framework.IPage;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.TSLProxy;

public class TellAFriendPage extends ScrollView implements IPage{

	private static final int ID_FACEBOOK = 0xEEFF0103;
	private static final int ID_TWITTER = 0xEEFF0104;
	private static final int ID_EMAIL = 0xEEFF0102;
	private static final int ID_SMS = 0xEEFF0101;
	
	/**
	 * The constructor adds no child views.
	 */
	public TellAFriendPage(Context ctx){
		super(ctx);
	}
	
	/**
	 * Removes whatever views were added to this scroll view.
	 */
	public void clear() {
		removeAllViews();
	}

	public String getTitle() {
		return TSLProxy.trans("Tell a Friend");
	}

	public ArrayList<MoMenuItem> getMenu() {
		return null;
	}

	public boolean performMenu(int menuId) {
		return false;
	}

	public boolean rightMenu() {
		return false;
	}

	public int getPageFlag() {
		return 0;
	}

	public void RequestInitFocus() {
		
	}

	public void setPageFlag(int flag) {
	
	}

	public void OnAttached() {
		
	}

}
