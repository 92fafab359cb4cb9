/*
 * Callbacks PhotoUploadPresenter uses for loading, per-image upload results and submit success.
 */
package app.exhibit.photoupload

interface PhotoUploadView {
    fun showLoading()
    fun hideLoading()
    fun onImageResult(netUrl: String, success: Boolean)
    fun onSubmitSuccess()
}
