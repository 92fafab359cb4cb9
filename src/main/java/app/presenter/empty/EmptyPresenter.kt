package app.presenter.empty

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import app.mvp.base.BasePresenter

/**
 * 空留presenter，无其他作用
 */
class EmptyPresenter(activity: RxAppCompatActivity) : BasePresenter<Any>() {
}
