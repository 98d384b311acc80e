/*
 * An account group that owns the peer list for the built-in peer network. The list is a single
 * ArrayList, and methods that walk or change it lock on it. Peers are added or merged by primary
 * key, removed by object or id, and filtered for display. UpdateMonetPeers reconciles the whole
 * list against a snapshot keyed by id. The list can be saved to and loaded from IMCache under one
 * fixed key, and loading goes through PrincipalGroupAdapter rather than editing fPeers directly.
 */
package fentario.android.IM.data;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import fentario.android.IM.PrivateChat;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.sys.TSLProxy;

public class MoChatAccount extends AccountPrincipal {

  /**
   * Type has to be set before GetNextAccountID is called, because the ID is taken per account
   * type.
   */
  protected MoChatAccount() {
    super();

    setAttr(1538);

    nick = ConfigProxy.getUser();
    type = 8;
    setCategory(IPrincipal.CAT_MONET_PEER);
    setPresence(IPrincipal.PRESENCE_AVAILABLE);
    
    fGroupID = PrincipalGroupAdapter.GetNextAccountID(type);
  }

  private ArrayList<MonetPeer> fPeers = new ArrayList<MonetPeer>();

  public void clear() {
    synchronized (fPeers) {
      fPeers.clear();
    }
  }

  /**
   * Stores the new presence here and mirrors it on the adapter's own principal.
   */
  public void changeStatus(byte st) {
    presence = st;
    
    PrincipalGroupAdapter.I().GetMine().changeStatus(st);    
  }

  public boolean IsShownInGroup() {
    return true;
  }

  /**
   * Matches on primary key via Util.stringEqual. A match is updated in place; otherwise the peer
   * is appended and its avatar fetch starts. Returns true only when an existing peer was updated.
   */
  protected boolean AddOrUpdateContact(MonetPeer peer) {
    MonetPeer exist = null;
    synchronized (fPeers) {      
      for (int i = 0; i < fPeers.size(); i++) {
        MonetPeer p = fPeers.get(i);
        if (Util.stringEqual(peer.getPrimaryKey(), p.getPrimaryKey())) {
          exist = p;
          break;
        }
      }
      if (exist != null) {
        exist.update(peer);
      } else {
        fPeers.add(peer);
        peer.fetchAvatar();
      }
    }
    return exist != null;
  }
  
  protected boolean RemoveContact(MonetPeer peer) {
    synchronized (fPeers) {
      boolean rValue = fPeers.remove(peer);
      return rValue;
    }
  }
  
  /**
   * The |= makes the loop try every id and return true if any was removed. Example: ids {4, 9}
   * where only 9 exists gives false | true = true.
   */
  protected boolean RemoveContact(int[] ids) {
    boolean rValue = false;
    for (int i = 0; i < ids.length; i++) {
      rValue |= removeContact(ids[i]);
    }
    return rValue;
  }

  /**
   * Removes only the first peer carrying the id.
   */
  private boolean removeContact(int id) {
    boolean rValue = false;
    synchronized (fPeers) { 
      for (int i = 0; i < fPeers.size(); i++) {
        MonetPeer p = fPeers.get(i);
        if (id == p.getIntId()) {
          fPeers.remove(i);
          rValue = true;
          break;
        }
      }
    }
    return rValue;
  }

  protected void RemoveAllContacts() {
    synchronized (fPeers) {
      fPeers.clear();
    }
  }

  /**
   * @param ps the MonetPeers updated
   * @param added_0_updated_1 set [0] when new peers were added, [1] when existing peers were updated
   * @param removedIds receives the ids of peers which are no longer present
   */
  protected void UpdateMonetPeers(HashMap<Integer, MonetPeer> ps, MonetPeer mine, boolean[] added_0_updated_1, LinkedList<Integer> removedIds, boolean save) {
    // A null list is replaced with a local one, so removals are still recorded but the caller
    // never sees them.
    if (removedIds == null) {
      removedIds = new LinkedList<Integer>();
    }
    
    synchronized (fPeers) {
      // Example: local peers {1,2} and snapshot {2,3}. Peer 1 is dropped, with i stepped back so
      // the element shifted into slot i is not skipped. Peer 2 is merged and taken out of ps, so
      // afterwards ps holds only 3, which is appended, and both flags are set.
      for (int i = 0; i < fPeers.size(); i++) {
        MonetPeer lmp = fPeers.get(i);
        MonetPeer smp = ps.get(lmp.getIntId());
        if (smp == null) {// no more
          fPeers.remove(i);
          removedIds.add(lmp.getIntId());
          i--;
        } else {
          lmp.update(smp);
          ps.remove(smp.getIntId());
          added_0_updated_1[1] = true;
        }
      }
      
      if (ps.size() > 0) {
        for (MonetPeer np : ps.values()) {
          fPeers.add(np);
        }
        added_0_updated_1[0] = true;
      }
    }
    
    // Runs after the lock is released, and ps still holds only the new peers. Each one starts its
    // avatar fetch, and peers with local chat history get a private session reopened.
    if (ps.size() > 0) {
      for (MonetPeer np : ps.values()) {
        np.fetchAvatar();
        if (PrivateChat.hasLocalHistory(np.getIntId())) {
          PrincipalGroupAdapter.I().newPrivateChatSession(np, mine);
        }
      }
    }

    if (save) {
      CMDWrapper.SaveIMDataIntoCache(true, false, false);
    }
  }
  
  protected MonetPeer getMonetPeer(int id) {
    MonetPeer rValue = null;
    synchronized (fPeers) { 
      for (MonetPeer p : fPeers) {
        if (id == p.getIntId()) {
          rValue = p;
          break;
        }
      }
    }
    return rValue;
  }
  
  /**
   * The index must lie in 0..size-1, or ArrayList.get throws.
   */
  protected MonetPeer getMonetPeerBy(int index) {
    synchronized (fPeers) { 
      MonetPeer rValue = fPeers.get(index);
      return rValue;
    }
  }

  //-------------------------------------------------------------------------------------------------
  // overriden
  //-------------------------------------------------------------------------------------------------
  protected void rebuildShownList(String llKeyWords) {
  }
  
  protected int GetContactsCount() {
    return fPeers.size();
  }

  protected ArrayList<MonetPeer> GetAllMonetPeersExc(ArrayList<Integer> excIds) {
    ArrayList<MonetPeer> rValue = new ArrayList<MonetPeer>();
    synchronized (fPeers) { 
      for (MonetPeer p : fPeers) {
        if (!excIds.contains(p.getIntId())) {
          rValue.add(p);
        }
      }
    }
    return rValue;
  }
  
  protected ArrayList<Integer> GetAllMonetPeerIDs() {
    ArrayList<Integer> arr = new ArrayList<Integer>();
    synchronized (fPeers) { 
      for (MonetPeer p : fPeers) {
        arr.add(p.getIntId());
      }
    }
    return arr;
  }

  /**
   * A null or empty keyword turns filtering off, and online=true skips offline peers. Matches are
   * appended to list; its existing contents stay.
   */
  protected void GetPrincipalsInto(ArrayList<Principal> list,
      String kw, boolean online) {
    synchronized (fPeers) {
      boolean search = kw != null && kw.length() > 0;      
      int cnt = fPeers.size();
      for (int i = 0; i < cnt; i++) {
        Principal p = fPeers.get(i);
        if ((!search || p.passFilter(kw))) {
          if (!online || p.isOnline()) {
            list.add(p);
          }
        }
      }
    }
  }
  
  /**
   * @param flag 0x10 hides blocked peers, 0x20 hides peers which are not blocked
   */
  protected Vector<MonetPeer> filterMonetPeer(int flag) {
    // Example: flag 0 returns every peer, 0x10 returns only unblocked peers, and 0x30 returns
    // none.
    Vector<MonetPeer> rs = new Vector<MonetPeer>();

    synchronized (fPeers) { 
      for (MonetPeer p : fPeers) {
        if (p.isBlocked()) {
          if (0x10 == (flag & 0x10)) {
            continue;
          }
        } else {
          if (0x20 == (flag & 0x20)) {
            continue;
          }
        }
        rs.add(p);
      }
    }
    
    return rs;
  }

  /**
   * The count comes from the adapter's visible contacts, not from fPeers.size().
   */
  public String GetDisplay() {
    return String.format(TSLProxy.trans("Contacts (%d)"), 
      PrincipalGroupAdapter.I().GetShowingContactsCount() 
    );
  }

  public Bitmap GetTypeIcon() {
    return null;
  }

  public byte GetGroupType() {
    return 0;
  }

  public boolean IsGrayTypeIcon() {
    return false;
  }

  public int GetGID() {
    return fGroupID;
  }

  private final static String PEERS_CACHE_KEY = "fentario://mochat/peers";
  
  /**
   * The layout is an int count followed by that many peers in MonetPeer.ToStream form. Any
   * failure, including truncated data, is printed and the whole load is dropped; the reader is
   * finished in every case.
   */
  public void LoadPeersFromCache() {
    byte[] data = IMCache.gInstance.readCacheB(PEERS_CACHE_KEY);
    if (data != null) {
      BytesReader input = null;
      try {
        input = new BytesReader(data);
        int cnt = input.readInt();
        HashMap<Integer, MonetPeer> ps = new HashMap<Integer, MonetPeer>(cnt);
        for (int i = 0; i < cnt; i++) {
          MonetPeer p = MonetPeer.fromByte(input);
          ps.put(p.getIntId(), p);
        }
        PrincipalGroupAdapter.I().UpdateMonetPeers(ps, false);
      } catch (Throwable e) {
        e.printStackTrace();
      } finally {
        if (input != null) {
          input.finish();
        }
      }
    }
  }
  
  /**
   * Serializes under the lock but writes to IMCache after releasing it. On an IOException, data
   * stays null and nothing is written.
   */
  public void SavePeersIntoCache() {
    byte[] data = null;
    synchronized (fPeers) {
      BytesWriter bwt = new BytesWriter();
      
      try {
        bwt.writeInt(fPeers.size());
        for (MonetPeer p : fPeers) {
          p.ToStream(bwt);
        }
        data = bwt.toByteArray();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        try {
          bwt.close();
        } catch (IOException e) {}
      }
    }
    if (data != null) {
      IMCache.gInstance.writeCache(PEERS_CACHE_KEY, data, 0, data.length);
    }
  }
  
  public void login(int mode) {
    // mode is not consulted; status simply becomes 1.
    status = 1;
  }

  public void logout(int flag) {
    // Bit 4 of flag also sets every peer offline; status falls to 0 either way.
    if (4 == (flag & 4)) {
      synchronized (fPeers) {
        for (MonetPeer peer : fPeers) {
          peer.setPresence(IPrincipal.PRESENCE_OFFLINE);
        }
      }
    }
    status = 0;
  }
}
