/*
 * Starts, once, a minimum-priority thread that prepares a looper, creates the IM handler, loads
 * upload and retry state, then loops.
 */
package fentario.android.framework;

import android.os.Looper;

import fentario.android.IM.msg.MessageRetryProxy;
import fentario.android.contact.BatchUploadTask;

public class IMThread extends Thread {
   
    private static IMThread ins = null;
    
    public static void startLoop(){
    	if(ins==null){
    		ins = new IMThread();
    		ins.setPriority(Thread.MIN_PRIORITY);
    		ins.start();
    	}
    }
    
    private IMThread(){    	
    }
    
    @Override
    public void run() {
    	Looper.prepare();
    	// Created after prepare so the handler binds to this thread's looper and all IM messages
    	// run here.
    	IMHandler.i();
    	BatchUploadTask.load();
    	MessageRetryProxy.init();
    	Looper.loop();
    }
    
    @Override
    public void interrupt() {
    	Looper.myLooper().quit();
    	super.interrupt();
    }
}
