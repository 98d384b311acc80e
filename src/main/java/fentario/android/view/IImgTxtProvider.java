package fentario.android.view;

import android.graphics.Bitmap;

/**
 * Row data for CheckImgTxtAdapter. PassFilter always receives a lower-cased, trimmed, non-empty
 * string.
 */
public interface IImgTxtProvider {

    // return the image to display at the left side
    Bitmap GetImage();
    // return the text to display at the right side of the image
    String GetText();
    // return optional image to display at the right hand side of the item
    Bitmap GetRightIcon();

    // return the state of the item which used for showing in the view
    boolean GetChecked();
    void SetChecked(boolean checked);

    // test if the item matches the filter string
    boolean PassFilter(String filterStr);
}
