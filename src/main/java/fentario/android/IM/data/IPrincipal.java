/*
 * Defines the contract shared by contact-list entries: byte codes for network type, category and
 * presence, together with accessors for display text, presence text, avatar, tagline and last
 * message. It also declares user-action hooks (click, longClick), screen-visibility tracking
 * (toScreen, leaveScreen, inScreen) and keyword filtering through passFilter.
 */
package fentario.android.IM.data;

import android.content.Context;
import android.graphics.Bitmap;

public interface IPrincipal {
  /**
   * Network type codes returned by getType; the numeric values do not follow declaration order, so
   * compare against the constants instead of relying on ordering.
   */
  public static final byte MSN = 1;
  public static final byte YAHOO = 3;
  public static final byte GTALK = 2;  
  public static final byte AOL = 5;
  public static final byte QQ = 8;
  public static final byte ICQ = 4;
  public static final byte JABBER = 7;

  public static final byte MOCHAT = 9;
  public static final byte ICHAT = 6;
  public static final byte FACEBOOK = 10;
  public static final byte SKYPE = 11;

  public static final byte UNSPECIFIED = 0;
  
  /**
   * Category codes returned by getCategory, with 0 meaning no category.
   */
  public static final byte CAT_UNSPECIFIED = 0;

  public static final byte CAT_MONET_PEER = 1;
  public static final byte CAT_PUBLIC_IM  = 2;
  
  public static final byte CAT_CHAT_ROOM  = 3;
  public static final byte CAT_GROUP_CHAT = 4;
  
  /**
   * Presence codes exchanged through setPresence and getPresence; 0 means offline and the rest
   * cover the online and special states.
   */
  public static final byte PRESENCE_OFFLINE = 0;
  
  public static final byte PRESENCE_AVAILABLE = 1;
  
  public static final byte PRESENCE_AWAY = 2;
  
  public static final byte PRESENCE_BUSY = 3; 
  
  public static final byte PRESENCE_INVISIBLE = 4;
  
  public static final byte PRESENCE_BLOCKED = 5;
  
  public byte getType();
  
  public byte getCategory();

  public void setPresence(byte pre);

  /**
   * @return Mochat presence represents
   */
  public byte getPresence();
  
  /**
   * @return human readable display text 
   */
  public String getDisplay();

  public String getPresenceText();

  /**
   * @return peer's avatar
   */
  public Bitmap getAvatar();

  /**
   * @return tagline info.
   */
  public String getTagline();
  
  public String getLastMessage();
  
  
  /* user actions */
  public void click();
  
  public void longClick(Context ctx);
  
  public boolean hasMessage();
  
  public boolean isOnline();
  
  public boolean inSpecialPresence();
  
  public void clear();
    
  public void leaveScreen();
  
  public void toScreen();
  
  /**
   * These screen-state constants are ints, unlike the byte codes above.
   */
  public static final int IN_SCREEN = 1;
  public static final int OFF_SCREEN = 0;
  
  public boolean inScreen();
  
  public boolean inChat();
  
  /**
   * @param keyword - search keyword
   * @return true if to pass the filter
   */
  public boolean passFilter(String keyword);
}
