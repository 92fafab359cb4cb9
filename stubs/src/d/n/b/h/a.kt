package d.n.b.h

/** XPopup's OnCancelListener under its obfuscated name: the confirm popup's cancel button was pressed. */
interface a {
    fun a()
}
