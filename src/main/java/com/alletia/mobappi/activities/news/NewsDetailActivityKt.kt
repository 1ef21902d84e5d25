@file:JvmName("NewsDetailActivityKt")

package com.alletia.mobappi.activities.news

import android.content.Context
import android.content.Intent

/**
 * moduleId must be nonzero, or NewsDetailActivity finishes at once without loading.
 */
fun Context.openNewsDetail(newsId : Int, moduleId : Int, title: String){
    val i = Intent(this, NewsDetailActivity::class.java)
    i.putExtra(NewsDetailActivity.KEY_NEWS_ID, newsId)
    i.putExtra(NewsDetailActivity.KEY_MODULE, moduleId)
    i.putExtra(NewsDetailActivity.KEY_TITLE, title)

    startActivity(i)
}
