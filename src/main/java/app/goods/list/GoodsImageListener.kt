/*
 * Callbacks reporting an image loaded into an ImageView, or asking for a reload.
 */
package app.goods.list

import android.widget.ImageView

interface GoodsImageListener{
    fun onImageLoaded(imageView: ImageView)
    fun onReload()
}
