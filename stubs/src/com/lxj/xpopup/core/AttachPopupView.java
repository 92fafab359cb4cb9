package com.lxj.xpopup.core;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for XPopup's AttachPopupView: content placed under the builder's anchor view
 * (PopupInfo.atView), kept inside the window.
 */
public class AttachPopupView extends BasePopupView {
    public AttachPopupView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View anchor = a.atView;
        if (anchor == null) return;
        int[] at = new int[2];
        int[] self = new int[2];
        anchor.getLocationInWindow(at);
        getLocationInWindow(self);
        int w = box.getMeasuredWidth();
        int h = box.getMeasuredHeight();
        int x = Math.max(0, Math.min(at[0] - self[0], getWidth() - w));
        int y = at[1] - self[1] + anchor.getHeight();
        // not enough room below: open above the anchor
        if (y + h > getHeight() && at[1] - self[1] - h >= 0) y = at[1] - self[1] - h;
        box.layout(x, y, x + w, y + h);
    }
}
