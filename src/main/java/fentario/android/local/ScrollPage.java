/*
 * Scrollable page that hosts at most one inner page and forwards each IPage call to it, returning
 * null, 0 or false while none is set. addPage swaps the hosted page: it clears the old one, drops
 * all child views, and adds the new page as the scroll child only if it is a View.
 */
package fentario.android.local;

import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

import fentario.android.StaticReg;
import fentario.android.framework.IPage;
import fentario.android.menu.MoMenuItem;

public class ScrollPage extends ScrollView implements IPage
{
	private IPage subView = null;
	
	public ScrollPage()
	{
		super(StaticReg.appCtx);
	}

	@Override
	public void clear()
	{
		if( subView != null )	subView.clear();
	}
	
	@Override
	public ArrayList<MoMenuItem> getMenu()
	{
		return subView != null ? subView.getMenu() : null;
	}

	@Override
	public int getPageFlag()
	{
		return subView != null ? subView.getPageFlag() : 0;
	}

	@Override
	public boolean performMenu(int menuId)
	{
		return subView != null ? subView.performMenu(menuId) : false;
	}

	@Override
	public boolean rightMenu()
	{
		return subView != null ? subView.rightMenu() : false;
	}

	public void addPage(IPage page)
	{
		if( subView != null )	subView.clear();
		
		subView = page;
		// ScrollView takes a single direct child, so old views go before the new one is added.
		removeAllViews();

		if( page instanceof View )	super.addView((View)subView);
	}
	
	public IPage getPage()
	{
		return subView;
	}
	
	@Override
	public String getTitle()
	{
		return subView == null ? null : subView.getTitle();
	}

	@Override
	public void setPageFlag(int flag) {
		
	}

	@Override
	public void RequestInitFocus() {
		if( subView != null ){
			subView.RequestInitFocus();
		}
		else{
			requestFocus(FOCUS_DOWN, null);
		}
		
	}

	@Override
	public void OnAttached() {
		
	}
}
