/*
 * Shows chat messages as a scrolling vertical list of blocks. addContent turns each valid message
 * into a block via toView, inserting a time-line row first when the gap since the last block is
 * large. It also indexes some blocks for later use: outgoing type-256 blocks by message id for
 * delivery updates, and category-3 transfer blocks in transList for refresh, cancel and activity
 * checks.
 */
package fentario.android.IM.msg;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import fentario.android.StaticReg;
import fentario.android.mochat.TransferTask;

public class UIChatScroll extends ScrollView {
	private LinearLayout content = null;
	/**
	 * Created lazily on the first outgoing type-256 message, and null until then.
	 */
	private HashMap<Long, UIUnitBlock> mapIdToUI = null;
	private ArrayList<UITransferBlock> transList = new ArrayList<UITransferBlock>();
	public UIChatScroll(){
		super(StaticReg.appCtx);
		this.setBackgroundColor(0x22888888);
		this.content = new LinearLayout(StaticReg.appCtx);
		this.content.setOrientation(LinearLayout.VERTICAL);
		this.addView(this.content);
	}
	public final void updateDeliverStatus(int id){
		if(null != mapIdToUI){
			// The int id widens to long, so it matches the Long keys written by addContent.
			UIUnitBlock ui = mapIdToUI.get(Long.valueOf(id));
			if(null != ui)
				ui.refresh();
		}
	}
	public final void refresh(){
		int cnt = content.getChildCount();
		for(int i=0;i<cnt;i++){
			View v = this.content.getChildAt(i);
			if(v instanceof UIUnitBlock){
				((UIUnitBlock)v).refresh();
			}
		}
	}
	public final void updateTransfer(){
		for(UITransferBlock ui : this.transList){
			ui.refresh();
		}
	}
	public final void stopTransfer(){
		synchronized(this.transList){
			for(UITransferBlock u : this.transList){	
				TransferTask tk = u.getTask();
				// Cancels only tasks that have not already finished.
				if(!tk.isOver())
					tk.cancel();
			}
		}
	}
	public boolean hasActiveTransferTask(){
		boolean rs = false;
		for(UITransferBlock u : this.transList){
			if(!u.getTask().isOver()){
				rs = true;
				break;
			}
		}
		return rs;
	}
	public final synchronized void rmContent(){
		this.content.removeAllViews();
	}
	public final synchronized void addContent(AChatMessage msg){
		if((null == msg)||(!msg.isValid()))
			return;
		int tp = msg.getType(); 
		boolean incoming = msg.isIncoming();
		// Only a block that is the very last child counts. If the last child is a time line or
		// another view, last is null and a new time line is added; e.g. a gap of 300001 adds a
		// line, while exactly 300000 does not.
		UIUnitBlock last = getUIUnit ();
		// start a new time line when more than five minutes passed since the last block
		if(null == last || 300000L < msg.getTime() - last.getTimeStamp())
			this.content.addView(new UITimeLine(msg.getTime(),this.getContext()));
		UIUnitBlock ui = msg.toView(0);
		if(null != ui){
			this.content.addView(ui);
			if(256 == tp && !incoming){
				if(null == mapIdToUI)
					mapIdToUI = new HashMap<Long, UIUnitBlock>();
				mapIdToUI.put(msg.getMsgId(), ui);
			}
			if(3 == msg.getCategory()){
				if(ui instanceof UITransferBlock)
					this.transList.add((UITransferBlock)ui);
			}
		}
	}
	private final UIUnitBlock getUIUnit (){
		int cnt = content.getChildCount ();
		View v = null;
		if(cnt>0)
			v = content.getChildAt(cnt-1);
		return (null == v || !(v instanceof UIUnitBlock))?null:(UIUnitBlock)v;
	}
	/**
	 * Unlike rmContent, this also detaches the inner layout from the scroll view itself.
	 */
	public final void clear(){
		this.content.removeAllViews();
		this.removeAllViews();
	}
	/**
	 * Height of the inner layout from the last measure pass, so it is meaningful only after
	 * layout.
	 */
	public final int getFullHeight(){
		return this.content.getMeasuredHeight();
	}
}
