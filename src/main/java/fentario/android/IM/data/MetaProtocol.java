package fentario.android.IM.data;

import android.graphics.Bitmap;

/**
 * Plain holder describing one IM protocol: its tag, name and icon.
 */
public class MetaProtocol {
  /** unique tag to denote this protocol */
  public byte tag;
  /** human readable name */
  public String name;
  /** image represents this protocol */
  public Bitmap img;
}
