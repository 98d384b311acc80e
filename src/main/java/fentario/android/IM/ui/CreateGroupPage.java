/*
 * Shows a list of peers in one of three modes chosen by the mode string: ticking peers to start a
 * new group session, ticking peers to invite into an existing session, or viewing the members of a
 * session. The constructor builds the whole layout. In the two choice modes this is a list with a
 * search bar header, an info row with a spinner, and an OK/Cancel row; view mode has no header and
 * no buttons. Row taps toggle ticks within a cap, and text edits filter the tickable rows. OK
 * either sends a create request and waits for OnGroupCreated, or sends invitations and leaves at
 * once. clear() detaches listeners and adapters.
 */
package fentario.android.IM.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import fentario.android.IM.GroupChat;
import fentario.android.IM.data.AlphabeticalSort;
import fentario.android.IM.data.CommonPrincipalAdapter;
import fentario.android.IM.data.IImgTxtWrapper;
import fentario.android.IM.data.IOnGroupCreatedObserver;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.IM.data.StatusContactSort;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.StringUtils;
import fentario.android.common.UIUtil;
import fentario.android.config.OptionFlag;
import fentario.android.constant.UIC;
import fentario.android.framework.IPage;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.MessageId;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;
import fentario.android.view.CheckImgTxtAdapter;
import fentario.android.view.IImgTxtProvider;
import fentario.android.view.SearchBar;

public class CreateGroupPage extends RelativeLayout implements IPage,
		View.OnClickListener, IOnGroupCreatedObserver,
		AdapterView.OnItemClickListener, TextWatcher{

	/**
	 * View ids are offsets from one base so that RelativeLayout rules such as ABOVE can refer to
	 * the containers; the last three are handed to SearchBar, and INPUT_BOX is then used to look
	 * up its EditText.
	 */
	private static final int OK_ID = 0xFF9884;
	private static final int CANCEL_ID = OK_ID+1;
	private static final int BTNS_CONTAINER = OK_ID+2;
	private static final int INFO_CONTAINER = OK_ID+3;
	private static final int SEARCH_BAR = OK_ID+12;
	private static final int INPUT_BOX = OK_ID+13;
	private static final int BT_CLEAR = OK_ID+14;
	
	/**
	 * A mode string other than these three leaves choice mode on and the title empty.
	 */
	public static final String MODE_INVITE = "invite";
	public static final String MODE_VIEW = "view";
	public static final String MODE_CREATE = "create";
	
	private Button fBtOK = null;
	private Button fBtCancel = null;
	
	private ListView fList = null;
	
	private TextView fInfoView = null;
	private ProgressBar fPgb = null;
	
	private CommonPrincipalAdapter<MonetPeer> fFriendsAdapt = null;
	private CheckImgTxtAdapter fSelectSrcAdapter = null;
	/**
	 * Wrappers for only those peers that support group chat; fSelectSrcAdapter works on this same
	 * list, and clear() empties it.
	 */
	private ArrayList<IImgTxtProvider> fCheckableItems = null;
	
	private EditText fInput = null;
	private SearchBar fSearchBar = null;
	
	private String fMode = null;
	private long fSessionId = 0;
	private int fServiceType = 0;
	
	/**
	 * fMaxSelection is the group member cap minus the excluded ids; fCurrSelectedCount counts only
	 * ticks made through onItemClick.
	 */
	private int fMaxSelection = 0;
	private int fCurrSelectedCount = 0;
	
	/**
	 * Id of the pending create request, where empty means none is outstanding; GetMessageId
	 * returns it to whoever matches the reply.
	 */
	private String fWaitMsgId = "";
	private String fTitle = "";
	
	public CreateGroupPage(Context ctx, String _pageMode,
			ArrayList<Integer> _exclududIds, long _session, int _svc) {
		super(ctx);
		fMode = _pageMode;
		fSessionId = _session;//for fMode is invite
		fServiceType = _svc;//for fMode is invite
		String _strInfo = "";
		boolean _choiceMode = true;
		
		if(MODE_CREATE.equals(fMode)){
			fTitle = TSLProxy.trans("Create Group");
			// The caller's own exclusion list is emptied here, so create mode always offers the
			// full member cap.
			if(_exclududIds!=null) _exclududIds.clear();
		}else if(MODE_INVITE.equals(fMode)){
			fTitle = TSLProxy.trans("Invite Friends");
		}else if(MODE_VIEW.equals(fMode)){
			fTitle = TSLProxy.trans("Friends");
			_choiceMode = false;
		}
		
		fList = new ListView(ctx);
		fList.setCacheColorHint(0);
		ArrayList<MonetPeer> _cts = new ArrayList<MonetPeer>();
		if(_choiceMode){
			
			// Clearing the text fires afterTextChanged, which refilters the list and hides the
			// clear button; the keyboard is dismissed as well.
			fSearchBar = new SearchBar(ctx, SEARCH_BAR, INPUT_BOX, BT_CLEAR, 	new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					fInput.setText("");
					SystemProxy.dismissVirtualKeyboard(0);
				}
			});
			fInput = (EditText) fSearchBar.findViewById(INPUT_BOX);
			fInput.addTextChangedListener(this);
			fList.addHeaderView(fSearchBar);
			
			if(_exclududIds==null) _exclududIds = new ArrayList<Integer>();
			// Example: with a cap of 20 and 5 excluded ids, fMaxSelection is 15 and the info row
			// reads "Available: 15".
			fMaxSelection = PrincipalGroupAdapter.gMaxGoupMembersCount-_exclududIds.size();
			fCurrSelectedCount = 0;
			_strInfo = String.format(TSLProxy.trans("Available: %d"), fMaxSelection);
			_cts = PrincipalGroupAdapter.I().GetAllMonetPeersExc(_exclududIds);
			Collections.sort(_cts,
					(OptionFlag.IsMochatAlwaysOnline())?new AlphabeticalSort():new StatusContactSort());
			int _cnt = _cts.size();
			fCheckableItems = new ArrayList<IImgTxtProvider>(_cnt);
			MonetPeer _p = null;
			for(int i=0; i<_cnt ; i++){
				_p = _cts.get(i);
				// Peers without group chat support are dropped, so list rows match fCheckableItems
				// and not _cts.
				if(_p.supportGroupChat()) fCheckableItems.add(new IImgTxtWrapper(_p));
			}
			
			fSelectSrcAdapter = new CheckImgTxtAdapter(fCheckableItems, R.layout.checked_img_txt, ctx);
			fList.setAdapter(fSelectSrcAdapter);
			fList.setOnItemClickListener(this);
			
			fFriendsAdapt = null;
		}else {//view mode
			// If no group session has this id, the list stays empty.
			GroupChat _chat = PrincipalGroupAdapter.I().getGroupChatBy(
					_session);
			if (_chat != null)
					_chat.GetPeersInto(_cts);
				
			Collections.sort(_cts,
					(OptionFlag.IsMochatAlwaysOnline())?new AlphabeticalSort():new StatusContactSort());
				
			fFriendsAdapt = new CommonPrincipalAdapter<MonetPeer>(_cts);
				
			fList.setAdapter(fFriendsAdapt);
			fList.setOnItemClickListener(this);
			fSelectSrcAdapter = null;

		}
		
		LinearLayout _llBtn = null;;
		
		if(_choiceMode){
			LinearLayout.LayoutParams _lpBt = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
	        
	        _llBtn = new LinearLayout(ctx);
			_llBtn.setId(BTNS_CONTAINER);
			// A weight sum of 2 with weight 1 on each button splits the row evenly between OK and
			// Cancel.
			_llBtn.setWeightSum(2.0f);
			_llBtn.setOrientation(LinearLayout.HORIZONTAL);
			_llBtn.setPadding(10, 5, 10, 0);
			_llBtn.setGravity(Gravity.CENTER);
			
			fBtOK = new Button(ctx, null, android.R.attr.buttonStyleSmall);
			fBtOK.setText(TSLProxy.trans("OK"));
			fBtOK.setId(OK_ID);
			fBtOK.setOnClickListener(this);
			_llBtn.addView(fBtOK, _lpBt);
		
			fBtCancel = new Button(getContext(), null, android.R.attr.buttonStyleSmall);
			fBtCancel.setText(TSLProxy.trans("Cancel"));
			fBtCancel.setId(CANCEL_ID);
			fBtCancel.setOnClickListener(this);
			_llBtn.addView(fBtCancel, _lpBt);
		
			android.widget.RelativeLayout.LayoutParams _lpBtns = new android.widget.RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			_lpBtns.addRule(ALIGN_PARENT_LEFT);
			_lpBtns.addRule(ALIGN_PARENT_RIGHT);
			_lpBtns.addRule(ALIGN_PARENT_BOTTOM);
			addView(_llBtn, _lpBtns);
		}
		
		LinearLayout _llInfo = new LinearLayout(ctx);
		_llInfo.setId(INFO_CONTAINER);
		_llInfo.setOrientation(LinearLayout.HORIZONTAL);
		
		// The spinner stays hidden until a create request is pending.
		fPgb = new ProgressBar(StaticReg.appCtx, null, android.R.attr.progressBarStyleSmall);
		fPgb .setPadding(10, 0, 0 , 0);
		fPgb.setIndeterminate(true);
		fPgb.setIndeterminateDrawable(UIUtil.getLoadingAnimation());
		fPgb.setVisibility(View.GONE);
		
		_llInfo.addView(fPgb);
		
		fInfoView = new TextView(ctx);
		fInfoView.getPaint().setTextSize(UIC.SMALL_FONT);
		fInfoView.setTextColor(0xff000000);
		fInfoView.setPadding(10, 0, 0 , 0);
		fInfoView.setText(_strInfo);
		_llInfo.addView(fInfoView);
		
		android.widget.RelativeLayout.LayoutParams _lpInfo = new android.widget.RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		_lpInfo.addRule(ALIGN_PARENT_LEFT);
		_lpInfo.addRule(ALIGN_PARENT_RIGHT);
		// The info row sits at the bottom when there are no buttons, and otherwise just above
		// them; the list is then stacked above the info row.
		if(_llBtn==null) 
			_lpInfo.addRule(ALIGN_PARENT_BOTTOM);
		else 
			_lpInfo.addRule(ABOVE,BTNS_CONTAINER);
		
		addView(_llInfo, _lpInfo);
		
		android.widget.RelativeLayout.LayoutParams _lpList = new android.widget.RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		_lpList.addRule(ALIGN_PARENT_TOP);
		_lpList.addRule(ALIGN_PARENT_LEFT);
		_lpList.addRule(ALIGN_PARENT_RIGHT);
		_lpList.addRule(ABOVE, INFO_CONTAINER);
		addView(fList, _lpList);
	}
	
	@Override
	public void clear() {
		removeAllViews();
		if(fCheckableItems!=null) fCheckableItems.clear();
		if(fList!=null){
			fList.setAdapter(null);
			fList.setOnItemClickListener(null);
		}
		if(fFriendsAdapt!=null) fFriendsAdapt.Clear();
		if(fSelectSrcAdapter!=null) fSelectSrcAdapter.Clear();		
		if(fInput!=null)  fInput.removeTextChangedListener(this);
		if(fSearchBar!=null) fSearchBar = null;
		// Removes this page as the observer it registered itself as when it sent a create request
		// from onClick.
		PrincipalGroupAdapter.I().UnregisterCGSObserver(this);
	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		return null;
	}

	@Override
	public int getPageFlag() {
		return 0;
	}

	@Override
	public String getTitle() {
		return fTitle;
	}

	@Override
	public boolean performMenu(int _menuId) {
		return false;
	}

	@Override
	public boolean rightMenu() {
		return false;
	}
	
	@Override
	public void OnAttached() {
		
	}

	@Override
	public void setPageFlag(int _flag) {

	}
	
	@Override
	public void onClick(View v) {
		
		// The OK button exists only in the choice modes, so fSelectSrcAdapter is non-null here.
		if(v == fBtOK){
			
			ArrayList<IImgTxtProvider> _ps = new ArrayList<IImgTxtProvider>();
			fSelectSrcAdapter.GetCheckedsInto(_ps);
			if(_ps.size()==0){
				CMDWrapper.showNote(TSLProxy.trans("Please select friends"));
			}else if(_ps.size()>fMaxSelection){
				CMDWrapper.showNote(String.format(TSLProxy.trans("You can only select up to %d items."), fMaxSelection));
			}else{
				
				if(MODE_CREATE.equals(fMode)){
				
					// Only one create request can be outstanding; OK and Cancel stay disabled
					// until OnGroupCreated clears fWaitMsgId.
					if(StringUtils.isEmpty(fWaitMsgId)){
						fBtOK.setEnabled(false);
						fBtCancel.setEnabled(false);
					
						fPgb.setVisibility(View.VISIBLE);
						fInfoView.setText(TSLProxy.trans("Please Wait..."));
					
						PrincipalGroupAdapter _adapt = PrincipalGroupAdapter.I();
						fWaitMsgId = MessageId.getNextSId();
						ArrayList<MonetPeer> users = new ArrayList<MonetPeer>(_ps.size());
						// Every checked item is an IImgTxtWrapper around a MonetPeer, as built in
						// the constructor.
						for(IImgTxtProvider _p:_ps) users.add((MonetPeer)((IImgTxtWrapper)_p).GetPrincipal());
						_adapt.CreateGroupSession(fWaitMsgId, users, this);
					}
				}else if(MODE_INVITE.equals(fMode)){
					ArrayList<Integer> userIds = new ArrayList<Integer>(_ps.size());
					for(IImgTxtProvider _p:_ps) userIds.add(((MonetPeer)((IImgTxtWrapper)_p).GetPrincipal()).getIntId());
					// Invite mode leaves the page right away and does not wait for any result.
					GroupChat.Invite(fSessionId, fServiceType, userIds);
					finish();
				}
			}
		}else if(v == fBtCancel){
			finish();
		}
	}
	
	@Override
	public String GetMessageId() {
		return fWaitMsgId;
	}

	@Override
	public void OnGroupCreated(byte _result, String _strInfo,
			long _sessionId, int _serviceType) {
		// A result of 0 closes the page; any other result shows the returned text and restores the
		// buttons so the user can retry.
		if(_result==0){
			finish();
		}else{
			fPgb.setVisibility(View.GONE);
			fInfoView.setText(_strInfo);
			fWaitMsgId = "";
			fBtOK.setEnabled(true);
			fBtCancel.setEnabled(true);
		}
	}
	
	/**
	 * Goes back one page in the history and hides the keyboard.
	 */
	private void finish(){
		CMDWrapper.historyBack(0);
		SystemProxy.dismissVirtualKeyboard(0);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int _position,
			long id) {
		if(fSelectSrcAdapter!=null){
			// the search bar header takes list position 0
			boolean _checked = fSelectSrcAdapter.GetIsChecked(_position-1);
			// A new tick is refused at the cap, but unticking is always allowed. Example: with max
			// 3 and count 3, tapping an unticked row only shows the limit message; tapping a
			// ticked row drops the count to 2 and shows "Available: 1".
			if(_checked==false && fCurrSelectedCount>=fMaxSelection){
				fInfoView.setText(String.format(TSLProxy.trans("You can only select up to %d items."), fMaxSelection));
				return ;
			}
			if(_checked) fCurrSelectedCount--; else fCurrSelectedCount++;	
			fSelectSrcAdapter.ChangeChecked(_position-1);
			fInfoView.setText(String.format(TSLProxy.trans("Available: %d"), fMaxSelection-fCurrSelectedCount));
		}else if(fFriendsAdapt!=null){
			// The view-mode list has no header row, so the position is used without an offset.
			MonetPeer _p = fFriendsAdapt.getItem(_position);
			if(_p!=null)
				CMDWrapper.executeCmds("mochat:ViewFriendHomepage?userId="+_p.getIntId(), null, 0x0);
		}
		
	}
	
	@Override
	public void RequestInitFocus() {
		if(fList!=null) fList.requestFocus(View.FOCUS_DOWN, null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		String txt = s.toString();
		// The list is refiltered on every edit, and the clear button is shown only while there is
		// text.
		if(fSelectSrcAdapter!=null) fSelectSrcAdapter.FilterBy(txt);
		
		if(txt == null || txt.length()==0){
			if(fSearchBar!=null) fSearchBar.SetBtClearVisible(false);
		}else{
			if(fSearchBar!=null) fSearchBar.SetBtClearVisible(true);
		}
	}

}
