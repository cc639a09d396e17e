/*
 * Robolectric tests of WebviewActivity, driven through its WebView's shadow. They cover the URL it
 * loads from stored values, the WebViewClient and WebChromeClient callbacks invoked by hand, the
 * back key, the offline error screen and the storage-permission gate for downloads. The activity
 * is built lazily through screen. Whatever a test stores in SharedValues, or changes in
 * connectivity, before it first touches activity shapes what the activity does at creation.
 */
package com.pelvolin.parentconnect.app.android.mestcsac

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelvolin.parentconnect.app.android.mestcsac.utility.Constants.Companion.LOGIN_FLAG
import com.pelvolin.parentconnect.app.android.mestcsac.utility.Constants.Companion.WEB_VIEW_HOME
import com.pelvolin.parentconnect.app.android.mestcsac.utility.Constants.Companion.WEB_VIEW_LOGIN
import com.pelvolin.parentconnect.app.android.mestcsac.utility.SharedValues
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebviewActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built without extras, so activity gives the plain launch unless a test builds its own
     * instance.
     */
    private val screen by lazy { Robolectric.buildActivity(WebviewActivity::class.java).setup() }
    private val activity get() = screen.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun errorText() = activity.findViewById<TextView>(R.id.errorTextView).text.toString()
    private fun login() = SharedValues.get(context, LOGIN_FLAG, null)

    /**
     * A minimal WebResourceRequest for calling the client's error callbacks. main chooses whether
     * the request stands for the page itself or a sub-resource.
     */
    private fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadsThePortalWithTheStoredOtpOrParentId() {
        // Stored before either activity is built, since the URL is assembled from these values at
        // creation.
        mapOf("phone" to "9876543210", "otp" to "4821", "parentId" to "101").forEach { SharedValues.add(context, it.key, it.value) }
        // With the bypass extra, the URL ends with the stored OTP and carries no parentid.
        val bypass = Robolectric.buildActivity(WebviewActivity::class.java, Intent().putExtra("bypass", true)).setup().get()
        assertEquals(
            "${WEB_VIEW_HOME}?phone=9876543210&schoolCode=0027&incomingType=android&otp=4821",
            shadowOf(bypass.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        )
        // The plain launch puts parentid first and sends no otp.
        assertEquals("${WEB_VIEW_HOME}?parentid=101&phone=9876543210&schoolCode=0027&incomingType=android", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
    }

    @Test
    fun pageEventsShowTheLayoutsKeepTheLoginStateAndReloadTheFailedUrl() {
        val client = shadowOf(webView).webViewClient
        // Starting a page shows the loading layout. Finishing one hides both the loading and error
        // layouts.
        client.onPageStarted(webView, WEB_VIEW_HOME, null)
        assertTrue(shown(R.id.loadingLayout))
        client.onPageFinished(webView, WEB_VIEW_HOME)
        assertFalse(shown(R.id.loadingLayout) || shown(R.id.errorLayout))
        // Finishing a page also records the login state from its URL: the home URL stores "true"
        // and the login URL stores "false".
        assertEquals("true", login())
        client.onPageFinished(webView, WEB_VIEW_LOGIN)
        assertEquals("false", login())

        // A main-frame error shows the error layout with the text "ERROR#code : description" and
        // remembers the failing URL for reload.
        client.onReceivedError(webView, request("${WEB_VIEW_HOME}fees"), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        // A sub-resource HTTP error with a null response must be tolerated and must not replace
        // the earlier message, as the next two asserts show.
        client.onReceivedHttpError(webView, request("${WEB_VIEW_HOME}logo.png", false), null)
        assertTrue(shown(R.id.errorLayout))
        assertEquals("ERROR#-2 : net::ERR_NAME_NOT_RESOLVED", errorText())
        // Reload loads the URL that failed, not the home page.
        activity.findViewById<Button>(R.id.reload).performClick()
        assertEquals("${WEB_VIEW_HOME}fees", shadowOf(webView).lastLoadedUrl)

        // An HTTP error on the main frame replaces the message with "Check internet".
        client.onReceivedHttpError(webView, request(WEB_VIEW_LOGIN), WebResourceResponse("text/html", "utf-8", null))
        assertEquals("Check internet", errorText())
    }

    @Test
    fun withoutAConnectionItSaysSoAndReloadTriesAgain() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // Because activity is first touched after this line, creation sees no network. It shows
        // the offline message and loads no URL.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertTrue(shown(R.id.errorLayout))
        assertEquals("Please Check internet", errorText())
        assertNull(shadowOf(webView).lastLoadedUrl)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // Once the network is back, reload must load a page.
        activity.findViewById<Button>(R.id.reload).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun jsAlertsAreShownAndLogoutReturnsToTheLoginScreen() {
        val chrome = shadowOf(webView).webChromeClient
        // Each alert gets its own JsPromptResult, whose result becomes true once the activity
        // confirms it.
        fun alert(message: String) = JsPromptResult {}.also { chrome.onJsAlert(webView, WEB_VIEW_HOME, message, it) }
        fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
        fun dialogText() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

        // The message "logged in" is shown as "Welcome Back" and sets the login flag to "true".
        // Other messages are shown unchanged.
        assertTrue(alert("logged in").result)
        assertEquals("Welcome Back", dialogText())
        assertEquals("true", login())
        assertTrue(alert("Fees are due").result)
        assertEquals("Fees are due", dialogText())

        SharedValues.add(context, "scode", "0027")
        // "logout" sets the login flag to "false" at once. The negative button then removes scode
        // and starts LoginActivity.
        alert("logout")
        assertEquals("Your successfully logged out.", dialogText())
        assertEquals("false", login())
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(SharedValues.get(context, "scode", null))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val confirm = JsPromptResult {}.also { chrome.onJsConfirm(webView, WEB_VIEW_HOME, "Pay now?", it) }
        val prompt = JsPromptResult {}.also { chrome.onJsPrompt(webView, WEB_VIEW_HOME, "Amount", "", it) }
        // Neither the confirm nor the prompt reports a true result.
        assertFalse(confirm.result || prompt.result)
    }

    @Test
    fun backGoesBackInThePortalElseLeaves() {
        // With history, back calls goBack once and keeps the activity; without it, back finishes
        // the activity.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadsNeedTheStoragePermissionAndGoToDownloads() {
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        // Only the URL and mime type matter here. The user agent and content disposition are empty
        // and the length is 0.
        fun download(url: String) = shadowOf(webView).downloadListener.onDownloadStart(url, "", "", "application/pdf", 0)
        // Without the permission, the first download requests it with code 4443 and queues
        // nothing.
        download("https://school-portal.example/files/report.pdf")
        assertEquals(4443, shadowOf(activity).lastRequestedPermission.requestCode)
        // A denial shows a toast and still queues nothing.
        activity.onRequestPermissionsResult(4443, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Require storage write permission to download file", ShadowToast.getTextOfLatestToast())
        assertEquals(0, downloads.requestCount)

        shadowOf(context).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // A grant starts the download that was waiting. That is why report.pdf is request 0 and
        // the later circular.pdf is request 1.
        activity.onRequestPermissionsResult(4443, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        download("https://school-portal.example/files/circular.pdf")
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast())
        assertEquals("https://school-portal.example/files/report.pdf", shadowOf(downloads.getRequest(0)).uri.toString())
        // The file goes to the public Download folder as circular.pdf, the name the URL ends with.
        assertTrue(shadowOf(downloads.getRequest(1)).destination.toString().endsWith("/Download/circular.pdf"))
    }
}
