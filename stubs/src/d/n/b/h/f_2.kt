package d.n.b.h

/** XPopup's OnSelectListener under its obfuscated name: an item of an attach list was picked. */
fun interface f_2 {
    fun a(position: Int, text: String?)
}
