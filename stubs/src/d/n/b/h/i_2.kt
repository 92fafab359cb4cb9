package d.n.b.h

/** Obfuscated name of XPopup's XPopupImageLoader. */
typealias i_2 = com.lxj.xpopup.interfaces.XPopupImageLoader
