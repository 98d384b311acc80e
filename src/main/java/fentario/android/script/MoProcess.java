/*
 * Holds one script virtual machine. parse fills it from a version-1 byte image of integer
 * variables, string variables, string constants, instructions and arrays. The constructor
 * registers the process with ProcessMgr. run starts a main MoThread, and call starts further
 * threads that either block for a result or run asynchronously. stop sets the stopped bit, stops
 * and drops every listed thread, can remove the process from ProcessMgr, then closes recorded
 * boxes and releases all parsed data. getWaitObj and noteWaitObj hand out one shared string per
 * key to wait on and wake waiters.
 */
package fentario.android.script;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import fentario.android.activity.MessageBoxActivity;
import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.common.Util;
import fentario.android.local.dialog.MoProgress;
import fentario.android.smartview.SVPage;

public class MoProcess  {
	/**
	 * Bits kept in pStatus; REMOVE_FROM_QUEUE and NO_REMOVE_FROM_QUEUE are instead values for the
	 * flag argument of stop.
	 */
	public static final int MAIN_THREAD_INVOKED = 0x1;
	public static final int PROCESS_STOPPED = 0x2;
	public static final int REMOVE_FROM_QUEUE = 0x1;
	public static final int NO_REMOVE_FROM_QUEUE = 0x0;

	/**
	 * Next pid to hand out; it starts at 1, so pid 0 never belongs to a constructed process.
	 */
	private static int curId = 1;
	/**
	 * Bits for the mode argument of call: with 0x1 set, call runs the thread through syncExec and
	 * returns its result; with it clear, it uses asynExec and returns 0.
	 */
	public static final int CALL_SINGLETON_MODE       = 0x1;
	public static final int CALL_THREAD_MODE          = 0x0;
	
	private int pid = 0;
	private int pStatus = 0;
	SVPage page = null;
	int[] pIntVars = null;
	String[] pStrVars = null;
	MoArray[] pArrays = null;
	String[] pStrConst = null;
	MoInstruct[] pIns = null;
	private ArrayList<MoThread> threads = new ArrayList<MoThread>();
	private LinkedList<String> signals = null;
	private ArrayList<Integer> boxIds = new ArrayList<Integer>();
	final boolean popupErr;
	public MoProcess(final SVPage ref){
		pid = curId++;
		page = ref;
		// page type flag 0x800 requests error popups
		if(0x800 == (ref.GetTypeFlags() & 0x800)){
			popupErr = true;
		}
		else{
			popupErr = false;
		}
		
		// Registration comes last, after pid and page are set; ProcessMgr ignores a pid that is
		// already listed.
		ProcessMgr.regProcess(this);
	}
	
	public final int getPid(){
		return pid;
	}
	
	public final void run(){
		// Only records that the main thread was started, for beenInvoked; stop never clears this
		// bit.
		pStatus |= MAIN_THREAD_INVOKED;
		MoThread main = new MoThread(this);
		main.asynExec();
	}
	
	public final void stop(int flag){
		// The stopped bit is set before threads are stopped, so any call arriving afterwards
		// discards its arguments instead of starting a thread.
		pStatus |= PROCESS_STOPPED;
		this.stopThread();
		// ProcessMgr.stopProcess passes REMOVE_FROM_QUEUE; ProcessMgr.stopAll passes
		// NO_REMOVE_FROM_QUEUE because it is iterating the list and clears it itself.
		if(REMOVE_FROM_QUEUE == (flag & REMOVE_FROM_QUEUE)){
			ProcessMgr.rmProcess(pid);
		}
		this.clear();
	}
	
	final boolean stopped(){
		return PROCESS_STOPPED == (pStatus & PROCESS_STOPPED);
	}
	
	/**
	 * Returns the synchronous thread's result in singleton mode and 0 otherwise, including when
	 * stopped; a stopped process clears each argument and empties params so nothing else reuses
	 * them.
	 */
	final int call(int ip, LinkedList<MoArgument> params, int mode){
		int i = 0;
		if(PROCESS_STOPPED == (pStatus & PROCESS_STOPPED)){
			Iterator<MoArgument> it = params.iterator();
			while(it.hasNext()){
				MoArgument arg = it.next();
				arg.clear();
			}
			params.clear();
		}
		else{
			MoThread thd = new MoThread(this);
			thd.setParams(params);
			if(CALL_SINGLETON_MODE == (mode & CALL_SINGLETON_MODE)){
				i = thd.syncExec(ip);
			}
			else{
				thd.asynExec(ip);
			}
		}
		return i;
	}
	
	public final boolean hasActiveTask(){
		// After stop, threads is null, so this stays false.
		return threads != null && threads.size() > 0;
	}
	
	public final boolean beenInvoked(){
		return MAIN_THREAD_INVOKED == (pStatus & MAIN_THREAD_INVOKED);
	}
	
	final void addThread(MoThread thd){
		if(threads != null){
			synchronized(threads){
				threads.add(thd);
			}
		}
	}
	
	final void rmThread(MoThread thd){
		if(threads != null){
			synchronized(threads){
				threads.remove(thd);
			}
		}
	}
	
	private final void stopThread(){
		if(threads != null){
			synchronized(threads){
				Iterator<MoThread> it = threads.iterator();
				while(it.hasNext()){
					MoThread thd = it.next();
					thd.stop();
				}
				threads.clear();
				// From here on threads is null, and addThread, rmThread and stopThread check for that.
				threads = null;
			}
		}
	}
	
	private final void clear(){
		// finish runs first so boxes opened for this process close before the data is released.
		this.finish();
		page = null;
		pIntVars = null;
		int index = 0;
		int cnt = 0;
		if(pStrVars != null){
			cnt = pStrVars.length;
			for(index = 0; index < cnt; ++index){
				pStrVars[index] = null;
			}
			pStrVars = null;
		}
		if(pStrConst != null){
			cnt = pStrConst.length;
			for(index = 0; index < cnt; ++index){
				pStrConst[index] = null;
			}
			pStrConst = null;
		}
		if(pArrays != null){
			cnt = pArrays.length;
			for(index = 0; index < cnt; ++index){
				if(pArrays[index] != null){
					pArrays[index].clear();
					pArrays[index] = null;
				}
			}
			pArrays = null;
		}
		if(pIns != null){
			cnt = pIns.length;
			for(index = 0; index < cnt; ++index){
				// A failing clear on one instruction is ignored so every remaining entry is still
				// nulled.
				try{
					pIns[index].clear();
				}
				catch (Exception e) {
				}
				pIns[index] = null;
			}
			pIns = null;
		}
	}
	
	/**
	 * Wraps data in a BytesReader, parses and closes it; a close error is ignored, while a
	 * ParseException propagates before close is reached.
	 */
	public final void parse(final byte[] data) throws ParseException{
		BytesReader br = new BytesReader(data);
		parse(br);
		try{
			br.close();
		}
		catch(IOException e){
			
		}
	}
	
	/**
	 * Reads in order: short version, short integer variable count, short string variable count,
	 * short constant count plus each constant, int instruction count plus each MoInstruct, short
	 * array count plus each array as a string. A count of 0 leaves that field null; for example
	 * counts 2, 1, 0 give pIntVars {0, 0}, pStrVars {""} and pStrConst null.
	 */
	public final void parse(BytesReader br) throws ParseException{
		int index = 0;
		// Null or empty input leaves every field untouched.
		if(br == null || br.available() <= 0)
			return;
		int version = br.readShort();
		// unknown format version: leave the process empty
		if(version != 1){
			return;
		}
		int count = br.readShort();
		if(count > 0)
			pIntVars = new int[count];
		count = br.readShort();
		if(count > 0)
			pStrVars = new String[count];
		for(index = 0; index < count; ++index){
			pStrVars[index] = "";
		}
		count = br.readShort();
		if(count > 0)
			pStrConst = new String[count];
		for(index = 0; index < count; ++index){
			pStrConst[index] = br.readVarString();
		}
		count = br.readInt();
		if(count > 0)
			pIns = new MoInstruct[count];
		String buf = null;
		for(index = 0; index < count; ++index){
			MoInstruct ins = new MoInstruct();
			ins.parse(br);
			pIns[index] = ins;
		}
		
		count = br.readShort();
		if(count > 0)
			pArrays = new MoArray[count];
		for(index = 0; index < count; ++index){
			MoArray array = new MoArray();
			buf = br.readVarString();
			array.parse(buf);
			pArrays[index] = array;
		}
	}
	
	/**
	 * Returns the listed string equal to key, adding key when none matches, so callers with equal
	 * keys share one object to synchronize and wait on.
	 */
	final synchronized String getWaitObj(final String key){
		String rs = null;
		if(signals == null){
			signals = new LinkedList<String>();
		}
		synchronized(signals){
			Iterator<String> it = signals.iterator();
			while(it.hasNext()){
				String w = it.next();
				if(Util.stringEqual(w, key)){
					rs = w;
					break;
				}
			}
			if(rs == null){
				rs = key;
				signals.add(key);
			}
		}
		return rs;
	}
	
	/**
	 * Removes the matching object and calls notify on it, waking at most one waiter; a later
	 * getWaitObj with that key adds a new object. The list is dropped once empty and recreated by
	 * getWaitObj.
	 */
	final synchronized void noteWaitObj(final String key){
		if(signals == null)
			return ;
		String rs = null;
		synchronized(signals){
			Iterator<String> it = signals.iterator();
			while(it.hasNext()){
				String w = it.next();
				if(Util.stringEqual(w, key)){
					rs = w;
					signals.remove(w);
					break;
				}
			}
			if(rs != null){
				synchronized(rs){
					rs.notify();
					rs = null;
				}
			}
			if(signals.size() == 0)
				signals = null;
		}
	}
	
	/**
	 * Builds a text listing of instruction count, constants, integer variables, string variables
	 * and arrays as "index -> value" lines; a null array prints 0x00, and an array whose toStr
	 * throws ArrayDTMismatch is skipped.
	 */
	final String dump(){
		StringBuffer buf = new StringBuffer();
		buf.append("====Virtual Machine Information====\n");
		buf.append("  Instruction Number : ");
		buf.append(pIns == null ? 0 : pIns.length).append("\n");
		int i = 0;
		int cnt = 0;
		if(pStrConst != null)
			cnt = pStrConst.length;
		buf.append("[String Constants] :\n");
		for(i = 0; i < cnt; ++i){
			buf.append("  ").append(i).append(" -> ").append(pStrConst[i]).append("\n");
		}
		cnt= 0;
		if(pIntVars != null)
			cnt = pIntVars.length;
		buf.append("\n[Integer Variables] :\n");
		for(i = 0; i < cnt; ++i){
			buf.append("  ").append(i).append(" -> ").append(pIntVars[i]).append("\n");
		}
		cnt= 0;
		if(pStrVars != null)
			cnt = pStrVars.length;
		buf.append("\n[Integer Variables] :\n");
		for(i = 0; i < cnt; ++i){
			buf.append("  ").append(i).append(" -> ").append(pStrVars[i]).append("\n");
		}
		cnt = 0;
		if(pArrays != null)
			cnt = pArrays.length;
		buf.append("\n[Array Variables] :\n");
		for(i = 0; i < cnt; ++i){
			if(pArrays[i] != null){
				try {
					buf.append("  ").append(i).append(" -> ").append(pArrays[i].toStr());
				} catch (ArrayDTMismatch e) {
				}
			}
			else{
				buf.append("  ").append(i).append(" -> ").append("0x00");
			}
		}
		buf.append("\n");
		return buf.toString();
	}
	
	/**
	 * Records a box id so finish can close it when the process stops; duplicates are kept.
	 */
	final synchronized void addBoxId(final int id){
		if(boxIds == null){
			boxIds = new ArrayList<Integer>();
		}
		synchronized(boxIds){
			boxIds.add(new Integer(id));
		}
	}
	
	/**
	 * Removes every entry equal to id, so an id added twice goes in one call.
	 */
	final void rmBox(final int id){
		if(boxIds != null){
			synchronized(boxIds){
				Iterator<Integer> it = boxIds.iterator();
				while(it.hasNext()){
					Integer b = it.next();
					if(b.intValue() == id)
						it.remove();
				}
			}
		}
	}
	
	/**
	 * Each id is passed to both MoProgress.stop and MessageBoxActivity.close, since the list does
	 * not record which kind it is; the list is then emptied.
	 */
	private final void finish(){
		if(boxIds != null){
			synchronized(boxIds){
				Iterator<Integer> it = boxIds.iterator();
				while(it.hasNext()){
					Integer ib = it.next();
					MoProgress.stop(ib.intValue());
					MessageBoxActivity.close(ib);
				}
				boxIds.clear();
			}
		}
	}
}
