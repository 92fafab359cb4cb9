/*
 * Declares the Retrofit endpoints the app calls. Each takes its full URL at call time and returns
 * an RxJava Observable of BaseBean, which NetManager subscribes to.
 */
package app.api

import com.bradavia.dianjia.api.BaseBean
import io.reactivex.Observable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url
import okhttp3.MultipartBody
import okhttp3.RequestBody

interface ApiService {

    /**
     * Sends each map entry as a url-encoded form field.
     */
    @FormUrlEncoded
    @POST
    fun postForm(
        @Url url: String,
        @FieldMap map: Map<String, @JvmSuppressWildcards String>
    ): Observable<BaseBean>

    @GET
    fun get( @Url url: String): Observable<BaseBean>

    /**
     * Sends the image part plus seven named text parts in one multipart body.
     */
    @Multipart
    @POST
    fun uploadImage(
        @Url url: String,
        @Part  file: MultipartBody.Part,
        @Part("type") type: RequestBody,
        @Part("platform") platform: RequestBody,
        @Part("mobilePlatform") mobilePlatform: RequestBody,
        @Part("version") version: RequestBody,
        @Part("token") token: RequestBody,
        @Part("username") userName: RequestBody,
        @Part("branchNo") branchNo: RequestBody
    ): Observable<BaseBean>

}
