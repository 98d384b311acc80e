/*
 * Holds one push entry's port, page to open, icon and message; clear() nulls all four fields.
 */
package fentario.android.push;

public class PushedItem {
    public String port = null;

    public String openUrl = null;

    String iconUrl = null;

    public String msg = null;

    public PushedItem(String page, String icon, String p, String txt) {
        openUrl = page;
        iconUrl = icon;
        port = p;
        msg = txt;
    }

    public void clear() {
        port = null;
        openUrl = null;
        iconUrl = null;
        msg = null;
    }
}
