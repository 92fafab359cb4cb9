/*
 * Shows one exhibit's details and sample pictures, and lets the user add photos, have each one
 * processed by the presenter, and submit the resulting net URLs. initData reads the Exhibit from
 * the intent, fills the header views, builds the horizontal sample list through setupPicList, and
 * seeds the photo list built by setupPhotoList. uploadImages is the shared list behind the photo
 * adapter. Picker results arrive in onActivityResult, which puts new images at its front and
 * passes them to the presenter. The submit button, the back-press check and the row rendering all
 * read each image's uploadState and netUrl.
 */
package com.bradavia.dianjia.mvp.mine.exhibit_update

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.bradavia.dianjia.R
import com.bradavia.dianjia.bean.Exhibit
import com.bradavia.dianjia.bean.UploadImage
import com.bradavia.dianjia.dialog.SelectPhotoPopup
import com.bradavia.dianjia.mvp.basemvp.BaseMvpActivity
import common.util.ToastUtil
import app.api.ApiUrls
import app.config.AppState
import app.exhibit.photoupload.PhotoUploadPresenter
import app.exhibit.photoupload.PhotoUploadView
import app.popup.ConfirmDialog
import app.popup.IndexCallback
import app.util.DateUtils
import app.util.FileManager
import app.util.StringUtil
import app.widget.GlideImageLoader
import app.widget.RecyclerViewHelper
import kotlinx.android.synthetic.main.act_exhibit_update.*

class ExhibitUpdateAct : BaseMvpActivity<PhotoUploadView, PhotoUploadPresenter>(), PhotoUploadView {

    // Set once in initData from the intent; every later use dereferences it with !!, so it must
    // not be touched before initData runs.
    var exhibit: Exhibit? = null
    // Created in setupPhotoList, which initData calls before the first setNewData on it.
    var photoAdapter: BaseQuickAdapter<UploadImage, BaseViewHolder>? = null
    // Backs the photo list; entries whose localUrl and netUrl are both blank render as the
    // add-photo tile.
    val uploadImages = mutableListOf<UploadImage>()
    // File name chosen when the add tile is tapped, for example "/123.jpg"; onActivityResult later
    // joins it to the picture directory, so it has to survive until the camera returns.
    var imagePath = ""

    override fun getLayoutId(): Int = R.layout.act_exhibit_update

    override fun initData(bundle: Bundle?) {
        // 初始化顶部标题栏
        tv_topTitle.text = "上传陈列"
        setListeners()

        // Throws if the caller did not put a bundle holding a Serializable "exhibit", or if it
        // holds another type.
        exhibit = intent.getBundleExtra("bundle")!!.getSerializable("exhibit") as Exhibit

        if(exhibit!!.approveFlag=="0"){
            tv_state.text="已拍照"
        }else{
            tv_state.text="未拍照"
        }
        tv_exhibitName.text = exhibit!!.exhibitName
        tv_exhibitMoney.text = exhibit!!.exhibitMoney.toString()
        tv_startDate.text = DateUtils.extractDatePart(exhibit!!.startDate)
        tv_endDate.text = DateUtils.extractDatePart(exhibit!!.endDate)

        // 初始化陈列图列表
        if (StringUtil.isBlank(exhibit!!.picUrls)) {
            rcv_displayPic.visibility = View.GONE
            tv_nodata.visibility = View.VISIBLE
        } else {
            rcv_displayPic.visibility = View.VISIBLE
            tv_nodata.visibility = View.GONE
            val picList = mutableListOf<String>()
            // "a.jpg,,b.jpg" yields two URLs because blank pieces are skipped; a value without a
            // comma is prefixed and used whole.
            if (exhibit!!.picUrls.contains(",")) {
                for (temp in exhibit!!.picUrls.split(",")) {
                    if (!StringUtil.isBlank(temp)) {
                        picList.add(ApiUrls.exhibitTemplatePicUrl + temp)
                    }
                }
            } else {
                picList.add(ApiUrls.exhibitTemplatePicUrl + exhibit!!.picUrls)
            }
            setupPicList(picList)
        }

        // 初始化已上传照片列表
        setupPhotoList()
        // With approveFlag "0" and stored flow pictures, the list is read-only: each picture gets
        // state 5, the submit button is hidden, and no add tile is appended.
        if(exhibit!!.approveFlag=="0"&&!StringUtil.isBlank(exhibit!!.flowPicUrls)){
            bt_submit.visibility=View.GONE
            if (exhibit!!.flowPicUrls.contains(",")) {
                for (temp in exhibit!!.flowPicUrls.split(",")) {
                    if (!StringUtil.isBlank(temp)) {
                        uploadImages.add(UploadImage("", ApiUrls.appExhibitPicUrl + temp, 5))
                    }
                }
                photoAdapter!!.setNewData(uploadImages)
            } else {
                uploadImages.add(UploadImage("", ApiUrls.appExhibitPicUrl + exhibit!!.flowPicUrls, 5))
                photoAdapter!!.setNewData(uploadImages)
            }
        }else{
            // Otherwise the list starts with a single entry, which acts as the add tile as long as
            // both its URLs are blank.
            uploadImages.add(UploadImage())
            photoAdapter!!.setNewData(uploadImages)
        }


    }

    fun setupPicList(picList: MutableList<String>) {
        val mAdapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_mine_exhibit_pic, mutableListOf()) {
            override fun convert(holder: BaseViewHolder, path: String) {
                val iv_pic = holder.getView<ImageView>(R.id.riv_pic)
                Glide.with(activity).load(path)
                    .placeholder(R.mipmap.loading_pic)
                    .error(R.mipmap.erro)
                    .into(iv_pic)

                iv_pic.setOnClickListener {
                    // picList is the full list of URLs, so the viewer can swipe through every
                    // sample starting at the tapped position.
                    val popupView = XPopup.Builder(activity)
                        .asImageViewer(iv_pic, holder.layoutPosition, picList, { popupView, position ->
                            val targetView = rcv_displayPic.findViewHolderForAdapterPosition(position)
                                ?.itemView?.findViewById<ImageView>(R.id.riv_pic)
                            // findViewHolderForAdapterPosition is null for rows that are not laid
                            // out; then the viewer keeps its previous source view.
                            if (targetView != null) {
                                popupView.updateSrcView(targetView)
                            }
                        }, GlideImageLoader(4))
                    popupView.W(false)
                    popupView.show()
                }
            }
        }

        RecyclerViewHelper.setHorizontalBase(activity, rcv_displayPic)
        rcv_displayPic.adapter = mAdapter
        mAdapter.addData(picList)
    }

    fun setupPhotoList() {
        photoAdapter = object : BaseQuickAdapter<UploadImage, BaseViewHolder>(R.layout.item_mine_exhibit_photo, mutableListOf()) {
            override fun convert(holder: BaseViewHolder, image: UploadImage) {
                val iv_pic = holder.getView<ImageView>(R.id.iv_pic)

                // Both URLs blank marks the add tile; every overlay and the delete icon are
                // hidden.
                if (StringUtil.isBlank(image.localUrl) && StringUtil.isBlank(image.netUrl)) {
                    holder.setImageResource(R.id.iv_pic, R.mipmap.add_photo)
                    holder.setGone(R.id.ll_uploding, true)
                    holder.setGone(R.id.ll_fail, true)
                    holder.setGone(R.id.ll_handle, true)
                    holder.setGone(R.id.iv_delete, true)
                } else {
                    // A local file takes priority over the net URL when both are set.
                    if (!StringUtil.isBlank(image.localUrl)) {
                        Glide.with(activity).load(image.localUrl)
                            .placeholder(R.mipmap.loading_pic)
                            .error(R.mipmap.erro)
                            .into(iv_pic)
                    } else {
                        Glide.with(activity).load(image.netUrl)
                            .placeholder(R.mipmap.loading_pic)
                            .error(R.mipmap.erro)
                            .into(iv_pic)
                    }

                    // Each handled state shows at most one of the three overlays: 1 shows
                    // ll_uploding, 2 shows ll_fail, 4 shows ll_handle, 5 shows none, and any other
                    // value shows only the delete icon.
                    when (image.uploadState) {
                        1 -> {
                            holder.setGone(R.id.ll_uploding, false)
                            holder.setGone(R.id.ll_fail, true)
                            holder.setGone(R.id.ll_handle, true)
                            holder.setGone(R.id.iv_delete, true)
                        }
                        2 -> {
                            holder.setGone(R.id.ll_uploding, true)
                            holder.setGone(R.id.ll_fail, false)
                            holder.setGone(R.id.ll_handle, true)
                            holder.setGone(R.id.iv_delete, true)
                        }
                        4 -> {
                            holder.setGone(R.id.ll_uploding, true)
                            holder.setGone(R.id.ll_fail, true)
                            holder.setGone(R.id.ll_handle, false)
                            holder.setGone(R.id.iv_delete, true)
                        }
                        5->{
                            holder.setGone(R.id.ll_uploding, true)
                            holder.setGone(R.id.ll_fail, true)
                            holder.setGone(R.id.ll_handle, true)
                            holder.setGone(R.id.iv_delete, true)
                        }

                        else -> {
                            holder.setGone(R.id.ll_uploding, true)
                            holder.setGone(R.id.ll_fail, true)
                            holder.setGone(R.id.ll_handle, true)
                            holder.setGone(R.id.iv_delete, false)
                        }
                    }
                }

                // Both delete controls remove the bound item from the adapter; uploadImages is not
                // changed here.
                holder.getView<ImageView>(R.id.iv_delete).setOnClickListener { remove(image) }
                holder.getView<TextView>(R.id.tv_delete).setOnClickListener { remove(image) }
                // Sets state 4 and updates the overlays directly, so the row changes before the
                // presenter calls back.
                holder.getView<TextView>(R.id.tv_upload).setOnClickListener {
                    image.uploadState = 4
                    holder.setGone(R.id.ll_handle, false)
                    holder.setGone(R.id.ll_uploding, true)
                    holder.setGone(R.id.ll_fail, true)
                    holder.setGone(R.id.iv_delete, true)
                    presenter.stampAndCompress(image)
                }

                holder.getView<FrameLayout>(R.id.fl_item).setOnClickListener {
                    // State 5 rows only open a viewer on their net URL; they cannot be replaced or
                    // re-picked.
                    if(image.uploadState==5){
                        //查看网络图片
                        val popupView = XPopup.Builder(activity)
                            .asImageViewer(iv_pic, image.netUrl, GlideImageLoader(1))
                        popupView.W(false)
                        popupView.show()
                    }else{
                        // Only the add tile opens the picker; tapping a filled row in any other
                        // state does nothing.
                        if (StringUtil.isBlank(image.localUrl) && StringUtil.isBlank(image.netUrl)) {
                            // A fresh millisecond timestamp gives each capture its own file name.
                            imagePath = "/" + System.currentTimeMillis() + ".jpg"
                            SelectPhotoPopup(activity).showPhotoPicker(imagePath)
                        }
                    }
                }
            }
        }

        RecyclerViewHelper.setBaseVertical(activity, rcv_photo)
        rcv_photo.adapter = photoAdapter

    }

    override fun createPresenter(): PhotoUploadPresenter {
        return PhotoUploadPresenter(this)
    }

    fun setListeners() {
        iv_back.setOnClickListener { onBackPressed() }

        bt_submit.setOnClickListener {
            // For net URLs "a" and "b" the buffer becomes "a,b,", and the substring below trims it
            // to "a,b".
            val sb = StringBuffer()
            // Reads the adapter's data, not uploadImages, so removals made through the delete
            // controls are respected.
            val list = photoAdapter!!.data
            for (uploadImage in list) {
                if (!StringUtil.isBlank(uploadImage.netUrl)) {
                    sb.append(uploadImage.netUrl + ",")
                }
            }

            // Entries without a net URL (the add tile and images still being processed) are
            // skipped; if none remain, a toast is shown instead of submitting.
            if (sb.isNotEmpty()) {
                presenter.submitExhibitPics(exhibit!!.salesmanNo, exhibit!!.exhibitNo, sb.substring(0, sb.length - 1))
            } else {
                ToastUtil.showToast("请上传陈列图片")
            }
        }
    }

    override fun hideLoading() {
        dismissLoading()
    }

    override fun showLoading() {
        showLoading("提交中，请稍后...")
    }

    override fun onSubmitSuccess() {
        // The dialog's option 1 closes the screen; any other choice leaves it open.
        ConfirmDialog(activity, object : IndexCallback {
            override fun onIndexChosen(index: Int) {
                if (index == 1) {
                    finish()
                }
            }
        }).showIndexed("提交成功", "返回", 1)
    }

    override fun onImageResult(netUrl: String, success: Boolean) {
        // Both arguments are ignored; every row is redrawn so it shows the current state of its
        // UploadImage.
        photoAdapter?.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The gallery branch does not check resultCode; a cancelled pick usually carries no data
        // and returns at the next line.
        if (requestCode == AppState.pickCode) {
            val originalUri = data?.data ?: return
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            val cursor = activity.contentResolver.query(originalUri, proj, null, null, null) ?: return
            // cursor.use closes the cursor; the returns inside the lambda leave onActivityResult
            // because use is inline. This local imagePath shadows the field.
            val imagePath = cursor.use {
                if (!it.moveToFirst()) return
                val columnIndex = it.getColumnIndex(proj[0])
                if (columnIndex < 0) return
                it.getString(columnIndex)
            } ?: return
            val image = UploadImage(imagePath, "", 4)
            // Inserting at index 0 keeps the add tile at the end of the list.
            uploadImages.add(0, image)
            photoAdapter!!.setNewData(uploadImages)
            presenter.stampAndCompress(image)
        } else if (requestCode == AppState.cameraCode && resultCode == RESULT_OK) {
            // Relies on the imagePath field set when the add tile was tapped; if that value has
            // been lost, the path points to the wrong file.
            val camera_path = FileManager.buildPath(FileManager.getPictureDir(), imagePath)
            val image = UploadImage(camera_path, "", 4)
            uploadImages.add(0, image)
            photoAdapter!!.setNewData(uploadImages)
            presenter.stampAndCompress(image)
        }
    }

    override fun onBackPressed() {
        // Any image in a state other than 0 or 5 makes the back press ask for confirmation first;
        // option 1 of that dialog exits.
        val shouldConfirmExit = uploadImages.any { it.uploadState != 0 && it.uploadState != 5 }

        if (shouldConfirmExit) {
            ConfirmDialog(activity, object : IndexCallback {
                override fun onIndexChosen(index: Int) {
                    if (index == 1) {
                        finish()
                    }
                }
            }).showWithLeft("已选择照片，确定退出？", "再等等", "退出", 1)
        } else {
            finish()
        }
    }

}
