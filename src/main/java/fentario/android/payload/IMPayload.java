/*
 * Builds MonetPacket requests for the IM service. Every packet gets msgType ConfigProxy.imSvcId
 * and a payload that starts with a fresh id from MessageId.getNextSId(), then one opcode byte from
 * the constants below, then fields specific to the operation. Most public gen methods only create
 * the packet and pass a new id to a private synchronized builder. Those builders, and the
 * synchronized nudge, accept and block methods, all reset and fill the one static writer bwr under
 * the class lock, so two payloads never interleave in it. The two protocol-fetch methods use their
 * own local writer instead.
 */
package fentario.android.payload;

import java.io.IOException;

import fentario.android.IM.data.AccountPrincipal;
import fentario.android.IM.data.IMPrincipal;
import fentario.android.IM.data.IMProtocol;
import fentario.android.common.BytesWriter;
import fentario.android.config.ConfigProxy;
import fentario.android.net.MonetPacket;
import fentario.android.sys.MessageId;

public class IMPayload {
	/**
	 * Opcode values are written as the second payload field, right after the message id. The
	 * numbers are not contiguous and IM_BLOCK_FRIEND sits out of numeric order, so check existing
	 * values by name before adding a new one.
	 */
	public static final byte IM_SEND_MESSAGE = 1;
	
	public static final byte IM_GET_ONLINE = 2;
	public static final byte IM_GET_OFFLINE = 3;
	public static final byte IM_LOGIN = 4;
	public static final byte IM_LOGOUT = 5;
	public static final byte IM_GET_MYACCOUNT = 6;
	public static final byte IM_ON_CONTACT_UPDATE = 7;
	
	public static final byte IM_ON_DISCONNECT = 10;
	public static final byte IM_DEL_ACCOUNT = 11;
	public static final byte IM_ADD_CONTACT = 12;
	public static final byte IM_DEL_CONTACT = 13;

	public static final byte IM_GET_PROTOCOL = 18;
	public static final byte IM_ON_PIC_UPDATE = 19;
	
	public static final byte IM_SEND_IMG = 20;
	public static final byte IM_SEND_TYPING = 21;

	public static final byte IM_ON_GROUP_UPDATE = 22;
	public static final byte IM_CHANGE_MYSTATUS = 23;
	
	public static final byte IM_UPDATE_MY_PROFILE = 26;
	public static final byte IM_UPDATE_MY_PICTURE = 27;
	
	public static final byte IM_SEND_NUDGE = 28;
	public static final byte IM_ACCEPT_FRIEND = 29;
	public static final byte IM_REJECT_FRIEND = 30;
	
	public static final byte IM_GET_PROTOCOL_TYPE = 34;
	public static final byte IM_ON_FRIEND_REQUEST = 35;
	public static final byte IM_BLOCK_FRIEND = 33;
	
	/**
	 * Shared scratch writer. Every method that touches it is static synchronized and calls reset()
	 * first; a new method using it must do both, or its payload can pick up bytes from another
	 * call.
	 */
	private static BytesWriter bwr = new BytesWriter();
	
	/**
	 * Writes only the id and opcode 34. It uses its own writer, so it needs no lock. An
	 * IOException is swallowed and leaves payload as the new packet had it.
	 */
	public static MonetPacket genFetchProtocolType(){
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		BytesWriter bw = new BytesWriter();
		try {
			bw.writeVarChar(MessageId.getNextSId());
			bw.writeByte(IM_GET_PROTOCOL_TYPE);
			pkt.payload = bw.toByteArray();
			bw.close();
		} catch(IOException e) { /*NOP*/ }
		return pkt;
	}
	
	/**
	 * Unlike genGetProcotolPacket, which sends only the type byte after opcode 18, this form also
	 * appends a short holding the logo width from IMProtocol.i(). The two methods therefore send
	 * different payloads for the same opcode.
	 */
	public static MonetPacket genFetchProtocol(byte tp){
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		BytesWriter bw = new BytesWriter();
		try {
			bw.writeVarChar(MessageId.getNextSId());
			bw.writeByte(IM_GET_PROTOCOL);
			bw.writeByte(tp);
			bw.writeShort(IMProtocol.i().getLogoWidth());
			pkt.payload = bw.toByteArray();
			bw.close();
		} catch(IOException e) { /*NOP*/ }
		return pkt;
	}
	
	/**
	 * The payload is null if the builder hit an IOException; the packet is still returned with
	 * that null payload.
	 */
	public static MonetPacket genLogin(AccountPrincipal frm){
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		pkt.payload = genLoginPayload(frm, MessageId.getNextSId());
		return pkt;
	}
	
	public static MonetPacket genLogout(AccountPrincipal frm){
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		pkt.payload = genLogoutPayload(frm, MessageId.getNextSId());
		return pkt;
	}
	/**
	 * Field order is id, opcode 28, sender bytes, a fixed short 1, then the recipient bytes; the
	 * typing payload also writes a short 1 right before the recipient. On IOException the payload
	 * holds whatever was written before the failure.
	 */
	public static synchronized MonetPacket genSendNudge(IMPrincipal frm, IMPrincipal to){
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		bwr.reset();
		try {
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(IM_SEND_NUDGE);
			bwr.write(frm.toBytes());
			bwr.writeShort((short)1);
			bwr.write(to.toBytes());
		} catch (IOException e1) {
			/*NOP*/
		}
		pkt.payload = bwr.toByteArray();
		return pkt;
	}
	/**
	 * f picks the opcode: true writes IM_ACCEPT_FRIEND (29), false writes IM_REJECT_FRIEND (30).
	 * The rest of the layout is the same: the account serialized by toBytes(1), followed by the
	 * requester id.
	 */
	public static synchronized MonetPacket genAcceptContact(AccountPrincipal frm , String id, boolean f){
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;	
		bwr.reset();
		try {
			bwr.writeVarChar(MessageId.getNextSId());
			if(f)bwr.writeByte(IM_ACCEPT_FRIEND);
			else bwr.writeByte(IM_REJECT_FRIEND);
			bwr.write(frm.toBytes(1));
			bwr.writeVarChar(id);			
		} catch (IOException e1) {
		  /*NOP*/
		}
		pkt.payload = bwr.toByteArray();
		return  pkt;
	}

	/**
	 * For example, genBlock(acc, "u1", false) writes the id, opcode 33, acc.toBytes(1), "u1" and
	 * then the byte 2.
	 */
	public static synchronized MonetPacket genBlock(AccountPrincipal frm , String id,boolean f){
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;	
		bwr.reset();
		try {
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(IM_BLOCK_FRIEND);			
			bwr.write(frm.toBytes(1));
			bwr.writeVarChar(id);
			// 1 = block, 2 = permit
			if(f)bwr.writeByte(1);
			else bwr.writeByte(2);		
		} catch (IOException e1) {
		  /*NOP*/			
		}
		pkt.payload = bwr.toByteArray();
		return  pkt;
	}
	
	
	
	public static MonetPacket genSendText(IMPrincipal frm, IMPrincipal to, String txt){
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		pkt.payload = genSendTextPayload(frm, to, txt, MessageId.getNextSId());
		return pkt;
	}
	
	public static MonetPacket genSendTyping(IMPrincipal frm, IMPrincipal to, byte status){
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		pkt.payload = genSendTypingPayload(frm, to, status, MessageId.getNextSId());
		return pkt;
	}
	
	/**
	 * Defaults the file name to "0.jpg" for callers that pass only the image bytes.
	 */
	public static MonetPacket genSendImg(IMPrincipal frm, IMPrincipal to, byte[]data){
		return genSendImg(frm, to,"0.jpg",data);
	}
	public static MonetPacket genSendImg(IMPrincipal frm, IMPrincipal to,String fileName, byte[]data){
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		pkt.payload = genSendImgPayload(frm, to,fileName,data, MessageId.getNextSId());
		return pkt;
	}
	
	public static MonetPacket genGetMyAccPacket(){
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		pkt.payload = genGetMyAccPayload(MessageId.getNextSId());
		return pkt;
	}
	
	public static MonetPacket genAddContactPacket(IMPrincipal frm, String usrId){
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		pkt.payload = genAddContactPayload(frm, usrId, MessageId.getNextSId());
		return pkt;
	}
	
	public static MonetPacket genDelAccPacket(IMPrincipal frm){
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		pkt.payload = genDelAccPayload(frm, MessageId.getNextSId());
		return pkt;
	}
	
	public static MonetPacket genDelContactPacket(IMPrincipal frm, String usrId){
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		pkt.payload = genDelContactPayload(frm, usrId, MessageId.getNextSId());
		return pkt;
	}
	
	public static MonetPacket genGetProcotolPacket(byte type) {
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		pkt.payload = genGetProtocol(type, MessageId.getNextSId());
		return pkt;
	}
	
	public static MonetPacket genChangeMyStatus(IMPrincipal frm, byte type) {
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		pkt.payload = genChangeMyStatus(frm, type, MessageId.getNextSId());
		return pkt;
	}
	
	public static MonetPacket genGetOnline(IMPrincipal frm) {
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		pkt.payload = genGetOnline(frm, MessageId.getNextSId());
		return pkt;
	}
	
	public static MonetPacket genGetOffline(IMPrincipal frm) {
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.imSvcId;
		pkt.payload = genGetOffline(frm, MessageId.getNextSId());
		return pkt;
	}
	
	/**
	 * Layout is id, opcode 1, sender, recipient, then the text through writeIntString. It returns
	 * null on IOException, and the public wrapper stores that null as the packet payload.
	 */
	private static synchronized byte[] genSendTextPayload(IMPrincipal frm, IMPrincipal to, String txt, String msgId){
		bwr.reset();
		byte[] bs = null;
		
		try {
			bwr.writeVarChar(msgId);
			bwr.writeByte(IM_SEND_MESSAGE);
			bwr.write(frm.toBytes());
			bwr.write(to.toBytes());
			bwr.writeIntString(txt);
		} catch (IOException e) {
			return bs;
		}
		bs = bwr.toByteArray();
		return bs;
	}
	
	/**
	 * Sender and recipient come before the file name and the image bytes. The name is written with
	 * writeShortString and the data with writeIntBytes, in that order.
	 */
	private static synchronized byte[] genSendImgPayload(IMPrincipal frm, IMPrincipal to, String fileName, byte[]data, String msgId){
		bwr.reset();
		byte[] bs = null;
		
		try {
			bwr.writeVarChar(msgId);
			bwr.writeByte(IM_SEND_IMG);
			bwr.write(frm.toBytes());
			bwr.write(to.toBytes());
			bwr.writeShortString(fileName);
			bwr.writeIntBytes(data);
		} catch (IOException e) {
			return bs;
		}
		bs = bwr.toByteArray();
		return bs;
	}

	/**
	 * The status byte sits between the sender and the fixed short 1, so the recipient is the last
	 * field.
	 */
	private static synchronized byte[] genSendTypingPayload(IMPrincipal frm, IMPrincipal to, byte status,String msgId){
		bwr.reset();
		byte[] bs = null;
		
		try {
			bwr.writeVarChar(msgId);
			bwr.writeByte(IM_SEND_TYPING);
			bwr.write(frm.toBytes());
			bwr.writeByte(status);
			bwr.writeShort((short)1);
			bwr.write(to.toBytes());
		} catch (IOException e) {
			return bs;
		}
		bs = bwr.toByteArray();
		return bs;
	}
	
	/**
	 * Login serializes the account with toBytes(6), while logout, accept, reject and block use
	 * toBytes(1); the argument is passed through as is.
	 */
	private static synchronized byte[] genLoginPayload(AccountPrincipal frm, String msgId){
		bwr.reset();
		byte[] bs = null;
		
		try {
			bwr.writeVarChar(msgId);
			bwr.writeByte(IMPayload.IM_LOGIN);
			bwr.write(frm.toBytes(6));
		} catch (IOException e) {
			return bs;
		}
		bs = bwr.toByteArray();
		return bs;
	}
	
	private static synchronized byte[] genLogoutPayload(AccountPrincipal frm, String msgId){
		bwr.reset();
		byte[] bs = null;
		
		try {
			bwr.writeVarChar(msgId);
			bwr.writeByte(IMPayload.IM_LOGOUT);
			bwr.write(frm.toBytes(1));
		} catch (IOException e) {
			return bs;
		}
		bs = bwr.toByteArray();
		return bs;
	}
	
	/**
	 * Carries no principal, only the id and opcode 6, which makes it the shortest payload built
	 * with bwr.
	 */
	private static synchronized byte[] genGetMyAccPayload(String msgId){
		bwr.reset();
		byte[] bs = null;
		
		try {
			bwr.writeVarChar(msgId);
			bwr.writeByte(IMPayload.IM_GET_MYACCOUNT);
		} catch (IOException e) {
			return bs;
		}
		bs = bwr.toByteArray();
		return bs;
	}
	
	/**
	 * Add and delete contact share one layout (id, opcode, sender principal, target user id) and
	 * differ only in the opcode byte, 12 versus 13.
	 */
	private static synchronized byte[] genAddContactPayload(IMPrincipal frm, String usrId, String msgId){
		bwr.reset();
		byte[] bs = null;
		
		try {
			bwr.writeVarChar(msgId);
			bwr.writeByte(IMPayload.IM_ADD_CONTACT);
			bwr.write(frm.toBytes());
			bwr.writeVarChar(usrId);
		} catch (IOException e) {
			return bs;
		}
		bs = bwr.toByteArray();
		return bs;
	}
	
	private static synchronized byte[] genDelContactPayload(IMPrincipal frm, String usrId, String msgId){
		bwr.reset();
		byte[] bs = null;
		
		try {
			bwr.writeVarChar(msgId);
			bwr.writeByte(IMPayload.IM_DEL_CONTACT);
			bwr.write(frm.toBytes());
			bwr.writeVarChar(usrId);
		} catch (IOException e) {
			return bs;
		}
		bs = bwr.toByteArray();
		return bs;
	}

	private static synchronized byte[] genDelAccPayload(IMPrincipal frm, String msgId){
		bwr.reset();
		byte[] bs = null;
		
		try {
			bwr.writeVarChar(msgId);
			bwr.writeByte(IMPayload.IM_DEL_ACCOUNT);
			bwr.write(frm.toBytes());
		} catch (IOException e) {
			return bs;
		}
		bs = bwr.toByteArray();
		return bs;
	}
	
	private static synchronized byte[] genGetProtocol(byte type, String msgId) {
		bwr.reset();
		byte[] bs = null;
		
		try {
			bwr.writeVarChar(msgId);
			bwr.writeByte(IMPayload.IM_GET_PROTOCOL);
			bwr.writeByte(type);
		} catch (IOException e) {
			return bs;
		}
		bs = bwr.toByteArray();
		return bs;
	}
	
	/**
	 * The status byte is written last, after the principal.
	 */
	private static synchronized byte[] genChangeMyStatus(IMPrincipal frm, byte status, String msgId) {
		bwr.reset();
		byte[] bs = null;
		
		try {
			bwr.writeVarChar(msgId);
			bwr.writeByte(IM_CHANGE_MYSTATUS);
			bwr.write(frm.toBytes());
			bwr.writeByte(status);
		} catch (IOException e) {
			return bs;
		}
		bs = bwr.toByteArray();
		return bs;
	}
	
	/**
	 * Online and offline requests share this layout and differ only in the opcode, 2 versus 3.
	 */
	private static synchronized byte[] genGetOnline(IMPrincipal frm, String msgId) {
		bwr.reset();
		byte[] bs = null;
		
		try {
			bwr.writeVarChar(msgId);
			bwr.writeByte(IMPayload.IM_GET_ONLINE);
			bwr.write(frm.toBytes());
		} catch (IOException e) {
			return bs;
		}
		bs = bwr.toByteArray();
		return bs;
	}
	
	private static synchronized byte[] genGetOffline(IMPrincipal frm, String msgId) {
		bwr.reset();
		byte[] bs = null;
		
		try {
			bwr.writeVarChar(msgId);
			bwr.writeByte(IMPayload.IM_GET_OFFLINE);
			bwr.write(frm.toBytes());
		} catch (IOException e) {
			return bs;
		}
		bs = bwr.toByteArray();
		return bs;
	}

}
