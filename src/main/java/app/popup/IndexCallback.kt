/*
 * Functional callback that receives an int index, so a lambda can implement it.
 */
package app.popup

fun interface IndexCallback {
    fun onIndexChosen(index: Int)
}
