package com.alletia.mobappi

import android.webkit.WebView
import com.alletia.mobappi.activities.StartActivity
import com.alletia.sbaseobjects.SWebViewActivity
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushOpenJobTest : AppTest() {
    @Test
    fun openedPushShowsItsPageOrStartsTheApp() {
        val app = shadowOf(app())
        OneSignal.openNotification(JSONObject().put("nid", "n2").put("strCode", "webview").put("strValue", "https://www.example.org/fira"))
        val intent = app.nextStartedActivity
        assertEquals(SWebViewActivity::class.java.name, intent.component!!.className)
        val web = Robolectric.buildActivity(SWebViewActivity::class.java, intent).setup().get()
        assertEquals("https://www.example.org/fira", shadowOf(web.findViewById<WebView>(R.id.sbaseWebView)).lastLoadedUrl)

        OneSignal.openNotification(JSONObject().put("nid", "n1").put("strCode", ""))
        assertEquals(StartActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }
}
