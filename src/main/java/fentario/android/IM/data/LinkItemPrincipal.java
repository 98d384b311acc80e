/*
 * A link row for a grouped list, filled from TLV fields that set its text, colors, image URLs,
 * link URL and a flags byte, and read back through simple getters. Images load in two phases:
 * FetchImages tries the in-memory map and then the disk cache, queuing each missing URL with its
 * target size into tobeFetcheds. OnFetchImage later fills images from a map of downloaded entries.
 * Both phases act only on an image that still holds the placeholder and has a URL. Each instance
 * takes its own group ID from PrincipalGroupAdapter.GetNextID.
 */
package fentario.android.IM.data;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

import fentario.android.IM.ui.LinkItemView;
import fentario.android.cache.CacheProxy;
import fentario.android.cache.ImageCacheItem;
import fentario.android.common.ITLVParser;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.constant.UIC;

public class LinkItemPrincipal implements ITLVParser, IGroupHeader {
  
  /**
   * Bit 0 of the attribute flags selects placement: 0 means top and 1 means bottom. IsOnTop and
   * IsOnBottom ignore all other bits.
   */
  public static final byte FLAG_POSITION_MASK = 1;       // B0
  public static final byte FLAG_POSITION_TOP = 0 << 0;
  public static final byte FLAG_POSITION_BOTTOM = 1 << 0;
  
  private String firstLineText = "";

  private String fSecondLineText = "";

  private int fBGColor = 0xFFFFFFFF;

  private String fImageUrl = "";

  private String fRightSideImageUrl = "";

  private int firstLineTextColor = 0xFF000000;

  private int fSecondLineTextColor = UIC.ColorScheme2.MOBLOCK_SECOND_LINE_TEXT;

  private String fLinkURL = "";

  /**
   * Defaults to 0, so an item that never receives tag 9 reports IsOnTop.
   */
  private byte fAttributeFlags = 0;

  /** the main image, right side image, etc */
  private Bitmap fMainImage = UIC.EmptyBitmap;

  private Bitmap fRightImage = UIC.EmptyBitmap;

  private int fGroupID = -1;
    
  private boolean fIsExpanded = false;
    
  public LinkItemPrincipal(){
    fGroupID = PrincipalGroupAdapter.GetNextID();
  }

  /**
   * Unknown tags match no case and are ignored. Colors go through Util.toColor and strings are
   * decoded as UTF-8.
   */
  public void ParseTLVField(byte Tag, byte[] Value) {
    switch (Tag) {
      case 1: // first line text
        firstLineText = StringUtils.FromUTF8(Value);
        break;
      case 2: // second line text
        fSecondLineText = StringUtils.FromUTF8(Value);
        break;
      case 3: // background color
        fBGColor = Util.toColor(Value);
        break;
      case 4: // main image url
        fImageUrl = StringUtils.FromUTF8(Value);
        break;
      case 5: // right side image url
        fRightSideImageUrl = StringUtils.FromUTF8(Value);
        break;
      case 6: // first line color
        firstLineTextColor = Util.toColor(Value);
        break;
      case 7: // second line color
        fSecondLineTextColor = Util.toColor(Value);
        break;
      case 8: // link url
        fLinkURL = StringUtils.FromUTF8(Value);
        break;
      case 9: // attribute flags
        // Only the first byte is used; an empty value keeps the earlier flags.
        if (Value.length > 0) {
          fAttributeFlags = Value[0];
        }
        break;
    }// switch
  }// ParseTLVField

  public boolean IsOnTop() {
    // Example: flags 0x03 masks to 1, so IsOnTop is false and IsOnBottom is true; flags 0x02 masks
    // to 0, which gives the reverse.
    if ((fAttributeFlags & FLAG_POSITION_MASK) == FLAG_POSITION_TOP) {
      return true;
    }
    return false;
  }

  public boolean IsOnBottom() {
    if ((FLAG_POSITION_MASK & fAttributeFlags) == FLAG_POSITION_BOTTOM) {
      return true;
    }
    return false;
  }

  public boolean AreAllImagesReady() {
    // An image counts as ready when no URL was given or the bitmap is no longer the
    // UIC.EmptyBitmap object. The check compares identity, so only that exact placeholder counts
    // as missing.
    if ((StringUtils.isEmpty(fImageUrl) || fMainImage != UIC.EmptyBitmap) && (StringUtils.isEmpty(fRightSideImageUrl) || fRightImage != UIC.EmptyBitmap)) {
      return true;
    }
    return false;
  }

  public String GetLinkURL() {
    return fLinkURL;
  }

  public int GetFirstLineColor() {
    return firstLineTextColor;
  }

  public int GetSecondLineColor() {
    return fSecondLineTextColor;
  }

  public String GetSecondLineText() {
    return fSecondLineText;
  }

  public int GetBGColor() {
    return fBGColor;
  }

  public void FetchImages(HashMap<String, ImageCacheItem> imageObjectCache, HashMap<String, short[]> tobeFetcheds) {
    
    Bitmap bmImage = null;

    // The main image is requested as a square at the big avatar width, and the right image as a
    // square at RIGHT_IMAGE_WIDTH. OnFetchImage uses the same sizes.
    short[] sz = new short[] { UIC.getBigAvatarWidth(), UIC.getBigAvatarWidth() };
    if (Util.IsEmpty(fMainImage) && !Util.isEmpty(fImageUrl)) {
      bmImage = fetchImage(imageObjectCache, tobeFetcheds, fImageUrl, sz);
      // A null result keeps the placeholder, so the URL stays eligible for OnFetchImage once it
      // has been downloaded.
      if (bmImage != null) {
        fMainImage = bmImage;
      }
    }
    
    sz = new short[] { (short) LinkItemView.RIGHT_IMAGE_WIDTH, (short) LinkItemView.RIGHT_IMAGE_WIDTH };    
    if (Util.IsEmpty(fRightImage) && !Util.isEmpty(fRightSideImageUrl)) {
      bmImage = fetchImage(imageObjectCache, tobeFetcheds, fRightSideImageUrl, sz);
      if (bmImage != null) {        
        fRightImage = bmImage;
      }
    }
  }// FetchImages

  /**
   * Fills still-empty images from entries keyed by URL. It returns true when at least one image
   * was set, so the caller can tell whether anything changed.
   */
  public boolean OnFetchImage(HashMap<String, ImageCacheItem> htUrlImages) {
    boolean bProcessed = false;
    ImageCacheItem imi = null;

    short[] sz = new short[] { UIC.getBigAvatarWidth(), UIC.getBigAvatarWidth() };
    if (Util.IsEmpty(fMainImage) && !Util.isEmpty(fImageUrl)) {
      imi = htUrlImages.get(fImageUrl);
      if (imi != null) {
        Bitmap bmImage = imi.GetImage(sz);
        if (bmImage != null) {
          fMainImage = bmImage;
          bProcessed = true;
        }
      }
    }

    sz = new short[] { (short) LinkItemView.RIGHT_IMAGE_WIDTH, (short) LinkItemView.RIGHT_IMAGE_WIDTH };
    if (Util.IsEmpty(fRightImage) && !Util.isEmpty(fRightSideImageUrl)) {
      imi = htUrlImages.get(fRightSideImageUrl);
      if (imi != null) {
        Bitmap bmImage = imi.GetImage(sz);
        if (bmImage != null) {
          fRightImage = bmImage;
          bProcessed = true;
        }
      }
    }
    return bProcessed;
  }// OnFetchImage
  
  /**
   * Checks the in-memory map first; if that misses, or its entry yields no bitmap at this size, it
   * reads the disk cache. A disk hit is stored in imageObjectCache for later calls. A miss records
   * the URL and size in tobeFetcheds and returns null.
   */
  private Bitmap fetchImage(HashMap<String, ImageCacheItem> imageObjectCache, HashMap<String, short[]> tobeFetcheds, String Url, short[] Size) {
    Bitmap bmImage = null;
    ImageCacheItem imi = imageObjectCache.get(Url);
    if (imi != null) {
      bmImage = imi.GetImage(Size);
    }
    
    if (bmImage == null) {
      imi = CacheProxy.readImageCache(Url);
      if (imi != null) {
        bmImage = imi.GetImage(Size);
      }
      if (bmImage != null) {
        imageObjectCache.put(Url, imi);
      } else {
        tobeFetcheds.put(Url, Size);
      }
    }
    return bmImage;
  }

  public Bitmap GetMainImage() {
    return fMainImage;
  }

  public String GetDisplay() {
    return firstLineText;
  }

  /**
   * The right-side image is the one exposed as the group type icon.
   */
  public Bitmap GetTypeIcon() {
    return fRightImage;
  }

  public int GetGID() {
    return fGroupID;
  }

  public byte GetGroupType() {
    return 3;
  }

  public boolean IsGrayTypeIcon() {
    return false;
  }

  public Drawable GetIndCollapsed() {
    return null;
  }

  public Drawable GetIndExpanded() {
    return null;
  }

  /**
   * Stores the expand state reported by the list; GetIsExpanded returns it.
   */
  public void onStateChanged(boolean isExpanded) {
    fIsExpanded = isExpanded;
  }

  public boolean GetIsExpanded() {
    return fIsExpanded;
  }
}
