/*
 * Draws a list row by hand, with no child views: a checkbox, an optional left image, wrapped text
 * and an optional right icon. UpdateBy copies content from an IImgTxtProvider. onMeasure breaks
 * the text into lines for the width left beside the checkbox and images, and onDraw paints those
 * cached lines, so new text appears only after a measure pass. The checked state reaches the
 * checkbox drawable through the view's drawable state: setChecked refreshes it,
 * onCreateDrawableState adds state_checked, and drawableStateChanged pushes the result into the
 * drawable.
 */
package fentario.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Checkable;

import java.util.ArrayList;

import fentario.android.StaticReg;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.smartview.StringBreaker;
import fentario.android.smartview.items.TextLine;

public class CheckedImgTxtView extends View implements Checkable {

    ///for drawing, use static red field to reduce memory
    private static final int H_SPACE = 10;
    private static final int V_SPACE = 10;
    private static final int NORMAL_COLOR = Color.BLACK;

    /**
     * The paint and font height are shared by every instance. The font height is ceil(descent -
     * ascent); for example, a descent of 4.2 and an ascent of -15.1 give ceil(19.3) = 20.
     */
    private static TextPaint gNormalPaint = null;
    private static int gFontHeight = 0;

    private Bitmap fMainImage = UIC.EmptyBitmap;
    private String fText = "";
    private String fDisplyText = "";
    private ArrayList<TextLine> fTextLines = null;
    private Bitmap fRightImage = UIC.EmptyBitmap;

    private boolean mChecked;

    private int mCheckMarkResource;
    private Drawable mCheckMarkDrawable;

    private int mCheckMarkWidth;

    private int mBasePaddingRight;

    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };

    public CheckedImgTxtView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        // The shared paint is rebuilt when it is missing or when UIC.DEFAULT_TEXT_SIZE no longer
        // matches its size, so a changed default size applies to views created afterwards.
        if(gNormalPaint == null || gNormalPaint.getTextSize() != UIC.DEFAULT_TEXT_SIZE)
        {
            gNormalPaint = new TextPaint(UIC.BASE_TEXT_PAINT);
            gNormalPaint.setTextSize(UIC.DEFAULT_TEXT_SIZE);
            gNormalPaint.setAntiAlias(true);
            gNormalPaint.setColor(NORMAL_COLOR);
            gNormalPaint.bgColor = Color.TRANSPARENT;
            gFontHeight = (int) Math.ceil(gNormalPaint.descent()-gNormalPaint.ascent());
        }

        fTextLines = new ArrayList<TextLine>();

        Resources res = context.getResources();
        // One StateListDrawable holds both checkbox images. The image is picked by state_checked,
        // so toggling never swaps drawables.
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] { android.R.attr.state_checked },res.getDrawable(android.R.drawable.checkbox_on_background));
        stateDrawable.addState(new int[] { -android.R.attr.state_checked },res.getDrawable(android.R.drawable.checkbox_off_background));
        if (stateDrawable != null) {
            setCheckMarkDrawable(stateDrawable);
        }
        setChecked(false);
    }

    public CheckedImgTxtView(){
        // Uses the application context held in StaticReg.appCtx, which must already be set.
        this(StaticReg.appCtx);
    }

    public CheckedImgTxtView(Context context) {
        this(context, null);
    }

    public CheckedImgTxtView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();	// 將狀態給 onCreatedDrawableState驅動
        }
    }

    public void toggle() {
        setChecked(!mChecked);
    }

    public void UpdateBy(IImgTxtProvider item)
    {
        // Images are compared by reference, so a different Bitmap object with the same pixels
        // still triggers a new measure.
        Bitmap oldMainImage = fMainImage;
        Bitmap oldRightImage = fRightImage;
        fMainImage = item.GetImage();
        fRightImage = item.GetRightIcon();

        String newText = item.GetText();
        // A text or image change needs a new measure, because lines are broken in onMeasure to
        // the width left beside the images. The check state only needs a redraw.
        if(!fText.equals(newText) || oldMainImage != fMainImage || oldRightImage != fRightImage)
        {
            fText = newText;
            // if the size has not been confirmed then the item hasn't been calculated with
            requestLayout();
        }

        // The check state is applied after the layout request; a change alone only refreshes the
        // drawable state.
        setChecked(item.GetChecked());

        invalidate();   //NOTE: because the requestLayout() might not trigger a refresh
    }

    /**
     * Left empty because the view has no children to place.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        //NOTE: do event handeling only, no rendering in this function
        //NOTE: this view will be recycled
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //this size here is already minus padding on all sides

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The text width matches the area onDraw leaves beside the check mark and images.
        int txtWidth = width - H_SPACE - mCheckMarkWidth - H_SPACE - H_SPACE;
        // Example: width 480 with a 32-pixel check mark leaves 480-10-32-10-10 = 418. A 64-pixel
        // avatar takes 74 more, leaving 344, and a 24-pixel right icon takes 34 more, leaving 310.
        // onDraw arrives at the same 310.
        if(!Util.IsEmpty(fMainImage))
            txtWidth -= UIC.getBigAvatarWidth() + H_SPACE;
        if(!Util.IsEmpty(fRightImage))
            txtWidth -= fRightImage.getWidth() + H_SPACE;
        fTextLines.clear();
        // onDraw passes this same string to every TextLine, so the string and its lines are
        // replaced together here.
        fDisplyText = fText;

        //calculate string for display: line breaking logic
        StringBreaker.contentToLines(fDisplyText,
            fTextLines,
            gNormalPaint,
            txtWidth,   //line width
            txtWidth,   //max line width
            0,
            0,
            fDisplyText.length());

        //measure height
        int height = V_SPACE;

        //NOTE: height is always bigger than fix image width
        height += Math.max(fTextLines.size()*gFontHeight, UIC.getBigAvatarWidth());
        // Example: three lines of 20 pixels beside a 64-pixel avatar give 10 + max(60, 64) + 10 =
        // 84.
        height += V_SPACE;

        setMeasuredDimension(width,height);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        //set base x,y
        int startX = H_SPACE;
        int startY = 0;
        int thisHeight = getMeasuredHeight();

        //draw checkbox first
        int drawableHeight = mCheckMarkDrawable.getIntrinsicHeight();
        // Centres the check mark vertically; a measured height of 84 with a 32-pixel drawable
        // gives a top of 26.
        startY = (thisHeight-drawableHeight)/2;
        mCheckMarkDrawable.setBounds(startX, startY, startX + mCheckMarkWidth,  startY + drawableHeight);
        mCheckMarkDrawable.draw(canvas);

        //prepare constants for image drawing and text drawing
        startX += mCheckMarkWidth+H_SPACE;
        // The left image is pinned to the top margin and scaled into a square of the avatar width,
        // whatever the bitmap's own size.
        startY = V_SPACE;

        //NOTE: draw image with recycled bitmap might fail
        //todo: check if recycled

        //draw image
        Paint imgPaint = null;
        if(!Util.IsEmpty(fMainImage))
        {
            canvas.drawBitmap(fMainImage,
                new Rect(0,0,fMainImage.getWidth(),fMainImage.getHeight()),
                new Rect(startX,startY,startX+UIC.getBigAvatarWidth(), startY+UIC.getBigAvatarWidth()),
                imgPaint);

            startX += UIC.getBigAvatarWidth() + H_SPACE;
        }

        int txtWidth;

        //draw a small image on right side
        if(!Util.IsEmpty(fRightImage))
        {
            int rightX = getMeasuredWidth()-H_SPACE-fRightImage.getWidth();
            // The right icon keeps its natural size and is centred vertically.
            startY = (thisHeight-fRightImage.getHeight())/2;
            canvas.drawBitmap(fRightImage,
                new Rect(0,0,fRightImage.getWidth(),fRightImage.getHeight()),
                new Rect(rightX,startY,rightX+fRightImage.getWidth(),startY+fRightImage.getHeight()),
                imgPaint);

            txtWidth = rightX-H_SPACE-startX;
        }
        else
        {
            txtWidth = getMeasuredWidth()-startX-H_SPACE;
        }

        //draw text
        if(fTextLines.size()>0)
        {
            //set base x,y
            startY = (thisHeight-fTextLines.size()*gFontHeight)/2;
            // The text block is centred: with a height of 84 and three 20-pixel lines, startY is
            // 12. The ascent is negative, so the first baseline sits below startY.
            float txtY = startY - gNormalPaint.ascent();
            TextLine firstLine = fTextLines.get(0);

            // Only the first line's direction picks the alignment for every line. The shared paint
            // is written only when its alignment differs.
            if (firstLine.isRightToLeft())
            {
                if(gNormalPaint.getTextAlign() != Align.RIGHT)
                    gNormalPaint.setTextAlign(Align.RIGHT);
            }
            else
            {
                if(gNormalPaint.getTextAlign() != Align.LEFT)
                    gNormalPaint.setTextAlign(Align.LEFT);
            }

            for(int i = 0; i < fTextLines.size(); i++)
            {
                TextLine line = fTextLines.get(i);
                line.Draw(canvas, fDisplyText, startX, txtWidth, txtY, gNormalPaint, null);
                txtY += gFontHeight;
            }
        }

        //init x,y for highlight and emotions
        startX = getMeasuredWidth()-H_SPACE-mCheckMarkWidth;
    }

    public void setCheckMarkDrawable(int resid) {
        // A repeated non-zero id returns early. An id of 0 resets the resource and passes null,
        // which the Drawable overload ignores apart from requesting a layout.
        if (resid != 0 && resid == mCheckMarkResource) {
            return;
        }

        mCheckMarkResource = resid;

        Drawable d = null;
        if (mCheckMarkResource != 0) {
            d = getResources().getDrawable(mCheckMarkResource);
        }
        setCheckMarkDrawable(d);
    }

    public void setCheckMarkDrawable(Drawable d) {
        if (d != null) {
            // The old drawable's callback is detached and its scheduled work is cancelled, so it
            // no longer invalidates this view.
            if (mCheckMarkDrawable != null) {
                mCheckMarkDrawable.setCallback(null);
                unscheduleDrawable(mCheckMarkDrawable);
            }
            d.setCallback(this);
            d.setVisible(getVisibility() == VISIBLE, false);
            // The size is read in the checked state. The real drawable state is then restored, and
            // the width is kept in mCheckMarkWidth for onMeasure and onDraw.
            d.setState(CHECKED_STATE_SET);
            setMinimumHeight(d.getIntrinsicHeight());

            mCheckMarkWidth = d.getIntrinsicWidth();
            d.setState(getDrawableState());

            mCheckMarkDrawable = d;
        }
        requestLayout();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so state_checked can be merged into the returned array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (mCheckMarkDrawable != null) {
            // Passing the current state to the StateListDrawable picks the on or off image;
            // invalidate redraws it.
            int[] myDrawableState = getDrawableState();

            // Set the state of the Drawable
            mCheckMarkDrawable.setState(myDrawableState);

            invalidate();
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // The checked state is added only when the superclass did not already populate the event.
        boolean populated = super.dispatchPopulateAccessibilityEvent(event);
        if (!populated) {
            event.setChecked(mChecked);
        }
        return populated;
    }
}
