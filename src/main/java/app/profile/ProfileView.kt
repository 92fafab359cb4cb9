/*
 * Screen callbacks that ProfilePresenter drives for uploads, submission, settings and loading.
 */
package app.profile

interface ProfileView {
    fun onUploadSuccess(picPath: String, type: String)
    fun onSubmitSuccess()
    fun showRegisterPhone(value: String)
    fun showShopName(shopName: String)
    fun showLoading(msg: String)
    fun hideLoading()
}
