/*
 * Holds five boolean text-style flags, each decoded from one bit of a style byte, and clones them.
 */
package fentario.android.smartview.items;

public class MoTextExtraStyles {
   private static final byte BIGFONT = 0x01;
   private static final byte EMBOSSEDTEXT = 0x02;
   private static final byte NOSPECIALDRAWINGFORURL = 0x04;
   private static final byte SUPPORTSMILEYS = 0x08;
   private static final byte FORCEONELINEONLY = 0x10;

   private boolean fBigFont;
   private boolean fEmBossedText;
   private boolean fNoSpecialDrawingForUrl;
   private boolean fSupportSmileys;
   private boolean fForceOneLineOnly;

   public MoTextExtraStyles() {
   }

   public MoTextExtraStyles(byte b) {
      // Each flag tests one bit: 0x05 sets big font (0x01) and no special URL drawing (0x04) and
      // leaves the other three flags false.
      fBigFont = (b & BIGFONT) == BIGFONT;
      fEmBossedText = (b & EMBOSSEDTEXT) == EMBOSSEDTEXT;
      fNoSpecialDrawingForUrl = (b & NOSPECIALDRAWINGFORURL) == NOSPECIALDRAWINGFORURL;
      fSupportSmileys = (b & SUPPORTSMILEYS) == SUPPORTSMILEYS;
      fForceOneLineOnly = (b & FORCEONELINEONLY) == FORCEONELINEONLY;
   }

   public MoTextExtraStyles(boolean bigFont, boolean emBossedText) {
      // The URL, smiley and one-line flags stay false.
      fBigFont = bigFont;
      fEmBossedText = emBossedText;
   }

   public boolean IsBigFont() {
      return fBigFont;
   }

   public boolean IsEmbossedText() {
      return fEmBossedText;
   }

   public boolean NoSecialDrawingForURL() {
      return fNoSpecialDrawingForUrl;
   }

   public boolean SupportSmileys() {
      return fSupportSmileys;
   }
   
   public boolean ForceOneLineOnly(){
      return fForceOneLineOnly;
   }

   @Override
   protected Object clone() throws CloneNotSupportedException {
      // Builds a new instance instead of calling super.clone, so it never throws and always copies
      // all five flags.
      MoTextExtraStyles rValue = new MoTextExtraStyles();
      rValue.fBigFont = fBigFont;
      rValue.fEmBossedText = fEmBossedText;
      rValue.fNoSpecialDrawingForUrl = fNoSpecialDrawingForUrl;
      rValue.fSupportSmileys = fSupportSmileys;
      rValue.fForceOneLineOnly = fForceOneLineOnly;
      return rValue;
   }
}
