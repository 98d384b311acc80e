/*
 * An Android Button built on the shared application context and made focusable at creation. It
 * passes draw and focus events to an optional INativeViewCallbackHandler. Each event is sent only
 * when the handler's getCallbackFlags includes that event's bit. It also holds the index rank for
 * MoButton.
 */
package fentario.android.smartview.items;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.Button;

import fentario.android.StaticReg;

public class MoButtonView extends Button {

	protected int fIndexRank;
	private INativeViewCallbackHandler fNativeCallbackHandler = null;
	
	public MoButtonView() {
		super(StaticReg.appCtx);
		setFocusable(true);
	}
	        
    //flag 1: draw callback
    @Override
    protected void onDraw(Canvas canvas) {
    	// The handler runs before super.onDraw, so anything it draws on the canvas ends up under
    	// the button's own background and text.
    	if(fNativeCallbackHandler != null){
    		if((fNativeCallbackHandler.getCallbackFlags() & INativeViewCallbackHandler.ON_DRAW) == INativeViewCallbackHandler.ON_DRAW){
    			Object[] _args = {canvas};
    			fNativeCallbackHandler.OnNativeCallback(INativeViewCallbackHandler.ON_DRAW, _args);
    		}
    	}
    	super.onDraw(canvas);
    }
    
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		return super.onTouchEvent(event);
	}

    //flag 2: focus change callback
    @Override
    protected void onFocusChanged(boolean focused, int direction,Rect previouslyFocusedRect) {
    	// super runs first, so the view's focus state is already updated when the handler is told.
    	super.onFocusChanged(focused, direction, previouslyFocusedRect);	
    	if(fNativeCallbackHandler != null){
    		if((fNativeCallbackHandler.getCallbackFlags() & INativeViewCallbackHandler.ON_FOCUS_CHANGED) == INativeViewCallbackHandler.ON_FOCUS_CHANGED){
    			Object[] _args = {focused};
    			fNativeCallbackHandler.OnNativeCallback(INativeViewCallbackHandler.ON_FOCUS_CHANGED, _args);
    		}
    	}
    }
    
    /**
     * Passing null, as MoButton.Clear does, stops all callbacks.
     */
    public void SetNativeCallbackHandler(INativeViewCallbackHandler aHandler){
    	fNativeCallbackHandler = aHandler;
    }
    
    protected void CopyFrom(MoButtonView src) {		
	}
}
