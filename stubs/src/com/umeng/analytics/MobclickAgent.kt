// Stand-in for Umeng analytics' MobclickAgent (com.umeng): the real SDK sends the events to its
// maker's servers, which nothing here may reach. Events are dropped.
package com.umeng.analytics

import android.content.Context

object MobclickAgent {

    enum class PageMode { AUTO, MANUAL }

    fun setPageCollectionMode(mode: PageMode) {}

    fun onEvent(context: Context?, eventId: String) {}

    fun onEvent(context: Context?, eventId: String, attributes: Map<String, String>?) {}

    fun onProfileSignIn(userId: String?) {}
}
