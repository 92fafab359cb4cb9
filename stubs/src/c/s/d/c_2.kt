package c.s.d

/** Obfuscated name of androidx DefaultItemAnimator. */
typealias c_2 = androidx.recyclerview.widget.DefaultItemAnimator
