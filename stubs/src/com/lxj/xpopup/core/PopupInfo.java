package com.lxj.xpopup.core;

import android.view.View;

/** Stand-in for XPopup's PopupInfo: the options an XPopup.Builder hands to the popups it makes. */
public class PopupInfo {
    public boolean isDismissOnBackPressed = true;
    public boolean isDismissOnTouchOutside = true;
    public boolean hasShadowBg = true;
    public boolean enableDrag = true;
    public View atView;
    /** The maximum width in px (0: the popup's own default), read by the app under this name. */
    public int l;

    public PopupInfo copy() {
        PopupInfo info = new PopupInfo();
        info.isDismissOnBackPressed = isDismissOnBackPressed;
        info.isDismissOnTouchOutside = isDismissOnTouchOutside;
        info.hasShadowBg = hasShadowBg;
        info.enableDrag = enableDrag;
        info.atView = atView;
        info.l = l;
        return info;
    }
}
