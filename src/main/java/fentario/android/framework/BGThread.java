/*
 * Runs one lazily started background thread with its own looper, which it sets up before
 * BGHandler.i() and looping; interrupt() stops the loop.
 */
package fentario.android.framework;

import android.os.Looper;

import fentario.android.command.BGHandler;

public class BGThread extends Thread {
   
    private static BGThread ins = null;
    
    /**
     * Volatile so interrupt(), called from another thread, sees the looper that run() stores here.
     */
    private volatile Looper looper = null;
    
    public static void startLoop(){
    	if(ins==null){
    		ins = new BGThread();
    		ins.start();
    	}
    }
    
    private BGThread(){    	
    }
    
    @Override
    public void run() {
    	Looper.prepare();
    	looper = Looper.myLooper();
    	BGHandler.i();
    	Looper.loop();
    }
    
    @Override
    public void interrupt() {
    	Looper l = looper;
    	if(l!=null){
    		l.quit();
    	}
    	super.interrupt();
    }
}
