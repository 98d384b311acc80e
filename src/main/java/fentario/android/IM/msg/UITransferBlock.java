package fentario.android.IM.msg;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.StringUtils;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.mochat.TaskCenter;
import fentario.android.mochat.TransferTask;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.FileTransferPayload;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

/*file/image transfer*/
public class UITransferBlock extends UIUnitBlock implements View.OnClickListener{
	
	/**
	 * View ids for the action buttons; onClick dispatches on these, so each must be unique within
	 * the block. AVATOR_ID also anchors the RIGHT_OF rule for the bubble.
	 */
	private static final int REJECT_ID=0xFFEE03;
	private static final int ACCEPT_ID=0xFFEE02;
	private static final int CANCEL_ID=0xFFEE01;
	private static final int VIEW_ID=0xFFEE05;
	private static final int RESUME_ID=0xFFEE06;
	private static final int AVATOR_ID=0xEF03;
	
	/**
	 * genContent positions content relative to IMAGE_PANEL_ID. Every text or progress top view
	 * takes TOP_VIEW_ID so the bottom view can be placed below it.
	 */
	private static final int IMAGE_PANEL_ID=0xEF01;
	private static final int TOP_VIEW_ID=0xEF02;
	private static final int PADDING=5;
	
	public static final String SEND_REQUEST						=TSLProxy.trans("Waiting...");
	public static final String REPLY_REQUEST					=TSLProxy.trans("%s would like to send you a file.");
	public static final String TASK_CANCEL						=TSLProxy.trans("%s have cancelled the file transfer.");
	public static final String TASK_FAILED						=TSLProxy.trans("The file transfer failed.");
	public static final String TASK_SUCCESS						=TSLProxy.trans("%s have sent a file to %s.");	
	public static final String SEND_SUCCESS						=TSLProxy.trans("The file has been sent to %s successfully.");
	public static final String RECEIVE_SUCCESS					=TSLProxy.trans("You have received 1 file from %s.");
	public static final String SEND_TRANSFER					=TSLProxy.trans("Sending 1 file to %s.");
	public static final String RECEIVED_TRANSFER				=TSLProxy.trans("Receiving 1 file from %s.");
	public static final String TASK_REJECT						=TSLProxy.trans("%s rejected the file transfer.");
	public static final String PEER_OFFLINE						=TSLProxy.trans("Friend is not available.");
	public static final String TIME_OUT							=TSLProxy.trans("Operation timeout.");
	public static final String RESUME_UPLOAD					=TSLProxy.trans("Resume the file transfer.");
	public static final String SAVED_PATH						=TSLProxy.trans("The file %s has been saved to your exteral storage.");
	public static final String NOT_SUPPORT                    	=TSLProxy.trans("The file type is not supported by the peer device.");
	
	public static final String CANCELLED						=TSLProxy.trans("Cancelled.");
	public static final String LOCAL_CANCELLED					=TSLProxy.trans("Locally Cancelled.");
	public static final String REMOTE_CANCELLED					=TSLProxy.trans("Remotely Cancelled.");
	public static final String COMPLETED                      	=TSLProxy.trans("Finished.");
	public static final String FAILED                      		=TSLProxy.trans("Failed.");
	public static final String REJECTED                      	=TSLProxy.trans("Rejected.");
	
	private RelativeLayout panel=new RelativeLayout(getContext());
	
	private LinearLayout imgPanel=null;
	private ImageView preview=null;
	private TextView size=null;
	private View topView=null;
	private View btmView=null;
	private boolean fIsIncoming=false;
	private ProgressBar progress=null;
	
	
	/**
	 * Status the current content was built for. It starts at 0, and refresh always rebuilds for
	 * status 0 anyway.
	 */
	private byte preStatus=0;
	private ImageView avator=null;
	private TransferTask tk=null;
	
	
	/**
	 * The layout is built and refreshed only when the task id resolves. Otherwise tk stays null
	 * and the block has no children.
	 */
	public UITransferBlock(MoChatTransferMessage msg) {
		super(msg,StaticReg.appCtx);
		tk=TaskCenter.i().findTaskById(msg.getTaskID());
		if(tk!=null){
			genLayout();
			refresh();
		}
	}

	
	private final void createImgPanel(){
		imgPanel=new LinearLayout(getContext());
		imgPanel.setOrientation(LinearLayout.VERTICAL);
		preview=new ImageView(getContext());
		preview.setAdjustViewBounds(true);
		// Caps the preview width at a quarter of the screen, e.g. 480 px wide gives 120 px.
		preview.setMaxWidth(SystemProxy.getScreenW()*1/4);
		byte[] bmp=tk.getPreview();
		if(bmp!=null)
			preview.setImageBitmap(UIUtil.decode(bmp));
		else{
			String mimeType=tk.getMime();
			if(StringUtils.isEmpty(mimeType))
				preview.setImageResource(R.drawable.file);
			else
			{
				//TODO for other multimedia
				preview.setImageResource(R.drawable.file);
			}
		}
		
		size=new TextView(getContext());
		size.setGravity(Gravity.CENTER);
		// Shows the size as, for example, "(12 KB)".
		String tmp=String.format("(%d KB)", tk.getKBLength());
		size.getPaint().setTextSize(UIC.SMALL_FONT);
		size.setText(tmp);
		size.setTextColor(Color.BLACK);
		
		imgPanel.addView(preview);
		imgPanel.addView(size);
	}
	
	public final TransferTask getTask() {
		return tk;
	}

	private void genLayout(){
		createImgPanel();
		imgPanel.setId(IMAGE_PANEL_ID);
		LayoutParams lpMain=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LayoutParams lpImgPanel=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Type 1 is laid out as outgoing and type 2 as incoming. Any other type gets no side
		// padding or background, and fIsIncoming stays false.
		switch(tk.getType()){
		case 1:		//outgoing file
			// A left padding of a quarter of the screen pushes the bubble right, e.g. 120 px on a
			// 480 px screen.
			escapeLeftSpace(SystemProxy.getScreenW()/4);
			lpMain.addRule(ALIGN_PARENT_RIGHT);
			panel.setBackgroundResource(R.drawable.out_bubble);
			
			imgPanel.setPadding(PADDING, PADDING, PADDING, PADDING);
			lpImgPanel.addRule(ALIGN_PARENT_TOP);
			lpImgPanel.addRule(ALIGN_PARENT_RIGHT);
			fIsIncoming=false;
			break;
		case 2:		//incoming file
			int _avator_Size=UIC.getBigAvatarWidth();
			panel.setBackgroundResource(R.drawable.in_bubble);
			// The avatar sits on the left, so its default width is taken off the quarter-screen
			// right padding.
			escapeRightSpace(SystemProxy.getScreenW()/4-UIC.getDefAvatarWidth());
			avator=UIUnitBlock.initImage(false);
			avator.setBackgroundResource(R.drawable.im_avatar_picture_border_normal);
			avator.setId(AVATOR_ID);
			avator.setImageBitmap(refMsg.getSenderAvator());
			LayoutParams lpAvator=new LayoutParams(_avator_Size,_avator_Size);
			lpAvator.addRule(ALIGN_PARENT_LEFT);
			addView(avator,lpAvator);
			
			// This depends on the avatar already having AVATOR_ID; the bubble is placed to its
			// right.
			lpMain.addRule(RIGHT_OF,AVATOR_ID);
			imgPanel.setPadding(PADDING, PADDING, PADDING, PADDING);
			lpImgPanel.addRule(ALIGN_PARENT_LEFT);
			lpImgPanel.addRule(ALIGN_PARENT_TOP);
			fIsIncoming=true;
			break;
		}
		
		
		panel.addView(imgPanel,lpImgPanel);
		addView(panel,lpMain);
	}
	
	@Override
	public final void refresh(){
		byte s=tk.getStatus();
		if(s==0 || s!=preStatus){
			switch(s){
				case 1:
					genLocalCancel();
					break;
				case 2:
					genSuccess();
					break;
				case 11:
					genStatusError();
					break;
				case 3:
					genStatusFailed();
					break;
				case 4:
					genReject();
					break;
				case 5:
					genTransfering();
					break;
				case 6:
					genRemoteCancel();
					break;
				case 7:
					genOffline();
					break;
				case 8:
					genTimeOut();
					break;
				case 9:
					genResumeDownload();
					break;
				case 10:
					genResumeUpload();
					break;
				case 0:
					genWaitReply();
					break;
				case 12:
					genNotSupport();
					break;	
			}
			// Recorded after building, so the next refresh with the same status takes the
			// progress-only path.
			preStatus=s;
			requestLayout();
			postInvalidate();
		}else 
			if(s==5){
				updateProgress(tk.getProgress());
		}
	}
	
	
	/**
	 * The progress bar exists only after genTransfering has run. Before that this is a no-op.
	 */
	private final void updateProgress(int progressValue){
		if(progress!=null){
			progress.setProgress(progressValue);
			progress.postInvalidate();
		}
	}

	@Override
	public void onClick(View view) {
		MonetPacket pkt=null;
		final int id=view.getId();
		switch(id){
			case CANCEL_ID:
				// Cancel tells the peer, then marks the task as status 1, which shows as locally
				// cancelled.
				pkt=FileTransferPayload.genCancel(tk.getTaskIdStr(),tk.getFileUid());
				NetworkProxy.i().sendPacket(pkt);
				tk.setStatus((byte)1);
				CMDWrapper.updateChat(32);
				break;
			case ACCEPT_ID:
				// Accept replies with 1, switches to transferring, then starts the task. The
				// status is set before process() runs.
				pkt=FileTransferPayload.genReplyRequest(tk.getTaskIdStr(),tk.getFileUid(),(byte)1);
				NetworkProxy.i().sendPacket(pkt);
				tk.setStatus((byte)5);
				tk.process();
				CMDWrapper.updateChat(32);
				break;
			case REJECT_ID:
				// Reject replies with 2 but marks the task status 1, so it shows as locally
				// cancelled rather than rejected.
				pkt=FileTransferPayload.genReplyRequest(tk.getTaskIdStr(),tk.getFileUid(),(byte)2);
				NetworkProxy.i().sendPacket(pkt);
				tk.setStatus((byte)1);
				CMDWrapper.updateChat(32);
				break;
			case VIEW_ID:
				boolean _ok=false;
				// Any exception here, or no activity able to handle the intent, leaves _ok false
				// and falls through to the alert.
				try{
				String mimeType=tk.getMime();
				File file=new File(tk.getFullPath());
				Intent intent=new Intent(Intent.ACTION_VIEW);
				// Without a MIME type only the file URI is set, and the system infers the type.
				if(StringUtils.isEmpty(mimeType))
					intent.setData(Uri.fromFile(file));
				else
					intent.setDataAndType(Uri.fromFile(file),mimeType);
					if(Util.QueryActivities(getContext(), intent).size()>0){
					MainActivity.i().startActivity(intent);
					_ok=true;
				}
				}catch(Throwable e){}				
				if(!_ok){
					String msg=String.format(TSLProxy.trans("Can not open \"%s\""), tk.getFullPath());
					CMDWrapper.showAlert(msg);
				}
				break;
			case RESUME_ID:
				// Resume reprocesses the same task; its status is expected to change through the
				// task itself.
				tk.process();
				CMDWrapper.updateChat(32);
				break;
		}
	}
	
	private final void genResumeDownload(){
		Button btn=new Button(getContext(), null,android.R.attr.buttonStyleSmall);
		btn.setText(TSLProxy.trans("Resume"));
		btn.setId(RESUME_ID);
		btn.setOnClickListener(this);
		
		// Decline here uses CANCEL_ID, so it sends a cancel packet, not a reject reply.
		Button cbtn=new Button(getContext(), null,android.R.attr.buttonStyleSmall);
		cbtn.setText(TSLProxy.trans("Decline"));
		cbtn.setId(CANCEL_ID);
		cbtn.setOnClickListener(this);
		
		genContent(btn, cbtn);
	}
	
	private final void genResumeUpload(){
		Button btn=new Button(getContext(), null,android.R.attr.buttonStyleSmall);
		btn.setText(TSLProxy.trans("Resume"));
		btn.setId(RESUME_ID);
		btn.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
		btn.setOnClickListener(this);
		
		Button cbtn=new Button(getContext(), null,android.R.attr.buttonStyleSmall);
		cbtn.setText(TSLProxy.trans("Decline"));
		cbtn.setId(CANCEL_ID);
		cbtn.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
		cbtn.setOnClickListener(this);
		
		genContent(btn, cbtn);
		
	}
	
	private final void genTimeOut(){
		TextView can=UIUnitBlock.initText();
		can.setTextColor(Color.DKGRAY);
		can.setText(TIME_OUT);
		can.setId(TOP_VIEW_ID);
		genContent(can, null);
	}
	
	private final void genOffline(){
		TextView can=UIUnitBlock.initText();
		can.setTextColor(Color.DKGRAY);
		can.setText(PEER_OFFLINE);
		can.setId(TOP_VIEW_ID);
		genContent(can, null);
	}
	
	private final void genNotSupport(){
		TextView can=UIUnitBlock.initText();
		can.setTextColor(Color.RED);
		can.setText(NOT_SUPPORT);
		can.setId(TOP_VIEW_ID);
		genContent(can, null);
	}
	
	/**
	 * Status 11 shows FAILED in black. Status 3 does the same in red. Both offer View/Open only
	 * for type 1.
	 */
	private final void genStatusError(){
		
		
		TextView can=UIUnitBlock.initText();
		can.setTextColor(Color.BLACK);
		can.setText(FAILED);
		can.setId(TOP_VIEW_ID);
		Button btnView=null;
		if(tk.getType()==1){
			String mimeType=tk.getMime();
			btnView=new Button(getContext(), null,android.R.attr.buttonStyleSmall);
			btnView.setId(VIEW_ID);
			btnView.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
			btnView.setOnClickListener(this);
			if(!StringUtils.isEmpty(mimeType))
				btnView.setText(TSLProxy.trans("View"));
			else
				btnView.setText(TSLProxy.trans("Open"));
		}
		genContent(can, btnView);
	}
	
	private final void genTransfering(){
		// The bar is kept across rebuilds so it is not recreated when this status is re-entered.
		// Max 100 means the task's progress reads as a percentage, e.g. 50 draws half full.
		if(progress==null){
			progress = new ProgressBar(getContext(),null,android.R.attr.progressBarStyleHorizontal);
			progress.setIndeterminate(false);
			progress.setId(TOP_VIEW_ID);
			progress.setMax(100);
		}
		
		Button btnCancel=new Button(getContext(), null,android.R.attr.buttonStyleSmall);
		btnCancel.setText(TSLProxy.trans("Cancel"));
		btnCancel.setId(CANCEL_ID);
		btnCancel.setOnClickListener(this);
		
		// Progress is set before the bar is re-added, so it never appears with a stale value.
		updateProgress(tk.getProgress());
		
		genContent(progress, btnCancel);	
	}
	
	private final void genStatusFailed(){
		
		
		TextView can=UIUnitBlock.initText();
		can.setTextColor(Color.RED);
		can.setText(FAILED);
		can.setId(TOP_VIEW_ID);
		Button btnView=null;
		if(tk.getType()==1){
			String mimeType=tk.getMime();
			btnView=new Button(getContext(), null,android.R.attr.buttonStyleSmall);
			btnView.setId(VIEW_ID);
			btnView.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
			btnView.setOnClickListener(this);
			if(!StringUtils.isEmpty(mimeType))
				btnView.setText(TSLProxy.trans("View"));
			else
				btnView.setText(TSLProxy.trans("Open"));
		}
		genContent(can, btnView);
		
	}
	
	private final void genRemoteCancel(){
		TextView can=UIUnitBlock.initText();
		can.setText(REMOTE_CANCELLED);
		can.setTextColor(Color.BLACK);
		can.setId(TOP_VIEW_ID);
		
		genContent(can, null);
	}
	
	private final void genSuccess(){
		if(tk.getType()==1){
		}
		
		TextView can=UIUnitBlock.initText();
		can.setText(COMPLETED);
		can.setTextColor(Color.BLACK);
		can.setId(TOP_VIEW_ID);
		
		String mimeType=tk.getMime();
		Button btnView=new Button(getContext(), null,android.R.attr.buttonStyleSmall);
		btnView.setId(VIEW_ID);
		btnView.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
		btnView.setOnClickListener(this);
		if(!StringUtils.isEmpty(mimeType))
			btnView.setText(TSLProxy.trans("View"));
		else
			btnView.setText(TSLProxy.trans("Open"));

		genContent(can, btnView);
		
	}
	
	private final void genReject(){
		
		TextView can=UIUnitBlock.initText();
		can.setTextColor(Color.BLACK);
		can.setText(REJECTED);
		can.setId(TOP_VIEW_ID);
		genContent(can, null);
		
	}
	
	private final void genLocalCancel(){
		TextView can=UIUnitBlock.initText();
		can.setText(LOCAL_CANCELLED);
		can.setTextColor(Color.BLACK);
		can.setId(TOP_VIEW_ID);
		genContent(can, null);
		
	}
	
	
	/**
	 * Replaces the previous top/bottom pair. The top view aligns with the image panel's top on the
	 * side away from the image. The bottom view sits below it and spans the same width. The bottom
	 * view anchors on the top view's id, which may be a button id such as ACCEPT_ID or RESUME_ID.
	 * A null bottom view adds only the top.
	 */
	private final void genContent(View top,View btm){
		if(topView!=null)
			panel.removeView(topView);
		if(btmView!=null)
			panel.removeView(btmView);
		
		topView=top;
		btmView=btm;
		
		LayoutParams lpTop=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lpTop.addRule(RelativeLayout.ALIGN_TOP,IMAGE_PANEL_ID);
		lpTop.topMargin=PADDING;
		lpTop.bottomMargin=PADDING;
		lpTop.leftMargin=PADDING;
		lpTop.rightMargin=PADDING;
		if(fIsIncoming){
			lpTop.addRule(RelativeLayout.RIGHT_OF,IMAGE_PANEL_ID);
			lpTop.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		else{
			lpTop.addRule(RelativeLayout.LEFT_OF,IMAGE_PANEL_ID);
			lpTop.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
				
		
		panel.addView(topView, lpTop);
		if(btmView!=null){
			LayoutParams lpBtm=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lpBtm.addRule(RelativeLayout.BELOW,topView.getId());
			lpBtm.addRule(RelativeLayout.ALIGN_LEFT,topView.getId());
			lpBtm.addRule(RelativeLayout.ALIGN_RIGHT,topView.getId());
			panel.addView(btmView, lpBtm);
		}
		panel.invalidate();
	}
	
	/**
	 * The sending side sees a waiting note with Cancel. Any other type gets Accept and Decline.
	 */
	private final void genWaitReply(){
		boolean send=true;
		if(tk.getType()!=1)
			send=false;
		
		if(send){
			TextView txt=new TextView(getContext());
			txt.setId(TOP_VIEW_ID);
			txt.setText(SEND_REQUEST);
			txt.setTextColor(Color.BLACK);
			
			Button btn=new Button(getContext(), null,android.R.attr.buttonStyleSmall);
			btn.setText(TSLProxy.trans("Cancel"));			
			btn.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);			
			btn.setId(CANCEL_ID);
			btn.setOnClickListener(this);
			
			genContent(txt, btn);
		}
		else{
			Button btn=new Button(getContext(), null,android.R.attr.buttonStyleSmall);
			btn.setText(TSLProxy.trans("Accept"));			
			btn.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);			
			btn.setId(ACCEPT_ID);
			btn.setOnClickListener(this);
			
			Button cbtn=new Button(getContext(), null,android.R.attr.buttonStyleSmall);
			cbtn.setText(TSLProxy.trans("Decline"));	
			cbtn.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
			cbtn.setId(REJECT_ID);
			cbtn.setOnClickListener(this);	
			
			genContent(btn, cbtn);
			
		}		
	}

}
