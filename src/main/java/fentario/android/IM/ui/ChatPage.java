/*
 * Shows one chat session as a full page: a last-seen bar at the top, a scrolling message list, an
 * "is typing" line, and a bottom panel with the text input, send button and smiley or sticker
 * buttons. The constructor ties the page to its ChatSession, builds the views, sets the page flag,
 * loads every stored message and registers an observer on PrincipalGroupAdapter. Menu actions and
 * button clicks go through the session, command wrappers and task or dialog objects. Messages
 * arriving later are posted through UITask to handleUITask, which appends them and scrolls.
 * clear() or switchChat(CLOSE_CURRENT) detach the session, and the page is unusable afterwards.
 */
package fentario.android.IM.ui;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import fentario.android.IM.ChatSession;
import fentario.android.IM.GroupChat;
import fentario.android.IM.PrivateChat;
import fentario.android.IM.PublicIM;
import fentario.android.IM.data.AccountPrincipal;
import fentario.android.IM.data.IMAccountAdapter;
import fentario.android.IM.data.IMPrincipal;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.IM.msg.AChatMessage;
import fentario.android.IM.msg.UIChatScroll;
import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.asyntask.im.EndChatTask;
import fentario.android.asyntask.im.IMPhraseTask;
import fentario.android.asyntask.im.IMSelectStickerTask;
import fentario.android.asyntask.im.IMSendFileTask;
import fentario.android.asyntask.im.IMSendImageTask;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.constant.UIC;
import fentario.android.framework.IPage;
import fentario.android.framework.IUiTaskHandler;
import fentario.android.framework.UITask;
import fentario.android.local.dialog.ConfirmWrapper;
import fentario.android.local.dialog.ImgSrcChooser;
import fentario.android.local.dialog.StickerDialog;
import fentario.android.local.dialog.ThreeOptionDialog;
import fentario.android.media.MediaProxy;
import fentario.android.menu.MoMenuItem;
import fentario.android.mochat.MoChatSentTask;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.IMPayload;
import fentario.android.payload.PrivateChatPayload;
import fentario.android.smartview.tab.MoTabView;
import fentario.android.sys.TSLProxy;

public class ChatPage extends RelativeLayout implements IPage, TextWatcher ,View.OnClickListener,Runnable,IUiTaskHandler{
	
	public static final int LEFT_SLIDE=1;
	public static final int RIGHT_SLIDE=2;
	
	public static final String ACT_BLOCK_MOCHAT="CP:BLOCK_MOCHAT";
	public static final String ACT_UNBLOCK_MOCHAT="CP:UNBLOCK_MOCHAT";
	public static final String ACT_BLOCK_IM="CP:BLOCK_IM";
	public static final String ACT_UNBLOCK_IM="CP:UNBLOCK_IM";
	public static final String ACT_DELETE_MOCHAT="CP:DELETE_MOCHAT";
	public static final String ACT_DELETE_IM="CP_DELETE_IM";
	
	
	/**
	 * Refreshes the typing line and last-seen bar whenever PrincipalGroupAdapter reports a change;
	 * registered in the constructor and unregistered and nulled in clear().
	 */
	private MyObserver observ=null;
	
	public static final int NO_SLIDE=0;
	public static final int SLIDE_MASK=0X03;

	
	/**
	 * Values for switchChat's argument, read through SWITCH_MASK; switchChat acts only on
	 * CLOSE_CURRENT, which is 0x02.
	 */
	public static final int SWITCH_RIGHT=0x00;
	public static final int SWITCH_LEFT=0x01;
	public static final int SWITCH_MASK=0x03;
	
	/**
	 * Bits in refresh's mode argument that are read only when bit 0x01 is clear: 0x40 redraws
	 * delivery status and 0x20 updates file-transfer blocks.
	 */
	public static final int UPDATE_SWITCH_DIALOG=0x10;
	public static final int UPDATE_TRANSFER_BLOCK=0x20;
	public static final int UPDATE_DELIVER_STATUS=0x40;
	
	public static final int FORCE_SCROLL=0x100;
	
	public static final int CREATE_NEW=0x01;
	public static final int CLOSE_CURRENT=0x02;
		
	public static final int SCROLL_TO_BOTTOM=0x08;
	
	/**
	 * Bit in refresh's mode that, without bit 0x01, updates only the typing line and last-seen
	 * bar.
	 */
	public static final int REFRESH_TABS=0x02;
	/**
	 * updateFlag and the setPrivateChat, setChatRoom and setPublicIM setters clear these low eight
	 * bits of flag before writing the session-type value.
	 */
	public static final int REFRESH_MASK=0xff;

	

	public static final int ACTIVATE=0x80;
	
	/**
	 * The session this page shows; null after clear() or after switchChat closes it, and most
	 * handlers check for that.
	 */
	public ChatSession curSes=null;


	private static final boolean TOPBAR_ENABLED=false;
	
	
	
	/**
	 * One day in milliseconds; updateLastSeen compares against the last 24 and 48 hours instead of
	 * calendar days.
	 */
	private static final long gADayLong=24*60*60*1000L;
	private static SimpleDateFormat longFormat = new SimpleDateFormat("yyyy/MMM/dd HH:mm");
	private static SimpleDateFormat shortFormat = new SimpleDateFormat("HH:mm");	
	
	private UIChatScroll content=null;
		
	private RelativeLayout tabs=null;
	
	private RelativeLayout btm=null;
	protected EditText input=null;
	private Button send=null;
	private ImageButton smile=null;
		
	private ImageButton btStickers =null;
	
	private ImageView status=null;

    private TextView title=null;
    private ImageView typeIcon=null;
	
	private TextView typing=null;

	private TextView fNotiView=null;
	
	/**
	 * Page flag returned by getPageFlag; the low byte holds a session-type value, 0x09 private,
	 * 0x0a chat room, 0x0b public IM or 0x13 group, and starts as 0x0a.
	 */
	private int flag=0x0a;
	
    /**
     * View ids used by the RelativeLayout position rules and by onClick to tell buttons apart.
     */
    private static final int TAB_ID=0x71;

    private static final int TYPING_ID=0x72;
    private static final int BTM_PANEL_ID=0x73;
    private static final int INPUT_ID=0x74;
    private static final int SEND_ID=0x75;
    private static final int SMILE_ID=0x76;
    private static final int BT_STICKERS_ID=0x81;
    private static final int STATUS_ICON_ID=0x77;
    private static final int TITLE_ID=0x78;
    private static final int SWITCH_CHAT_ICON_ID=0x79;
    private static final int NOTIFICATION_ID=0x80;

    private static final int VODAFONE_HEAD_COLOR=0xff000000;

    
	/**
	 * The session must be non-null because it is dereferenced at once; UpdateChatPageRef(this,
	 * false) ties the page to it and clear() later undoes this with true. refresh(1) then loads
	 * all stored messages. Only the low 16 bits of getAllNewMsgNum are tested, so a count of 0 in
	 * those bits turns the chat tab alert off.
	 */
	public ChatPage(ChatSession sess){

        super(StaticReg.appCtx);

        curSes=sess;

		sess.UpdateChatPageRef(this, false);
		construct();
		updateFlag();
		refresh(1);

		observ=new MyObserver();
		PrincipalGroupAdapter.I().registerDataSetObserver(observ);
		
		int cnt=PrincipalGroupAdapter.I().getAllNewMsgNum()&0xffff;

        if(cnt==0)
			MoTabView.setChatAlert(false);
	}

	
	
	/**
	 * Appends at the end of the input instead of the cursor; IMPhraseTask gets this page and can
	 * use it to insert a chosen phrase or smiley.
	 */
	public void appInput(String txt)
	{
		input.append(txt);
	}
	
	private final void initTab()
	{
		RelativeLayout.LayoutParams left=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		left.addRule(ALIGN_PARENT_LEFT);
		left.addRule(CENTER_VERTICAL);
		
		RelativeLayout.LayoutParams right=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		right.addRule(ALIGN_PARENT_RIGHT);
		right.addRule(CENTER_VERTICAL);
					
		if(ConfigProxy.RTL()){

			RelativeLayout.LayoutParams ctr=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ctr.addRule(LEFT_OF,STATUS_ICON_ID);
			ctr.addRule(RIGHT_OF,SWITCH_CHAT_ICON_ID);
			ctr.addRule(CENTER_VERTICAL);
			
		}
		else{
			RelativeLayout.LayoutParams ctr=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ctr.addRule(RIGHT_OF,STATUS_ICON_ID);
			ctr.addRule(LEFT_OF,SWITCH_CHAT_ICON_ID);
			ctr.addRule(CENTER_VERTICAL);
			
		}

	}
	
	
	@Override
	public void setPageFlag(int flag) {
	}

	public void setPrivateChat()
	{
		// Clearing with ~REFRESH_MASK first keeps the upper bits and stops old type bits from
		// mixing with the new ones, for example 0x0a | 0x09 would give 0x0b.
		flag&=~REFRESH_MASK;
		flag|=0x09;
	}
	
	public void setChatRoom()
	{
		flag&=~REFRESH_MASK;
		flag|=0x0a;
	}

	public void setPublicIM()
	{
		flag&=~REFRESH_MASK;
		flag|=0x0b;
	}
	
	private final void updateFlag()
	{
		// All sessions are marked inactive first, so after setActive(true) only this page's
		// session is active.
		PrincipalGroupAdapter.I().deActiveAll();
				
		if(null!=curSes)
		{
			curSes.setActive(true);
			
			
			// Session types map to flag values: 1 chat room gives 0x0a, 2 private gives 0x09, 3
			// public IM gives 0x0b, 4 group gives 0x13; any other type leaves the low byte 0.
			switch(curSes.getType())
			{
				case 1: // chat room
					flag&=~REFRESH_MASK;
					flag|=0x0a;
					break;
				case 2: // private chat
					flag&=~REFRESH_MASK;
					flag|=0x09;
					break;
				case 3: // public IM
					flag&=~REFRESH_MASK;
					flag|=0x0b;
					break;
				case 4: // group chat
					flag&=~REFRESH_MASK;
					flag|=0x13;
					break;
				default:
					flag&=~REFRESH_MASK;
					break;
			}
		}

		// Rebuilds the menu once the flag and active session are set.
		CMDWrapper.prepareMenu(0);
	}
	
	private void construct(){

		// The bottom panel is pinned to the parent bottom, and the typing line and message list
		// are placed above it by id.
		btm=new RelativeLayout(getContext());
		btm.setPadding(0, 5, 0, 0);

		btm.setBackgroundColor(Color.GRAY);
		
		btm.setId(BTM_PANEL_ID);
		btm.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams btmlp=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				
		btmlp.addRule(ALIGN_PARENT_BOTTOM);
		
		
		addView(btm, btmlp);
		
		smile=new ImageButton(StaticReg.appCtx);
		smile.setImageResource(R.drawable.bt_smileys);
		smile.setId(SMILE_ID);
		smile.setOnClickListener(this);
		

        // The sticker button exists only when the option is enabled and the session type is 2;
        // btStickers stays null otherwise, and the input layout below depends on that.
        if(OptionFlag.IsStickersButtonEnabled() && curSes != null &&
				curSes.getType() == 2) {

            btStickers = new ImageButton(StaticReg.appCtx);
            btStickers.setImageResource(R.drawable.bt_stickers);
            btStickers.setId(BT_STICKERS_ID);
            btStickers.setOnClickListener(this);
        }
		
		
		
		input=new EditText(getContext());
		input.setHint(TSLProxy.trans("Type to compose"));
		
		input.setId(INPUT_ID);
					
		input.setSingleLine();
		// Shrinks the input text to 80% of its default pixel size.
		input.setTextSize(TypedValue.COMPLEX_UNIT_PX, input.getTextSize()*0.8f);

		input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
		input.addTextChangedListener(this);
		
		// Asks the keyboard for a Send action; hardware or soft Enter is handled in
		// dispatchKeyEvent, which clicks the send button.
		input.setImeOptions(EditorInfo.IME_ACTION_SEND);
		

		if(ConfigProxy.RTL()){
			input.setGravity(Gravity.RIGHT);
		}
		
		send=new Button(getContext());
		send.setId(SEND_ID);
		
		send.setText(TSLProxy.trans("Send"));
		send.setOnClickListener(this);
		
		
		
		RelativeLayout.LayoutParams smilelp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		smilelp.addRule(ALIGN_PARENT_LEFT);
		smilelp.addRule(CENTER_VERTICAL);
		
		btm.addView(smile, smilelp);		

		RelativeLayout.LayoutParams sendlp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		sendlp.addRule(ALIGN_PARENT_RIGHT);
		sendlp.addRule(CENTER_VERTICAL);
		
		btm.addView(send, sendlp);		

		RelativeLayout.LayoutParams editlp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		editlp.addRule(LEFT_OF, SEND_ID);
		editlp.addRule(CENTER_VERTICAL);

        // The input sits right of the sticker button when it exists, otherwise right of the smiley
        // button, and always left of Send.
        if(null==btStickers)
			editlp.addRule(RIGHT_OF, SMILE_ID);
		else {
            RelativeLayout.LayoutParams lpSticker=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lpSticker.addRule(RIGHT_OF, SMILE_ID);
            lpSticker.addRule(CENTER_VERTICAL);
            btm.addView(btStickers, lpSticker);
            editlp.addRule(RIGHT_OF, BT_STICKERS_ID);
		}

		btm.addView(input, editlp);
		
		typing = new TextView(StaticReg.appCtx);
		typing.setPadding(5, 0, 5, 0);
		if(ConfigProxy.RTL())
			typing.setGravity(Gravity.RIGHT);
		
		typing.setTypeface(Typeface.DEFAULT,Typeface.ITALIC);
		typing.setTextColor(0xffaaaaaa);
		typing.getPaint().setTextSize(UIC.SMALL_FONT);
		typing.setId(TYPING_ID);

        // Long names are cut to 20 characters plus "...", so a 25-character name shows its first
        // 20 characters and then "...".
        String nick=curSes.getName();
		if(nick.length()>20)
				nick=nick.substring(0, 20).concat("...");
				
		typing.setText(String.format(TSLProxy.trans("%s is typing..."), nick));
		typing.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams tplp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		tplp.addRule(ABOVE,BTM_PANEL_ID);
		addView(typing, tplp);

		content=new UIChatScroll();

		LayoutParams panellp=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// This rule names NOTIFICATION_ID before fNotiView is added; RelativeLayout resolves rules
		// by id at layout time, so the order of addView calls here does not matter.
		panellp.addRule(BELOW, NOTIFICATION_ID);
		panellp.addRule(ABOVE, TYPING_ID);

		addView(content,panellp);
								
		
		// Setup notification view

		fNotiView = new TextView(StaticReg.appCtx);
		fNotiView.setPadding(5, 0, 5, 0);
		if(ConfigProxy.RTL())
			fNotiView.setGravity(Gravity.RIGHT);
		
		fNotiView.setTextColor(Color.WHITE);
		fNotiView.setBackgroundColor(UIC.ColorScheme2.DARK_GRAY_BG);
		fNotiView.getPaint().setTextSize(UIC.NORMAL_FONT);
		fNotiView.setId(NOTIFICATION_ID);
		
		// When the recipient is offline the bar shows the last-seen text, or stays hidden if no
		// login time is known; when online it starts hidden.
		if(null!=curSes&&!curSes.IsRecpOnline())
		{
			updateLastSeen();
		}
		else
			fNotiView.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams lpN=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lpN.addRule(ALIGN_PARENT_TOP);
		addView(fNotiView, lpN);
	}
	
	/**
	 * Picks one of three texts from the session's last login time. If it is within the past 24
	 * hours it shows "Today" with HH:mm; within 48 hours it shows "Yesterday" with HH:mm; anything
	 * older shows the full date. For example, a login 30 hours ago fails the first test but passes
	 * the second, so it shows "Yesterday". A time of 0 means unknown and hides the bar.
	 */
	private void updateLastSeen()
	{
		long lastLogin = curSes.GetLastLoginTime();
		if (lastLogin != 0) {
			String lastSeen;
			long now = System.currentTimeMillis();
			if (lastLogin >= now - gADayLong) {
				lastSeen = String.format(TSLProxy.trans("Last Seen Today %s"),
						shortFormat.format(new Date(lastLogin)));
			} else {
				if (lastLogin >= now - 2
						* gADayLong) {
					lastSeen = String.format(TSLProxy
							.trans("Last Seen Yesterday %s"),
							shortFormat.format(new Date(lastLogin)));
				} else {
					lastSeen = String.format(TSLProxy
							.trans("Last Seen %s"), longFormat
							.format(new Date(lastLogin)));
				}
			}

			fNotiView.setText(lastSeen);
			
			if(fNotiView.getVisibility()!=View.VISIBLE)
				fNotiView.setVisibility(View.VISIBLE);
		}
		else
		{
			if(fNotiView.getVisibility()!=View.GONE)
				fNotiView.setVisibility(View.GONE);
		}
	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		// The page menu is built by the session, so each session type supplies its own entries.
		return curSes.getMenu(true);
	}

	@Override
	public boolean performMenu(int menu_id) {
		// The id is looked up in the session menu, and the item's action string picks the branch
		// below. An unknown id returns false; a found item returns true even when its action
		// matches no branch.
		MoMenuItem menu=MoMenuItem.findMenuById(curSes.getMenu(false), menu_id);
		
		if(null == menu)
			return false;
		else {
			if(Util.stringEqual(menu.action,"mochatroom:SendPing"))
			{
				curSes.sendPing();
			}
            else if(Util.stringEqual(menu.action,"mochat:SendSticker"))
			{
				// The cast needs curSes to be a PrivateChat; any other session type throws
				// ClassCastException here.
				IMSelectStickerTask tk=new IMSelectStickerTask((PrivateChat) curSes);
				new StickerDialog(tk.getId()).GetDialog(MainActivity.i()).show();
			}
			else if(Util.stringEqual(menu.action,"moim:ShowHistory"))
			{
				String cmd = null;
				
				// Private chats look up history by friend id, and public IM by account type, own
				// account name and friend name; for any other session type cmd stays null and
				// nothing runs.
				if(curSes instanceof PrivateChat)
				{
					PrivateChat cht = (PrivateChat)curSes;
					int id=cht.getId();
					cmd = "mochat:ShowHistory?friendId=" + id;
				}
				else if(curSes instanceof PublicIM)
				{
					PublicIM is = (PublicIM)curSes;
					IMPrincipal mType = is.getMine(); 
					IMPrincipal fType = is.getDest();

					cmd = String.format("moim:ShowHistory?myAccountType=%d&myAccountId=%s&friendAccountId=%s", mType
							.getType(), mType.getName(), fType.getName());
				}
				if(null != cmd){					
					CMDWrapper.executeCmds(cmd, null, 4);	
				}

			}
			else if(Util.stringEqual(menu.action,"im:Exit"))
			{				
				// A chat room, type 1, is left at once without asking; other types ask first, and
				// the OK button runs EndChatTask for this page.
				if(1==curSes.getType())
				{
					curSes.removeContent(true);
					switchChat(ChatPage.CLOSE_CURRENT);
				}
				else if (content.hasActiveTransferTask()) {
					ConfirmWrapper toConfirm = new ConfirmWrapper();
		            toConfirm.title = TSLProxy.trans("Confirm");
		            toConfirm.message = TSLProxy.trans("End this session will terminate file transfer activities, and the chat history will be deleted forever, continue?");
		            EndChatTask task = new EndChatTask(this); 
		            toConfirm.okTaskId = task.getId();
		            CMDWrapper.showConfirmDialog(toConfirm, 0);
				}
				else{
					ConfirmWrapper toConfirm = new ConfirmWrapper();
		            toConfirm.title = TSLProxy.trans("Confirm");
		            if(curSes.getType()==4)
		            	toConfirm.message = TSLProxy.trans("Exit Group")+"?";
		            else
		            	toConfirm.message = TSLProxy.trans("End Chat")+"?";
		            EndChatTask task = new EndChatTask(this); 
		            toConfirm.okTaskId = task.getId();
		            CMDWrapper.showConfirmDialog(toConfirm, 0);
				}
			}
			else if(Util.stringEqual(menu.action,"im:ToBottom"))
			{
				content.fullScroll(ScrollView.FOCUS_DOWN);
			}
			else if(Util.stringEqual(menu.action,"mochatroom:SendPicture"))
			{
				new IMSendImageTask(curSes);
				ImgSrcChooser.getDialog(true).show();
			}
			else if(Util.stringEqual(menu.action,"im:SendFile"))
			{
				// Private chats that support the newer file sending use MoChatSentTask; everything
				// else uses IMSendFileTask. Either task is created just before the media picker
				// opens, and this page keeps no reference to it.
				if(curSes instanceof PrivateChat)
				{
					PrivateChat cht=(PrivateChat)curSes;
					if(cht.supportNewSendFile()){
						new MoChatSentTask(cht);
						MediaProxy.selectMedia();
					}
					else{
						new IMSendFileTask(curSes);
						MediaProxy.selectMedia();
					}
				}
				else{
					new IMSendFileTask(curSes);
					MediaProxy.selectMedia();
				}
			}
			else if(Util.stringEqual(menu.action,"im:Shortcut"))
			{
				IMPhraseTask tk=new IMPhraseTask(this);
				CMDWrapper.showPhraseDialog(tk);
			}
			else if(Util.stringEqual(menu.action,"im:Smile"))
			{
				IMPhraseTask tk=new IMPhraseTask(this);
				CMDWrapper.showSmileyDialog(tk);
			}
			else if(Util.stringEqual(menu.action,"moim:ViewProfile"))
			{
				curSes.ViewProfile();
			}
			else if(menu.action.startsWith("mochatroom:ShowPeerList")
					&& curSes.getType() == 1)
			{
				CMDWrapper.executeCmds("moapp:"+menu.action, null, 4);
			}
			else if(menu.action.equals("moim:InviteIntoGroup"))
			{
				if(curSes instanceof GroupChat)
					((GroupChat) curSes).InviteMore();
			}		
			else if(menu.action.equals("im:voip")){
				Util.ShowDialPanel(null);
			}
			else if(menu.action.equals(ACT_BLOCK_MOCHAT))
			{
				// The cast needs curSes to be a PrivateChat; the local blocked state is set before
				// the block packet is sent, and the menu is rebuilt so it shows the opposite
				// action.
				PrivateChat chat=(PrivateChat) curSes;
				chat.SetBlocked(true);
				MonetPacket packet=PrivateChatPayload.genBlock(chat.getId());
				NetworkProxy.i().sendPacket(packet);
				
				CMDWrapper.prepareMenu(0);
			}
			else if(menu.action.equals(ACT_UNBLOCK_MOCHAT))
			{
				PrivateChat chat=(PrivateChat) curSes;
				chat.SetBlocked(false);
				MonetPacket packet=PrivateChatPayload.genUnblock(chat.getId());
				NetworkProxy.i().sendPacket(packet);
								
				CMDWrapper.prepareMenu(0);
			}
			else if(menu.action.equals(ACT_BLOCK_IM))
			{
				// Blocking a public IM contact finds the owning account through the contact's
				// parent id and sends genBlock with true; unblocking below sends false.
				IMPrincipal dest = ((PublicIM) curSes).getDest();
				String frId = dest.getParentId();
				AccountPrincipal account = IMAccountAdapter.i().getAccount(
						frId);
				MonetPacket packet = IMPayload.genBlock(account, dest
						.getName(), true);
				NetworkProxy.i().sendPacket(packet);
				CMDWrapper.prepareMenu(0);
			}
			else if(menu.action.equals(ACT_UNBLOCK_IM))
			{
				IMPrincipal dest = ((PublicIM) curSes).getDest();
				String frId = dest.getParentId();
				AccountPrincipal account = IMAccountAdapter.i().getAccount(
						frId);
				MonetPacket packet = IMPayload.genBlock(account, dest
						.getName(), false);
				NetworkProxy.i().sendPacket(packet);
				CMDWrapper.prepareMenu(0);
			}
			else if(menu.action.equals(ACT_DELETE_MOCHAT))
			{
				int pid=((PrivateChat) curSes).getId();
				String cmd=String.format("%s?usrId=%d", "mochat:DeleteFriend", pid);
				CMDWrapper.executeCmds(cmd, null, 4);
			}
			else if(menu.action.equals(ACT_DELETE_IM))
			{
				IMPrincipal dest = ((PublicIM) curSes).getDest();
				// The command parameters are joined with a tab character, not "&".
				String cmd="moim:DelContact?accountId="+dest.getParentId()
				+"\tusrId="+dest.getUID();
				CMDWrapper.executeCmds(cmd, null, 4);
			}
			else if(menu.action.startsWith("moim:ViewGroupFriends"))
			{
				CMDWrapper.executeCmds("moapp:"+menu.action, null, 4);
			}
			else if(menu.action.startsWith("http://"))
			{
				CMDWrapper.executeCmds("moapp:"+menu.action, null, 4);
			}
			
			
			return true;
		}

	}

	@Override
	public boolean rightMenu() {
		// In a chat room the back key asks whether to quit, keep or cancel; for other sessions it
		// goes back at once and then toggles saving of unsaved chat history.
		if(curSes.getType()==1)
		{
			QuitChatSessionTask task = new QuitChatSessionTask(this);
			ThreeOptionDialog.getDialog(task.getId(),
					TSLProxy.trans("Quit"),
					TSLProxy.trans("Do you want to quit the chat session or keep?"),
					TSLProxy.trans("Quit"),TSLProxy.trans("Keep"),TSLProxy.trans("Cancel") );
		}
		else{
			CMDWrapper.executeCmds(".back()",null, 2);
			if(null!=curSes)
				CMDWrapper.ToggleSaveDirtyChatHistory();
		}
		return true;
	}

	@Override
	
	public int getPageFlag() {
		return flag;
	}


	@Override
	public void clear()
	{
		// Teardown order: stop observer and typing callbacks, tell the peer typing stopped, detach
		// and deactivate the session, then empty the list and let the adapter update its session
		// list. The page cannot be reused afterwards because curSes is null.
		if(null!=observ)
		{
			PrincipalGroupAdapter.I().unregisterDataSetObserver(observ);
			observ=null;
		}
		
		if(null!=input)
			input.removeTextChangedListener(this);
		
		if(null!=curSes)
		{			
			curSes.UpdateChatPageRef(this, true);
			
			// Typing state 2 means stopped, as in afterTextChanged, which sends it when the input
			// becomes empty.
			curSes.sendTyping((byte) 2);
			curSes.updateTyping((byte) 2);			
			
			curSes.setActive(false);
			curSes.clearViews();
			curSes=null;
		}

		if(null!=content)
			content.rmContent();
		
		PrincipalGroupAdapter.I().OnChatsessionUpdated(false,true);
	}

	@Override
	public String getTitle() {
		return curSes!=null?curSes.getName():null;
		
	}
	
	/**
	 * Bit 0x01 in mode rebuilds the typing line, last-seen bar and the whole message list; other
	 * bits are read only without it. For example, mode 0x42 redraws delivery status and the tab
	 * but not transfers, and mode 0x43 does a full rebuild only. Input focus is saved first and
	 * restored after, since rebuilding views can take focus away from the input.
	 */
	public void refresh(int mode)
	{
		boolean flag = input.hasFocus();
		
		if((mode&1)==1)
		{
			updateTab();			
			updateMsg(mode);
		}
		else
		{
			if(UPDATE_DELIVER_STATUS==
				(UPDATE_DELIVER_STATUS&mode))
			{
				updateDeliverStatus();
			}
			if(UPDATE_TRANSFER_BLOCK==
				(UPDATE_TRANSFER_BLOCK&mode))
			{
				content.updateTransfer();
			}
			
			if(REFRESH_TABS==(REFRESH_TABS&mode))
				updateTab();
		}
		if(flag)
			input.requestFocus();
	}
	
	protected final void updateDeliverStatus()
	{
		content.refresh();
	}

	public final void stopTransfer(){
		content.stopTransfer();
	}

	protected void updateTab()
	{
		// Nothing updates until the session has a session id.
		if(null!=curSes&&null!=curSes.getSId())
		{
			boolean isTyping=curSes.isTyping();
			if(isTyping)
				typing.setVisibility(View.VISIBLE);
			else
				typing.setVisibility(View.GONE);
			
			if(curSes.IsRecpOnline())
			{
				if(fNotiView.getVisibility()!=View.GONE)
					fNotiView.setVisibility(View.GONE);
			}
			else
			{
				updateLastSeen();
			}
		}
	}
	
	/**
	 * Only bit 0x01 causes any work. The list is emptied and refilled from the session's full
	 * message list. It holds that list's lock so code synchronizing on the same list cannot change
	 * it during the loop, then forces a scroll to the bottom.
	 */
	protected void updateMsg(int mode)
	{
		if(null!=curSes)
		{
			if((mode&1)==1)
			{
				content.rmContent();
				
				ArrayList<AChatMessage> msgs=curSes.getAllMsg();
				
				synchronized(msgs){
					
					for(AChatMessage chat:msgs)
					{
						content.addContent(chat);
					}	
				}
				
				autoScroll(true);
			}
		}
	}

	/**
	 * Acts only when (cid & 0x03) equals CLOSE_CURRENT; any other value does nothing. The typing
	 * listener is removed before the session ends so no further typing packets go out. A chat
	 * room, type 1, stays in the adapter and the previous page is reloaded after going back; other
	 * types are removed from the adapter. curSes is nulled, so later handlers see no session.
	 */
	public final void switchChat(int cid){
		

		if(CLOSE_CURRENT==(SWITCH_MASK&cid))
		{			
			input.removeTextChangedListener(this);

			curSes.sendTyping((byte) 2);
			curSes.updateTyping((byte) 2);	
			
			curSes.end();
			
			boolean islastsession=false;

			if(curSes.getType()==1)
			{
				islastsession=true;
			}

			if(!islastsession)
				PrincipalGroupAdapter.I().rmSession(curSes.getSId(),true);
			
			curSes.UpdateChatPageRef(this, true);
			curSes=null;
			
			CMDWrapper.historyBack(0);
			if(islastsession)
				CMDWrapper.executeCmds(".reload()", null, 0);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean handled;

		// Enter while the input has focus sends the message on key down and also consumes the
		// matching key up, so the key never reaches the single-line EditText's default handling.
		if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER&&input.hasFocus())
		{
			if(event.getAction()==KeyEvent.ACTION_DOWN)
			{
				send.performClick();
				input.requestFocus();
			}
			handled=true;
		}
		else
			handled=super.dispatchKeyEvent(event);
		return handled;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if(null!=curSes)
		{
			if(s.length()>0)
			{
				curSes.sendTyping((byte) 1);
			}
			else{
				curSes.sendTyping((byte) 2);
			}			
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Whenever the height offered to the page differs from the message list's current height,
		// for example when the keyboard opens, it scrolls to the bottom only if the list is
		// already at the bottom.
		int offset = content.getHeight();
		int sSize =MeasureSpec.getSize(heightMeasureSpec);
		
		if (offset != sSize) {
			autoScroll(false);
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}



	@Override
	public void onClick(View view) {
		int id=view.getId();
		
		if(id==SEND_ID)
		{
			// Blank text is ignored. The input is cleared before sending, and that clear fires
			// afterTextChanged with an empty text, which already sends typing state 2 before the
			// explicit call below.
			String txt=input.getText().toString();
			if(!Util.isEmpty(txt))
			{
				input.setText("");
				if(null!=curSes)
				{
					curSes.sendTextMsg(txt);
					curSes.sendTyping((byte) 2);
				}
						
			}
		}
		else if(SMILE_ID==id)
		{
			IMPhraseTask tk=new IMPhraseTask(this);
			CMDWrapper.showSmileyDialog(tk);
		}
        else if(BT_STICKERS_ID==id &&
				null != curSes &&
				curSes instanceof PrivateChat)
		{
				PrivateChat mochat = (PrivateChat)curSes;
				IMSelectStickerTask tk=new IMSelectStickerTask(mochat);
				new StickerDialog(tk.getId()).GetDialog(MainActivity.i()).show();
		}
	}


	@Override
	public void run() {
		
		boolean flag = input.hasFocus();
		
		content.fullScroll(ScrollView.FOCUS_DOWN);
		
		if(flag)
			input.requestFocus();
		
		invalidate();
	}
	
	/**
	 * With force it always scrolls to the bottom. Otherwise it scrolls only when the view already
	 * reaches the end. For example, with full height 1200 and visible height 500, scrollY 700
	 * gives 1200 and scrolls, while scrollY 600 gives 1100 and does not. A full height of 0 means
	 * content is not yet laid out, so a new layout is requested first.
	 */
	public final void autoScroll(boolean force){
		if(content.getFullHeight()==0)
		{
			requestLayout();
			forceLayout();
			invalidate();
		}
		
		if(force)
			post(this);
		else{
			int curOffset = content.getScrollY()+content.getMeasuredHeight();
			if(content.getFullHeight()<=curOffset)
				post(this);
		}
	}

	/**
	 * Private codes that tell handleUITask which work a UITask carries; only their distinctness
	 * matters.
	 */
	private static final int MSG_UPDATE_MSG=0x3039,MSG_UPDATE_MSG_SCROLL=0x303a,
		MSG_REBUILD=0x303b;
	
	/**
	 * Can be called from outside the UI path; the message is posted as a UITask and added in
	 * handleUITask, with a forced scroll or one only if the list is at the bottom.
	 */
	public final void UpdateMsg(AChatMessage msg,boolean autoScroll){
		if(autoScroll)
			new UITask(this,MSG_UPDATE_MSG_SCROLL).Post(msg);
		else
			new UITask(this,MSG_UPDATE_MSG).Post(msg);
		
	}
	
	public final void RebuildContents(){
		new UITask(this,MSG_REBUILD).Post(null);
	}

	@Override
	public void handleUITask(int what, Object obj) {
		if(what==MSG_UPDATE_MSG){
			AChatMessage m=(AChatMessage) obj;
			content.addContent(m);
			autoScroll(false);
		}
		else if(what==MSG_UPDATE_MSG_SCROLL){
			AChatMessage m=(AChatMessage) obj;
			content.addContent(m);
			autoScroll(true);
		}
		else if(what==MSG_REBUILD){
			updateMsg(1);
		}
	}
	
	/**
	 * Updates only when ssid equals the current session's id, so updates for other sessions are
	 * ignored; the session id must be non-null here.
	 */
	public void UpdateTab(String ssid){
		if(null!=curSes&&curSes.getSId().equals(ssid))
			updateTab();
	}
	
	public class MyObserver extends DataSetObserver
	{
		@Override
		public void onChanged() {
			updateTab();
		}
	}

	@Override
	public void RequestInitFocus() {
		// Initial focus goes to the message list, searching downward.
		content.requestFocus(FOCUS_DOWN,null);
	}

	@Override
	public void OnAttached() {
		// Scrolls to the newest message each time the page is attached, since the list may have
		// been filled before it was laid out.
		autoScroll(true);
	}


}
