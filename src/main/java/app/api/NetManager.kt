/*
 * Central entry point for network calls. It lazily builds one ApiService from RetrofitClient and
 * one shared Gson, and wraps GET, form POST and image upload requests. Each request is subscribed
 * so the HTTP work runs on an IO thread, results arrive on the main thread, and the stream is
 * bound to an activity's or fragment's lifecycle. Responses flow into a BaseObserver, which calls
 * back into checkLoginExpired. When the server reports a logout, a confirm dialog is shown, and
 * its choice comes back through onIndexChosen to open the login screen.
 */
package app.api

import android.content.Intent
import com.google.gson.Gson
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.dianjia.api.BaseBean
import com.bradavia.dianjia.mvp.about_login.login.LoginAct
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import app.util.ActivityStackManager
import app.util.PreferenceStore
import common.util.ToastUtil
import app.mvp.base.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * 统一管理 网络请求和返回,post参数封装
 */
 class NetManager : IndexCallback {

    /**
     * Receives the choice from the dialog shown by checkLoginExpired, which passes index 1. Only
     * that index leads to clearing the activity stack and starting LoginAct.
     */
    override fun onIndexChosen(index: Int) {
        if(index==1){
            if(ActivityStackManager.getInstance().currentActivity!=null){
                ActivityStackManager.getInstance().finishAllActivities();
                val intent= Intent(ActivityStackManager.getInstance().currentActivity, LoginAct::class.java)
                ActivityStackManager.getInstance().currentActivity!!.startActivity(intent)
            }
        }
    }

    companion object {

        private var instance: NetManager? = null

        /**
         * Built once from RetrofitClient, under a lock in getApiService.
         */
        private var apiService: ApiService? = null

        private var sharedGson: Gson? = null

        @JvmName("gsonOf")
        fun getGson(): Gson{

            if(sharedGson==null){
                sharedGson= Gson()
            }

            return sharedGson!!
        }

        // The same Gson under the other names the callers use
        val gson get() = getGson()
        val helper get() = getGson()
        fun gson() = getGson()
        fun gsonInstance() = getGson()
        fun json() = getGson()
        fun getApiClient() = getGson()


        fun getInstance(): NetManager {

            if(instance==null){

                instance= NetManager()
            }

             return instance!!

        }

        fun getApiService():ApiService {
            if(apiService==null){
                synchronized(NetManager::class.java){
                    // Checks for null again inside the lock, so a thread that waited does not
                    // build a second service.
                    if(apiService==null){
                        apiService=
                            RetrofitClient
                            .getInstance()
                            .createService(ApiService::class.java)
                    }
                }
            }

            return apiService!!
        }


        /**
         * Without a parameter map the call is a GET. The map overloads below all end in
         * postRequest or postFragmentRequest.
         */
        fun request(
            activity: RxAppCompatActivity ,
            url: String,
            observer: BaseObserver) {
            val observable = getApiService().get(url)
            subscribe(activity, observable, observer)
        }

        /** With a parameter map, a request is a form POST. */
        fun request(activity: RxAppCompatActivity, url: String, map: Map<String, String>, observer: BaseObserver) =
            postRequest(activity, url, map, observer)

        fun post(activity: RxAppCompatActivity, url: String, map: Map<String, String>, observer: BaseObserver) =
            postRequest(activity, url, map, observer)

        fun request(fragment: BaseFragment, url: String, map: Map<String, String>, observer: BaseObserver) =
            postFragmentRequest(fragment, url, map, observer)

        fun requestByActivity(activity: RxAppCompatActivity, url: String, map: Map<String, String>, observer: BaseObserver) =
            postRequest(activity, url, map, observer)

        fun postRequest(
            activity: RxAppCompatActivity ,
             url: String,
            map: Map<String, String>,
             observer: BaseObserver){
            val observable= getApiService().postForm(url,map)
            subscribe(activity,observable,observer)
        }


        fun postFragmentRequest(
            fragment: BaseFragment ,
            url: String,
            map: Map<String, String>,
            observer: BaseObserver){
            val observable= getApiService().postForm(url,map)
            subscribeFragment(fragment,observable,observer)
        }

        fun subscribe(
            activity: RxAppCompatActivity ,
            observable: Observable<BaseBean>,
            observer: BaseObserver) {
            // bindToLifecycle ends the stream at the matching lifecycle event of the activity, so
            // no success or failure callback runs after that point. observeOn moves onNext and
            // onError to the main thread, where the dialog and toasts in the callbacks can run.
            observable
                .compose(activity.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer)
        }

        fun subscribeFragment(
            fragment: BaseFragment ,
            observable: Observable<BaseBean>,
            observer: BaseObserver) {
            // Same chain as subscribe, bound to the fragment's lifecycle instead.
            observable
                .compose(fragment.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer)
        }

        fun uploadImage(
            activity: RxAppCompatActivity ,
            compressedImgFile:File,
            uploadType:String,
            observer: BaseObserver
        ) {

            // The file is sent as image/jpg under the form name picFile, keeping its own file
            // name.
            val reqFile= RequestBody.create("image/jpg".toMediaTypeOrNull(), compressedImgFile)

            val uploadFile = MultipartBody.Part.createFormData("picFile", compressedImgFile.name, reqFile)

            // Every other field is plain text. Token, username and branchNo are read from
            // PreferenceStore at call time, so an upload carries the values stored at that moment.
            val type=RequestBody.create("text/plain".toMediaTypeOrNull(), uploadType)
            val platform=RequestBody.create("text/plain".toMediaTypeOrNull(), "1")
            val mobilePlatform=RequestBody.create("text/plain".toMediaTypeOrNull(), "Android")
            val version=RequestBody.create("text/plain".toMediaTypeOrNull(), "9.1.210802")
            val token=RequestBody.create("text/plain".toMediaTypeOrNull(), PreferenceStore.instance.getString("token"))
            val userName=RequestBody.create("text/plain".toMediaTypeOrNull(), PreferenceStore.instance.getString("username"))
            val branchNo=RequestBody.create("text/plain".toMediaTypeOrNull(), PreferenceStore.instance.getString("branchNo"))

            // Uses the activity variant of subscribe, so uploads are also tied to that activity's
            // lifecycle.
            val observable= getApiService().uploadImage(ApiUrls.instance.uploadPicUrl,uploadFile,type,platform,mobilePlatform,version,token,userName,branchNo)

            subscribe(activity,observable,observer)
        }

    }



    /**
     * 登录失效判断
     */
    fun checkLoginExpired(json: BaseBean): Boolean {

        // Returns true whenever the server reports a logout, whether a dialog or only a toast was
        // shown, so BaseObserver skips its own callbacks. Returning false lets normal handling go
        // on.
        if(json.loginOut()){

            if(ActivityStackManager.getInstance().currentActivity!=null){
                // If building or showing the dialog throws, the same message falls back to a
                // toast.
                try {

                    ConfirmDialog(ActivityStackManager.getInstance().currentActivity!!,this).showIndexed("登录失效，请重新登录","确定",1)

                }catch (e:java.lang.Exception){
                    e.printStackTrace()
                    ToastUtil.show("登录失效，请重新登录")
                }


            }else{
                ToastUtil.show("登录失效，请重新登录")
            }
            return true
        }
        return false
    }


}
