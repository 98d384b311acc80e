/*
 * Keeps a static list of live MoProcess objects and routes calls to them by pid. Each process adds
 * itself on construction, and every lookup walks the list while holding the list's lock. syncCall
 * and asyncCall find the process and hand an entry address plus arguments to MoProcess.call; some
 * overloads build the arguments from an integer id, an optional name and an optional array. An
 * unknown pid makes syncCall return 0. stopProcess and stopAll stop processes and take them off
 * the list.
 */
package fentario.android.script;

import java.util.Iterator;
import java.util.LinkedList;

import fentario.android.log.MoLog;

public final class ProcessMgr {
	/**
	 * Guarded by synchronizing on the list itself; methods declared synchronized also lock the
	 * class.
	 */
	private static LinkedList<MoProcess> prcs = new LinkedList<MoProcess>();
	
	public static final MoProcess getProcessById(final int vmId){
		MoProcess rs = null;
		synchronized(prcs){
			Iterator<MoProcess> it = prcs.iterator();
			while(it.hasNext()){
				MoProcess p = it.next();
				if(p.getPid() == vmId){
					rs = p;
					break;
				}
			}
		}
		return rs;
	}
	
	static final synchronized void regProcess(final MoProcess prc){
		// Adds only when no listed process has this pid, so a repeated registration is ignored.
		if(getProcessById(prc.getPid()) == null){
			synchronized(prcs){
				prcs.add(prc);
			}
		}
	}
	
	static final void rmProcess(final int vmId){
		synchronized(prcs){
			Iterator<MoProcess> it = prcs.iterator();
			while(it.hasNext()){
				MoProcess p = it.next();
				if(p.getPid() == vmId){
					// The loop breaks straight after removing through the list, so the iterator is
					// never advanced over the changed list.
					prcs.remove(p);
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the thread's result, or 0 when vmId is not listed or the process is stopped.
	 */
	public static final int syncCall(final int vmId, final int ip, 
			LinkedList<MoArgument> params){
		int i = 0;
		MoProcess p = getProcessById(vmId);
		if(p != null){
			i = p.call(ip, params, MoProcess.CALL_SINGLETON_MODE);
		}
		return i;
	}
	
	/**
	 * Arguments go in the order fId, then fName, with fName left out when null; fName "x" and fId
	 * 5 give [int 5, string "x"].
	 */
	public static final int syncCall(int vmId, int ip,
			final String fName, int fId){
		int i = 0;
		MoProcess p = getProcessById(vmId);
		if(p != null){
			LinkedList<MoArgument> params = new LinkedList<MoArgument>();
			// argument type 2: integer
			MoArgument mar = new MoArgument((byte) 2, new Integer(fId));
			params.add(mar);
			if(fName != null){
				// argument type 1: string
				mar = new MoArgument((byte) 1, fName);
				params.add(mar);
			}
			i = p.call(ip, params, MoProcess.CALL_SINGLETON_MODE);
		}
		return i;
	}
	
	public static final void asyncCall(int vmId, int ip, 
			LinkedList<MoArgument> params){
		MoProcess p = getProcessById(vmId);
		if(p != null){
			p.call(ip, params, MoProcess.CALL_THREAD_MODE);
		}
		else{
			MoLog.e("[Process Mgr]", "Cannot locate the vm callback: " + vmId + ", " + ip);
		}
	}
	
	/**
	 * Same layout as the synchronous form, with the array appended when non-null; an unknown vmId
	 * is not logged here, unlike the other asyncCall.
	 */
	public static final void asyncCall(int vmId, int ip, final String fName, int fid, 
			MoArray array){
		MoProcess p = getProcessById(vmId);
		if(p != null){
			LinkedList<MoArgument> params = new LinkedList<MoArgument>();
			MoArgument mar = new MoArgument((byte) 2, new Integer(fid));
			params.add(mar);
			if(fName != null){
				mar = new MoArgument((byte) 1, fName);
				params.add(mar);
			}
			if(array != null){
				// argument type 3: array
				mar = new MoArgument((byte) 3, array);
				params.add(mar);
			}
			p.call(ip, params, MoProcess.CALL_THREAD_MODE);
		}
	}
	
	public static final void stopProcess(int vmId){
		MoProcess p = getProcessById(vmId);
		if(p != null){
			p.stop(MoProcess.REMOVE_FROM_QUEUE);
		}
	}
	
	/**
	 * NO_REMOVE_FROM_QUEUE keeps stop from removing entries while this loop iterates prcs; the
	 * list is cleared at the end instead.
	 */
	public static final void stopAll(){
		synchronized(prcs){
			Iterator<MoProcess> it = prcs.iterator();
			while(it.hasNext()){
				MoProcess p = it.next();
				p.stop(MoProcess.NO_REMOVE_FROM_QUEUE);
			}
			prcs.clear();
		}
	}
}
