package fentario.android.IM.data;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import fentario.android.IM.IMIcon;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.request.RequestProxy;
import fentario.android.smartview.items.MoBlockView;
import fentario.android.smartview.tab.MoTabView;
import fentario.android.sys.NoteProxy;
import fentario.android.sys.TSLProxy;

/**
 * Group header for pending requests, showing the request count in a translated label, and a star
 * icon while flagged or a right arrow otherwise. Clicking clears the star, runs the view-requests
 * command and cancels a posted notification.
 */
public class RequestsHeader implements IGroupHeader {
		
    private Drawable fIndDrawable = null;
    private int fGroupID = -1;
    private boolean fIsExpanded = false;
    private boolean fShowStar = false;
    
    public RequestsHeader () {
        // Each header takes a fresh group id from the adapter's counter.
        fGroupID = PrincipalGroupAdapter.GetNextID();
    }	
    
    // APIs
    public void OnClick() {
    	// Clears only the local star; the tab alert set through SetIsShownStar is not reset here.
    	this.fShowStar = false;
    	CMDWrapper.executeCmds("moapp:" + RequestProxy.ViewRequestsURL, null, 
				   			   16388);
    	NoteProxy.cancel(267269343);
    }
    
    @Override
    public String GetDisplay() {
    	int count = RequestProxy.getCount();
        // The count is read on each call, so the label follows RequestProxy without a stored copy.
        return String.format(TSLProxy.trans("Requests (%d)"), count);
    }

	@Override
	public Bitmap GetTypeIcon() {
		return fShowStar ? IMIcon.getMessageStatusIcon((byte) 2) : MoBlockView.getRightArrow();
	}

	@Override
	public byte GetGroupType() {
		return 2;
	}

	@Override
	public boolean IsGrayTypeIcon() {
		return false;
	}
	
    @Override
    public int GetGID() {
        return fGroupID;
    }

    /** Get the indicator for a group when state is collapsed */
    public Drawable GetIndCollapsed() {
        // The same drawable is returned for the collapsed and expanded states.
        return StaticReg.appCtx.getResources().getDrawable(R.drawable.friend_request);
    }
    
    /** Get the indicator for a group when state is expanded */
    public Drawable GetIndExpanded() {
        return StaticReg.appCtx.getResources().getDrawable(R.drawable.friend_request);
    }
    
    /** Callback */
    public void onStateChanged(boolean isExpanded) {
        fIsExpanded = isExpanded;       
    }
    
    public boolean GetIsExpanded() {
        return fIsExpanded;
    }

	public void SetIsShownStar(boolean s) {
		fShowStar = s;
		// Mirrors the star into the tab view's chat alert.
		MoTabView.setChatAlert(s);
	}
}
