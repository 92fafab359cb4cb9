/*
 * Receives the single true or false outcome of the login chain.
 */
package app.login

import app.mvp.base.BaseView

interface LoginView : BaseView {

    fun onLoginResult(success: Boolean)
}
