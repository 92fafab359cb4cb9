package com.lxj.xpopup.core;

import android.content.Context;

import com.lxj.xpopup.util.XPopupUtils;

/** Stand-in for XPopup's CenterPopupView: content centred in the window, at most 80 % of its width by default. */
public class CenterPopupView extends BasePopupView {
    public CenterPopupView(Context context) {
        super(context);
    }

    @Override
    protected int getMaxWidth() {
        return a.l == 0 ? (int) (XPopupUtils.s(getContext()) * 0.8f) : a.l;
    }
}
