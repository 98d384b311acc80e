/*
 * Wraps a MoTextView as a SmartView item, passing parsed attributes, colors and font style through
 * to the view. It lays the view out and copies the view's resulting bounds back into the item.
 * Clicks call Open, which hands the item and its confirm message to the parent when there is text.
 * Focus changes come back from the view through OnNativeCallback and become ItemFocused or
 * ItemUnfocused calls on the parent. URL changes reach the view through a posted UITask that sets
 * its focusability and link color.
 */
package fentario.android.smartview.items;

import android.view.View;

import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.framework.UITask;
import fentario.android.log.MoLog;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;

public class MoText extends SVItem implements INativeViewCallbackHandler, View.OnClickListener {
   
   private MoTextView mTextView = null;
   private boolean fSupportSmileys = false;
   private String fConfirmMessage;
   private boolean fIsSmileyDetctorNeeded = false;
   
   public MoText(){
      super();
      mTextView = new MoTextView();
      mTextView.SetNativeViewCallbackHandler(this);
      mTextView.setOnClickListener(this);
   }
   
   public MoText(String text, String url) {
      this();
      mTextView.SetText(text);
      SetURL(url);
   }

   public MoText(String text, int align, byte newLineStyle) {
      this();
      mTextView.SetText(text);
      fAlignment = align;
      SetNewLineStyle(newLineStyle);
   }

   @Override
   public View getView() {
      return this.mTextView;
   }

   @Override
   protected void DoLayout(MoLayoutAttrs attrs) {
      // The default first-line width is the space left on the current line: NewLineX 0, Width 320
      // and StartX 100 give 220.
      DoLayout(attrs, attrs.NewLineX + attrs.Width - attrs.StartX, -1);
   }
   
   
   public void DoLayout(MoLayoutAttrs attrs, int firstLineWidth, int maxLines) {
      attrs.UseAbsolutePosition = IsUsingAbsolutePosition();
      // Absolutely placed items start at fAbsoluteX, use the full width for the first line and
      // drop their alignment.
      if (attrs.UseAbsolutePosition) {
         attrs.NewLineX = attrs.StartX = fAbsoluteX;
         firstLineWidth = attrs.Width;
         fAlignment = 0;
      }
      mTextView.DoUpdate(attrs, IsAbsoluteXYMode(), fAlignment, fNewLine, firstLineWidth, maxLines);

      // The item's bounds are read from the view after DoUpdate has measured and laid it out.
      SetX(mTextView.getLeft());
      SetY(mTextView.getTop());
      SetWidth(mTextView.getMeasuredWidth());
      SetHeight(mTextView.getMeasuredHeight());
   }

   @Override
   protected void ParseSpecificAttribute(byte tag, byte[] data) {
      // Tag 1 is the name, 2 the text, 3 the whole-line background flag, 4 the extra style bits
      // and 5 the confirm message. Tags 3 and 4 read only the first byte, so their data must not
      // be empty, and unknown tags are only logged.
      switch (tag) {
      case 1:
         fName = StringUtils.FromUTF8(data);
         break;
      case 2:
         mTextView.SetText(StringUtils.FromUTF8(data));
         break;
      case 3:
         mTextView.SetIsWholeLineBackground(data[0] == 1);
         break;
      case 4:
         mTextView.SetExtraStyleData(data[0]);
         break;
      case 5:
         fConfirmMessage = StringUtils.FromUTF8(data);
         break;
      default:
         MoLog.i("[SmartView MoText]", "unknown attribute, tag=" + tag);
         break;
      }
   }

   @Override
   public void SetBackColor(int c) {
      mTextView.SetBackColor(c);
      super.SetBackColor(c);
   }

   @Override
   public void SetForeColor(int c) {
      mTextView.SetForeColor(c);
      super.SetForeColor(c);
   }

   @Override
   public void SetFontStyle(byte style) {
      fFontStyle = style;
      mTextView.SetFontStyle(style);
   }

   @Override
   protected void Open() {
      // Does nothing when the text is empty or the item has no parent.
      if (!Util.isEmpty(mTextView.GetText()) && fParent != null)
         fParent.OnItem(this, fConfirmMessage);
   }

   @Override
   public void SetURL(String url) {
      fURL = url;
      // Focus and color are not set here but later, in handleUITask, when the posted task runs.
      new UITask(this, MSG_SET_URL).Post(null);
   }

   @Override
   public void handleUITask(int msg, Object arg) {
      if (msg == MSG_SET_URL) {
         // A focusable link is blue unless the no-special-drawing style is set; a non-focusable
         // item keeps the plain foreground color.
         if (GetFocusable()) {
            mTextView.setFocusable(true);
            if (mTextView.IsNoSecialDrawingForURL()) {
               mTextView.SetForeColor(fForegroundColor);
            } else {
               mTextView.SetForeColor(0xff0000ff);
            }
         } else {
            mTextView.setFocusable(false);
            mTextView.SetForeColor(fForegroundColor);
         }

      } else {
         super.handleUITask(msg, arg);
      }
   }

   @Override
   public void OnAppendIntoBlock() {
      super.OnAppendIntoBlock();
      // Inside a block, the view stops taking focus and clicks.
      mTextView.OnAppendIntoBlock();
      mTextView.setFocusable(false);
      mTextView.setClickable(false);
   }

   @Override
   public void OnRemovedFromBlock() {
      super.OnRemovedFromBlock();
      mTextView.OnRemovedFromBlock();
      // After removal the view is clickable again, but focusable only if the item itself is
      // focusable.
      mTextView.setClickable(true);// take click events again
      // restore the control's focus status
      if (GetFocusable())
         mTextView.setFocusable(true);
   }

   public MoTextExtraStyles GetExtraStyles() {
      return mTextView.GetExtraStyles();
   }

   public String GetValue() {
      return mTextView.GetText();
   }

   public boolean GetIsSupportSmileys() {
      return fSupportSmileys;
   }

   public void SetIsSupportSmileys(boolean value) {
      fSupportSmileys = value;
   }

   public int GetLinesCount() {
      return mTextView.GetLinesCount();
   }


   protected void SetForcedDrawAsFocused(boolean value) {
      mTextView.SetForcedDrawAsFocused(value);
   }

   @Override
   public void onClick(View v) {
      Open();
   }

   @Override
   public void SetNaitiveViewVisable(boolean v) {
      mTextView.setVisibility(v?View.VISIBLE:View.GONE);
   }

   @Override
   protected void Clear() {
      // Detaches the handler and listener and drops the view, so getView returns null afterwards.
      if(mTextView != null){
         mTextView.SetNativeViewCallbackHandler(null);
         mTextView.setOnClickListener(null);
         mTextView = null;
      }
   }

   @Override
   protected SVItem clone(String htmlId) {
      MoText rValue = new MoText();
      rValue.fSupportSmileys = fSupportSmileys;
      rValue.fConfirmMessage = fConfirmMessage;
      rValue.fIsSmileyDetctorNeeded = fIsSmileyDetctorNeeded;
      // The new item's own view takes this view's state through CopyFrom.
      rValue.mTextView.CopyFrom(mTextView);
      return rValue;
   }

   @Override
   public void OnNativeCallback(int tag, Object[] args) {
      // 2: focus changed
      if (tag == INativeViewCallbackHandler.ON_FOCUS_CHANGED) {
         // args[0] is the Boolean sent by MoListItemView.onFocusChanged; fParent must be set when
         // this runs.
         boolean focused = (Boolean) args[0];
         if (focused) {
            fParent.ItemFocused(this);
         } else {
            fParent.ItemUnfocused(this);
         }
      }
   }

   @Override
   public int getCallbackFlags() {
      return INativeViewCallbackHandler.ON_DRAW | INativeViewCallbackHandler.ON_FOCUS_CHANGED;
   }

   @Override
   public String GetStringByFieldName(String name) {
      // Field names are matched case-insensitively.
      if (name.equalsIgnoreCase("text")) {
         return mTextView.GetText();
      } else {
         return super.GetStringByFieldName(name);
      }
   }

   @Override
   public void SetStringByFieldName(String name, String value) {
      if (name.equalsIgnoreCase("text")) {
         mTextView.SetText(value);
         // A text change calls prepare on the parent, because line breaks and height can change; a
         // color change only calls repaint.
         fParent.prepare();
      } else if (name.equalsIgnoreCase("fontColor")) {
         SetForeColor(Util.toColor(value, 0xff000000));
         fParent.repaint();
      } else {
         super.SetStringByFieldName(name, value);
      }
   }

   @Override
   public void SetIntByFieldName(String name, int value) {
      if (name.equalsIgnoreCase("align")) {
         // Values other than 0, 1 and 2 leave the alignment as it was, but prepare still runs.
         if (value == 0) {
            SetAlignment(0);
         } else if (value == 1) {
            SetAlignment(1);
         } else if (value == 2) {
            SetAlignment(2);
         }
         fParent.prepare();
      } else if (name.equalsIgnoreCase("extraStyles")) {
         mTextView.SetExtraStyleData((byte) value);
         fParent.prepare();
      } else if (name.equalsIgnoreCase("absoluteXYMode")) {
         boolean v = (1 == value);
         // The root page is notified only when the mode actually changes.
         if (fAbsoluteXYMode != v) {
            fAbsoluteXYMode = v;
            this.getRootPage().OnFloatingItemChanged(this);
         }
      } else {
         super.SetIntByFieldName(name, value);
      }
   }

   @Override
   protected int GetIndexRank() {
      // The rank lives in the view's fIndexRank field, which CopyFrom does not copy.
      return mTextView.fIndexRank;
   }

   @Override
   protected void SetIndexRank(int value) {
      mTextView.fIndexRank = value;
   }

}
