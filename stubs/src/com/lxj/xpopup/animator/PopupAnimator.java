package com.lxj.xpopup.animator;

/** Stand-in for XPopup's PopupAnimator: popups here show without animation, so it is a type only. */
public abstract class PopupAnimator {
}
