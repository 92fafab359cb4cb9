package d.n.b.f

/** Obfuscated name of XPopup's PopupAnimator. */
typealias c_2 = com.lxj.xpopup.animator.PopupAnimator
