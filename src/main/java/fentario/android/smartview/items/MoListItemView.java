/*
 * Renders one list row on a Canvas with an optional checkbox icon, a main image, a secondary image
 * over that image's bottom-right corner, a text block and optional side text on the right. The
 * main image can be drawn whole or as a sub-rectangle of it. Setters store content and build
 * TextLine objects. DoUpdate must run before drawing: it computes fTextWidth and
 * fRightSideTextWidth, breaks fFullText into fLines, works out the row height and lays the view
 * out from a MoLayoutAttrs cursor. onDraw then walks the same left-to-right order that DoUpdate
 * subtracted widths in, and the pressed and focused states share one highlight: the focus
 * background with white text.
 */
package fentario.android.smartview.items;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import fentario.android.StaticReg;
import fentario.android.common.StringUtils;
import fentario.android.common.UIUtil;
import fentario.android.constant.UIC;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.StringBreaker;

public class MoListItemView extends View {
   private static final int OUTTER_MARGIN = 2;

   private static final int INNER_MARGIN_Y = 1;
   private static final int IMAGE_SPACING = 3;// space kept after an image
   private static final int INNER_SPACING_X = 2;

   /**
    * Loaded on first use by GetIconChecked and GetIconUnChecked, then shared by every row.
    */
   private static Bitmap ICON_CHECKED = null;
   private static Bitmap ICON_UNCHECKED = null;

   private int fBackgroundColor = UIC.ColorScheme2.SCREEN_BACKGROUND;
   private int fForegroundColor = 0xff000000;

   private TextPaint mTextPaint = null;

   protected byte fCheckStatus = -1;// -1 no checkbox, 0 checkbox but not checked, 1 checkbox checked
   private INativeViewCallbackHandler fNativeViewCallbackHandler = null;
   private boolean fIsPressed = false;
   /**
    * DoUpdate reads this bitmap's height even when no checkbox is shown, so it starts as the
    * checked icon rather than null; SetIsChecked swaps it.
    */
   private Bitmap fCheckBoxImage = GetIconChecked();
   protected String fRightSideText = "";

   /**
    * A non-empty fFullText takes over from the first and second line texts: DoUpdate copies it
    * into fWorkingFullText and breaks it into fLines, and onDraw then draws fLines instead of the
    * two single lines.
    */
   protected String fSecondLineText = "", fFirstLineText = "", fFullText, fWorkingFullText;
   /**
    * TextLine.PLACE_HOLDER is kept until a setter builds a real line.
    */
   private TextLine fRightSideText_TL = TextLine.PLACE_HOLDER;
   private TextLine fSecondLineText_TL = TextLine.PLACE_HOLDER, fFirstLineText_TL = TextLine.PLACE_HOLDER;

   /**
    * Set by DoUpdate to the measured right text width plus INNER_SPACING_X, or to 0 when there is
    * no right text.
    */
   protected float fRightSideTextWidth;
   protected int fIndexRank;
   
   /**
    * fTextWidth is the width left for the text column after the checkbox, image, spacings, right
    * text and margins; the region fields select a sub-rectangle of fMainImage while fUseRegion is
    * set.
    */
   private int fTextWidth, fRegionX, fRegionY, fRegionWidth, fRegionHeight;
   private boolean fUseRegion;

   /**
    * UIC.EmptyBitmap means "no image" and is compared by reference; its size still enters the
    * width and height sums.
    */
   private Bitmap fMainImage = UIC.EmptyBitmap;
   private Bitmap fSecondaryImage = UIC.EmptyBitmap;// will draw it over main image

   /**
    * Line cap passed to StringBreaker; when above 1 it also switches the single-line texts to the
    * two-line layout.
    */
   private byte fMaxLines = 1;
   private ArrayList<TextLine> fLines = new ArrayList<TextLine>();

   public MoListItemView() {
      super(StaticReg.appCtx);
      mTextPaint = new TextPaint(UIC.BASE_TEXT_PAINT);
      mTextPaint.setAntiAlias(true);
      mTextPaint.setTextSize(UIC.DEFAULT_TEXT_SIZE);
      mTextPaint.setColor(fForegroundColor);

      setFocusable(true);
      setClickable(true);
   }

   /**
    * -1 hides the checkbox; 0 and 1 show it.
    */
   protected boolean IsCheckBoxShown() {
      return fCheckStatus > -1;
   }

   protected byte GetCheckStatus() {
      return fCheckStatus;
   }

   protected void SetCheckStatus(byte value) {
      fCheckStatus = value;
   }

   public boolean GetIsChecked() {
      return fCheckStatus > 0;
   }

   /**
    * Keeps the status and the icon in step, then repaints.
    */
   public void SetIsChecked(boolean value) {
      if (value) {
         fCheckStatus = 1;
         fCheckBoxImage = GetIconChecked();
      } else {
         fCheckStatus = 0;
         fCheckBoxImage = GetIconUnChecked();
      }

      invalidate();
   }

   /**
    * With useRegion set, only the rectangle (rx, ry, rw, rh) of the main image is drawn, and the
    * image counts as rw by rh in layout.
    */
   protected void SetImageRegion(boolean useRegion, int rx, int ry, int rw, int rh) {
      fUseRegion = useRegion;
      fRegionX = rx;
      fRegionY = ry;
      fRegionWidth = rw;
      fRegionHeight = rh;
   }

   /**
    * A failed decode (null bitmap) keeps the previous image.
    */
   protected void SetMainImageData(byte[] data) {
      Bitmap bmp = UIUtil.decode(data);
      if (bmp != null)
         fMainImage = bmp;
   }

   protected void SetSecondaryImage(byte[] data) {
      Bitmap bmp = UIUtil.decode(data);
      if (bmp != null)
         fSecondaryImage = bmp;
   }

   protected void SetMaxLines(byte value) {
      fMaxLines = value;
   }

   protected void SetFullText(String value) {
      fFullText = value;
   }

   /**
    * Rebuilds the TextLine only when the text actually changes.
    */
   protected void SetFirstLineText(String value) {
      if (fFirstLineText != null && !fFirstLineText.equals(value)) {
         fFirstLineText_TL = TextLine.CreateSingleLine(value, 0, true, mTextPaint);
         fFirstLineText = value;
      }
   }

   protected void SetSecondLineText(String value) {
      if (fSecondLineText != null && !fSecondLineText.equals(value)) {
         fSecondLineText_TL = TextLine.CreateSingleLine(value, 0, true, mTextPaint);
         fSecondLineText = value;
      }
   }

   protected void SetRightSideText(String value) {
      if (fRightSideText != null && !fRightSideText.equals(value)) {
         fRightSideText_TL = TextLine.CreateSingleLine(value, 0, true, mTextPaint);
         fRightSideText = value;
      }
   }

   protected void SetNativeViewCallbackHandler(INativeViewCallbackHandler value) {
      fNativeViewCallbackHandler = value;
   }

   /**
    * Only the paint changes here and nothing is invalidated, so callers repaint when they need to.
    */
   private void onColorChanged() {
      if (fIsPressed || isFocused()) {
         mTextPaint.setColor(0xffffffff);
      } else {
         mTextPaint.setColor(fForegroundColor);
      }
   }

   protected void setForegroundColor(int color) {
      fForegroundColor = color;
      onColorChanged();
   }

   /**
    * Only the stored color changes; onDraw reads it on the next draw.
    */
   public void setBackgroundColor(int color) {
      fBackgroundColor = color;
      onColorChanged();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      int cX = 0;
      int cY = 0;
      int cHeight = this.getHeight();

      // Height of one text line from the paint metrics; both onDraw and DoUpdate advance by this
      // amount.
      float normalLineHeight = mTextPaint.descent() - mTextPaint.ascent();

      if (!fIsPressed && !isFocused()) {
         canvas.drawColor(fBackgroundColor);
      } else {
         canvas.drawColor(UIC.ColorScheme2.FOCUSED);
      }

      // The last pixel row is left out, so vertical centering works on height - 1.
      cHeight--;

      // checkbox if any
      cX += OUTTER_MARGIN;
      if (IsCheckBoxShown()) {
         // Centers the icon vertically: a row 48 high (47 after the decrement) with a 20-pixel
         // icon gives iy = 13.
         int iy = (cHeight - fCheckBoxImage.getHeight()) / 2;
         canvas.drawBitmap(fCheckBoxImage, cX, iy, null);
         // Content then starts after margin, icon and spacing, the same amounts DoUpdate subtracts
         // from the width.
         cX = fCheckBoxImage.getWidth() + IMAGE_SPACING + OUTTER_MARGIN;
      }

      // main image and secondary image if any
      int imageWidth, imageHeight;
      // The region size replaces the bitmap size so spacing and centering match the rectangle
      // actually drawn.
      imageWidth = fUseRegion ? fRegionWidth : fMainImage.getWidth();
      imageHeight = fUseRegion ? fRegionHeight : fMainImage.getHeight();
      int imageBaseX = cX;
      int imageBaseY = cY + (cHeight - imageHeight) / 2;
      // An empty main image draws nothing and adds no width, though its height still sets
      // imageBaseY.
      if (fMainImage != UIC.EmptyBitmap) {
         if (fUseRegion)
            canvas.drawBitmap(fMainImage, new Rect(fRegionX, fRegionY, fRegionX + fRegionWidth,
               fRegionY + fRegionHeight), new Rect(imageBaseX, imageBaseY, imageBaseX + fRegionWidth, imageBaseY
               + fRegionHeight), null);
         else
            canvas.drawBitmap(fMainImage, imageBaseX, imageBaseY, null);

         cX += imageWidth + IMAGE_SPACING;
      }

      // Anchored to the bottom-right of the main image box, even when no main image is drawn.
      if (fSecondaryImage != UIC.EmptyBitmap)
         canvas.drawBitmap(fSecondaryImage, imageBaseX + imageWidth - fSecondaryImage.getWidth(),
                           imageBaseY + imageHeight - fSecondaryImage.getHeight(), null);

      // main text / summary
      cY += OUTTER_MARGIN;
      // Lines come from fFullText as already broken by DoUpdate; the first line's direction sets
      // the alignment for all of them.
      if (fLines.size() > 0) {
         if (fLines.get(0).isRightToLeft())
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
         else
            mTextPaint.setTextAlign(Paint.Align.LEFT);
         for (int i = 0; i < fLines.size(); i++) {
            TextLine _line = fLines.get(i);
            // ascent is negative, so a baseline of cY - ascent puts the top of the glyphs at cY.
            _line.Draw(canvas, fWorkingFullText, cX, fTextWidth, cY - mTextPaint.ascent(), mTextPaint, null);
            cY += normalLineHeight;
         }
      } else {
         // Single-line texts are clipped to one line height, or two when fMaxLines > 1, so long
         // text cannot spill over other rows.
         canvas.save(Canvas.CLIP_SAVE_FLAG);
         canvas.clipRect(cX, cY, cX + fTextWidth, cY + normalLineHeight * (fMaxLines > 1 ? 2 : 1));

         if (fFirstLineText_TL.isRightToLeft())
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
         else
            mTextPaint.setTextAlign(Paint.Align.LEFT);
         fFirstLineText_TL.Draw(canvas, fFirstLineText, cX, fTextWidth, cY - mTextPaint.ascent(), mTextPaint, null);
         cY += normalLineHeight;

         if (fMaxLines > 1) {
            if (fSecondLineText_TL.isRightToLeft())
               mTextPaint.setTextAlign(Paint.Align.RIGHT);
            else
               mTextPaint.setTextAlign(Paint.Align.LEFT);
            fSecondLineText_TL.Draw(canvas, fSecondLineText, cX, fTextWidth, cY - mTextPaint.ascent(), mTextPaint, null);
            cY += normalLineHeight;
         }
         canvas.restore();
      }

      // right side text
      if (!StringUtils.isEmpty(fRightSideText)) {
         // The right text follows the text column; it is centered vertically and clipped to its
         // measured width.
         cX += fTextWidth + INNER_SPACING_X;

         canvas.save(Canvas.CLIP_SAVE_FLAG);
         float _y = (cHeight - normalLineHeight) / 2;
         canvas.clipRect(cX, _y, cX + fRightSideTextWidth, _y + normalLineHeight);

         if (fRightSideText_TL.isRightToLeft())
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
         else
            mTextPaint.setTextAlign(Paint.Align.LEFT);
         fRightSideText_TL
                  .Draw(canvas, fRightSideText, cX, (int) fRightSideTextWidth, _y - mTextPaint.ascent(), mTextPaint, null);
         canvas.restore();
      }
   }

   /**
    * Sizes and positions the row at the layout cursor, then moves the cursor below it.
    */
   protected void DoUpdate(MoLayoutAttrs attrs) {
      // A cursor past the new-line X cannot share the current line, so the row starts at the
      // beginning of the next line.
      if (attrs.StartX > attrs.NewLineX) {
         attrs.StartX = attrs.NewLineX;
         attrs.StartY = attrs.NewLineY;
      }

      float normalLineHeight = mTextPaint.descent() - mTextPaint.ascent();
      int _checkBoxWidth = 0;
      if (IsCheckBoxShown())
         _checkBoxWidth = fCheckBoxImage.getWidth() + IMAGE_SPACING;
      fRightSideTextWidth = StringUtils.isEmpty(fRightSideText) ? 0 : mTextPaint.measureText(fRightSideText)
               + INNER_SPACING_X;
      // Example: width 320, checkbox 20 (+3), image 48 (+3), right text 40 (+2) and margins 4 give
      // 320 - 23 - 48 - 3 - 42 - 4 = 200.
      fTextWidth = (int) (attrs.Width
               - _checkBoxWidth
               - (fUseRegion ? fRegionWidth : fMainImage.getWidth())
               - (fUseRegion || fMainImage != UIC.EmptyBitmap ? IMAGE_SPACING : 0) - fRightSideTextWidth - OUTTER_MARGIN * 2);

      fLines.clear();
      // The TextLines in fLines index into this working copy when they are drawn.
      fWorkingFullText = fFullText;
      int _thisHeight;
      // With no full text, the height covers one line or, when fMaxLines is not 1, two lines plus
      // both outer margins: a 20-pixel line height gives 44.
      if (StringUtils.isEmpty(fWorkingFullText)) {
         if (fMaxLines != 1)
            normalLineHeight *= 2;
         _thisHeight = (int) (normalLineHeight + OUTTER_MARGIN * 2);
      } else {
         StringBreaker.contentToLines(fWorkingFullText, fLines, mTextPaint, fTextWidth, fTextWidth, fMaxLines, 0, fWorkingFullText.length());
         // With full text, the height reserves fMaxLines lines whatever count StringBreaker
         // produced.
         _thisHeight = (int) (fMaxLines * normalLineHeight + OUTTER_MARGIN * 2);
      }

      // The row is never shorter than the image (or region) or the checkbox icon; for example 44
      // grows to 48 for a 48-pixel image.
      _thisHeight = Math.max(_thisHeight, fUseRegion ? fRegionHeight : fMainImage.getHeight());
      _thisHeight = Math.max(_thisHeight, fCheckBoxImage.getHeight());

      this.measure(MeasureSpec.makeMeasureSpec(attrs.Width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
               _thisHeight, MeasureSpec.EXACTLY));
      if (attrs.UseAbsolutePosition)
         layout(attrs.AbsoluteX, attrs.AbsoluteY, attrs.AbsoluteX + attrs.Width, attrs.AbsoluteY + _thisHeight);
      else
         layout(attrs.StartX, attrs.StartY, attrs.StartX + attrs.Width, attrs.StartY + _thisHeight);

      // The next item starts at the new-line X just below this row; StartY is used here even when
      // the row was placed absolutely.
      attrs.NextItemX = attrs.NewLineX;
      attrs.NextItemY = attrs.NextNewLineY = attrs.StartY + _thisHeight;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      boolean handled;
      // A row that is not focusable ignores touches completely.
      if (!isFocusable())
         return false;

      handled = super.onTouchEvent(event);

      int act = event.getAction();
      // DOWN highlights the row; any later action other than MOVE, such as UP or CANCEL, clears
      // the highlight.
      if (act == MotionEvent.ACTION_DOWN) {
         fIsPressed = true;
         onColorChanged();
         invalidate();
      } else {
         if (fIsPressed && act != MotionEvent.ACTION_MOVE) {
            fIsPressed = false;
            onColorChanged();
            invalidate();
         }
      }
      return handled;
   }

   @Override
   protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
      // Recolors the text for the new focus state, then reports the change to the callback handler
      // with the Boolean gainFocus as its only argument.
      onColorChanged();
      super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

      if (fNativeViewCallbackHandler != null) {
         fNativeViewCallbackHandler.OnNativeCallback(INativeViewCallbackHandler.ON_FOCUS_CHANGED, new Object[] { gainFocus });
      }
   }

   protected static Bitmap GetIconChecked() {
      if (ICON_CHECKED == null) {
         ICON_CHECKED = UIUtil.getCheckIcon();
      }
      return ICON_CHECKED;
   }

   protected static Bitmap GetIconUnChecked() {
      if (ICON_UNCHECKED == null) {
         ICON_UNCHECKED = UIUtil.getUncheckIcon();
      }
      return ICON_UNCHECKED;
   }

   /**
    * Copies content and cached layout values; fLines is not copied and is rebuilt by the next
    * DoUpdate.
    */
   protected void CopyFrom(MoListItemView src) {
      fBackgroundColor = src.fBackgroundColor;
      setForegroundColor(src.fForegroundColor);

      fCheckBoxImage = src.fCheckBoxImage;
      fCheckStatus = src.fCheckStatus;
      // The text setters rebuild the TextLines with this view's own paint instead of sharing the
      // source's.
      SetFirstLineText(src.fFirstLineText);
      SetSecondLineText(src.fSecondLineText);
      fFullText = src.fFullText;
      fWorkingFullText = src.fWorkingFullText;

      SetRightSideText(src.fRightSideText);
      fRightSideTextWidth = src.fRightSideTextWidth;
      
      fTextWidth = src.fTextWidth;

      fMainImage = src.fMainImage;
      fSecondaryImage = src.fSecondaryImage;

      fUseRegion = src.fUseRegion;
      fRegionX = src.fRegionX;
      fRegionY = src.fRegionY;
      fRegionWidth = src.fRegionWidth;
      fRegionHeight = src.fRegionHeight;

      fMaxLines = src.fMaxLines;
   }

}
