/*
 * Declares the loading show and hide calls that screens implement.
 */
package app.mvp.base

interface BaseView {

    fun showLoading(message: String)

    fun hideLoading()
}
