package d.n.b.h

/** XPopup's OnConfirmListener under its obfuscated name: the confirm popup's confirm button was pressed. */
interface c_2 {
    fun a()
}
