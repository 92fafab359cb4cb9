/*
 * Loads images with Glide for a loader interface, either into an ImageView or as a downloaded
 * file. The constructor's type picks the error drawable shared by both paths, and isCache chooses
 * whether loadImage uses Glide's memory and disk caches.
 */
package app.widget

import android.content.Context
import android.widget.ImageView
import com.bradavia.dianjia.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import d.n.b.h.i_2
import java.io.File

class GlideImageLoader(var type : Int, var isCache : Boolean = true) : i_2 {

    /**
     * A type of 1 shows loading_pic, 2 shows mine_branch, and any other value shows erro when a
     * load fails.
     */
    val error = if(type==1){
        R.mipmap.loading_pic
    }else if(type==2){
        R.mipmap.mine_branch
    } else{
        R.mipmap.erro
    }

    override fun getImageFile(context: Context, uri: Any): File? {
        try {
            val builder = Glide.with(context).downloadOnly()
            builder.load(uri)
            val future = builder
                    .placeholder(R.mipmap.loading_pic)
                    .error(error)
                    .submit()

            // get() blocks the calling thread until the download ends; any failure, including
            // interruption, is caught and the method returns null.
            return future.get()

        } catch (e : Exception) {
            e.printStackTrace()
        }

        return null
    }

    override fun loadImage(index: Int, uri: Any, imageView: ImageView) {
        // Both branches use the same loading and error drawables. The uncached branch only adds
        // skipMemoryCache(true) and diskCacheStrategy(DiskCacheStrategy.NONE).
        if (isCache) {
            Glide.with(imageView).load(uri).placeholder(R.mipmap.loading_pic).error(error).into(imageView)
        }else{
            Glide.with(imageView).load(uri).placeholder(R.mipmap.loading_pic).error(error).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
        }
    }
}
