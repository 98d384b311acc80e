/*
 * An ImageView that keeps the bitmap last set on it and, when clicked, wraps that bitmap in a
 * SaveImageTask and shows the save dialog keyed by the task's id. While a touch is down or moving,
 * it paints a focus background.
 */
package fentario.android.IM.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import fentario.android.asyntask.im.SaveImageTask;
import fentario.android.config.MoColor;
import fentario.android.local.dialog.ImageSaveDialog;

public class ImageSaveView extends ImageView implements
        View.OnClickListener {
    private Bitmap bmp = null;

    public ImageSaveView(Context context) {
        super(context);
        setPadding(5, 5, 5, 5);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        SaveImageTask tk = new SaveImageTask(bmp);
        ImageSaveDialog.getDialog(tk.getId()).show();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The bitmap is remembered because onClick needs it and ImageView does not expose it here.
        bmp = bm;
        super.setImageBitmap(bm);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int act = event.getAction();
        boolean set = act == MotionEvent.ACTION_DOWN
                | act == MotionEvent.ACTION_MOVE;
        // A color of 0 is transparent, so the highlight clears on release or cancel.
        setBackgroundColor(set ? MoColor.DEFAULT_FOCUS_BG_COLOR : 0);
        invalidate();
        return super.onTouchEvent(event);
    }
}
