/*
 * Callbacks through which LoginPresenter reports settings loading and account checks.
 */
package app.login.account

interface LoginView {

    fun onSettingsResult(success: Boolean)

    /**
     * 验证账号是否存在
     *
     * @param code 1：存在；2：网络失败或其他状况；3：不存在请注册
     */
    fun onUrlLogin(code: Int, message: String, url: String = "")
}
