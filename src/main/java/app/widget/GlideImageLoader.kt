package app.widget

import android.content.Context
import android.widget.ImageView
import com.bradavia.dianjia.R
import d.d.a.k.j.h_2
import d.n.b.h.i_2
import java.io.File

class GlideImageLoader(var type : Int, var isCache : Boolean = true) : i_2 {

    /**
     * Types 1 and 2 have their own error drawables, and any other type falls back to
     * R.mipmap.erro.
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
            val builder = d.d.a.b.t(context).m()
            builder.s0(uri)
            val future = builder
                    .R(R.mipmap.loading_pic)
                    .h(error)
                    .w0()

            return future.get() as File?

        } catch (e : Exception) {
            e.printStackTrace()
        }

        return null
    }

    override fun loadImage(index: Int, uri: Any, imageView: ImageView) {
        // Both branches use the same loading and error drawables. The uncached branch only adds
        // Z(true) and f(h_2.a).
        if (isCache) {
            d.d.a.b.u(imageView).q(uri).R(R.mipmap.loading_pic).h(error).q0(imageView)
        }else{
            d.d.a.b.u(imageView).q(uri).R(R.mipmap.loading_pic).h(error).Z(true).f(h_2.a).q0(imageView);
        }
    }
}
