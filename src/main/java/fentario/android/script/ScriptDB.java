/*
 * Keeps script key-value strings in two static maps: memData lives only in memory, and dbData
 * mirrors the app-private file script.db. Every accessor except memLoad and delDB opens the store
 * on first use while holding gRWLocker, and opening loads the file. Each dbSave and dbDelete
 * rewrites the whole file. close empties both maps, so memory values are lost and the file is read
 * again on the next open. A missing key loads as the empty string.
 */
package fentario.android.script;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import android.content.Context;

import fentario.android.StaticReg;
import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;
import fentario.android.common.ParseException;

public class ScriptDB {
	/**
	 * Only DB_CLOSED is a real bit; DB_OPENED is 0, so OR-ing it in has no effect and the state is
	 * just whether bit 0x1 is set.
	 */
	private static final int DB_OPENED = 0x0;
	private static final int DB_CLOSED = 0x1;
	private static final String SCRIPT_DB_FILE = "script.db";
	
	private static ScriptDB ins = null;
	private static Hashtable<String, String> memData = null;
	private static HashMap<String, String> dbData = null;
	private static int flag = DB_CLOSED;
	private static Object gRWLocker = new Object();
	
	/**
	 * Called with gRWLocker held. The maps are created and the closed bit cleared before loadData,
	 * which returns early while closed and fills dbData.
	 */
	private static final void open(){
		if(DB_CLOSED == (flag & DB_CLOSED)){
			memData = new Hashtable<String, String>(100);
			dbData = new HashMap<String, String>(100);
			flag &= ~DB_CLOSED;
			flag |= DB_OPENED;
			loadData();
			return;
		}
		flag &= ~DB_CLOSED;
		flag |= DB_OPENED;
	}
	
	public static final void close(){
		synchronized(gRWLocker){
			if(isOpen()){
				// The next accessor that opens creates fresh maps and reads the file again.
				flag |= DB_CLOSED;
				memData.clear();
				dbData.clear();
				memData = null;
				dbData = null;
			}
		}
	}
	
	private static final boolean isOpen(){
		return DB_CLOSED != (flag & DB_CLOSED);
	}
	
	@SuppressWarnings("resource")
	private static final void loadData(){
		if(!isOpen()){
			return ;
		}
		FileInputStream fis = null;
		try{
			fis = StaticReg.appCtx.openFileInput(SCRIPT_DB_FILE);
			int len = fis.available();
			byte[] buf = new byte[len];
			fis.read(buf, 0, len);
			fis.close();
			fis = null;
			BytesReader br = new BytesReader(buf);
			while(br.available() > 0){
				String key = br.readString();
				String val = br.readString();
				dbData.put(key, val);
			}
		}
		catch (FileNotFoundException e) {
		}
		catch (IOException e) {
		}
		catch(ParseException e){
		}
		finally{
			if(fis != null){
				try{
					fis.close();
				}
				catch (Throwable e) {
				}
			}
		}
	}
	
	/**
	 * Writes every dbData entry as a key then a value with writeIntString, replacing the file;
	 * errors are printed and otherwise ignored.
	 */
	private static final void saveData(){
		if(!isOpen()){
			return ;
		}
		FileOutputStream fos = null;
		try {
			fos = StaticReg.appCtx.openFileOutput(SCRIPT_DB_FILE, 
					Context.MODE_PRIVATE);
			BytesWriter bwr = new BytesWriter();
			Set<Map.Entry<String, String>> ens = dbData.entrySet();
			Iterator<Map.Entry<String, String>> it = ens.iterator();
			while(it.hasNext()){
				Map.Entry<String, String> e = it.next();
				bwr.writeIntString(e.getKey());
				bwr.writeIntString(e.getValue());
			}
			byte[] data = bwr.toByteArray();
			bwr.close();
			fos.write(data);
			fos.flush();
			fos.close();
			fos = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			if(fos != null){
				try{
					fos.close();
				}
				catch (Throwable e) {
				}
			}
		}
	}
	
	/**
	 * Lazily creates one shared instance; all data and behaviour are static, so it holds no state
	 * of its own.
	 */
	public static synchronized ScriptDB i(){
		if(ins == null)
			ins = new ScriptDB();
		return ins;
	}
	
	public static final void dbDelete(String key){
		synchronized(gRWLocker){
			if(!isOpen()){
				open();
			}
			dbData.remove(key);
			saveData();
		}
	}
	
	public static final void memDelete(String key){
		synchronized(gRWLocker){
			if(!isOpen()){
				open();
			}
			memData.remove(key);
		}
	}
	
	public static final void dbSave(String key, String val){
		synchronized(gRWLocker){
			if(!isOpen()){
				open();
			}
			dbData.put(key, val);
			saveData();
		}
	}
	
	public static final void memSave(String key, String val){
		synchronized(gRWLocker){
			if(!isOpen()){
				open();
			}
			memData.put(key, val);
		}
	}
	
	public static final String dbLoad(String key){
		synchronized(gRWLocker){
			if(!isOpen()){
				open();
			}
			String rs = dbData.get(key);
			if(rs == null){
				rs = "";
			}
			return rs;
		}
	}
	
	/**
	 * Unlike the other accessors it does not open the store; while closed it returns "" even for
	 * keys saved before close.
	 */
	public static final String memLoad(String key){
		synchronized(gRWLocker){
			String rs = "";
			if(!isOpen()){
				return rs;
			}
			rs = memData.get(key);
			if(rs == null){
				rs = "";
			}
			return rs;
		}
	}
	
	/**
	 * Deletes the file without taking gRWLocker or changing dbData, so while the store is open the
	 * next dbSave or dbDelete writes the old entries back.
	 */
	public static final void delDB(){
		StaticReg.appCtx.deleteFile(SCRIPT_DB_FILE);
	}
}
