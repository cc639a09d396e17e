/*
 * Hosts the school portal in a WebView, building its start address from values read through
 * SharedValues and showing a loading or error panel around each page load. The WebViewClient
 * switches those panels and records a login flag from the finished page address. The
 * WebChromeClient turns JavaScript alerts into native dialogs and returns to LoginActivity on
 * "logout". Page-triggered downloads go to DownloadManager, and when storage permission must be
 * asked for first, the link waits in lastKnownDownloadLink for onRequestPermissionsResult. The url
 * field is shared by the first load, the error callbacks and the reload button, so reload retries
 * whatever address last failed.
 */
package com.pelvolin.parentconnect.app.android.mestcsac

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.pelvolin.parentconnect.app.android.mestcsac.utility.SharedValues
import kotlinx.android.synthetic.main.activity_webview.*

class WebviewActivity : AppCompatActivity() {
    // Replaced in onCreate by an address carrying query parameters, then overwritten by either
    // error callback with the failing request's address.
    var url = "https://school-portal.example/MobApp/#/"
    // Keeps the latest non-null download address across the permission dialog, and stays empty
    // until the page starts a download.
    var lastKnownDownloadLink = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // Without a connection the WebView is never set up or loaded; only the error panel is
        // shown, and reload recreates the activity so this check runs again.
        if (checkInternetConnection(this)) {
            // "bypass" logs in with the stored OTP instead of the parent id
            url = if (intent.getBooleanExtra("bypass", false)) {
                "https://school-portal.example/MobApp/#/?phone=${
                    SharedValues.get(
                        this,
                        "phone",
                        "na"
                    )
                }&schoolCode=0027&incomingType=android&otp=${SharedValues.get(this, "otp", "na")}"
            } else {
                "https://school-portal.example/MobApp/#/?parentid=${
                    SharedValues.get(
                        this,
                        "parentId",
                        ""
                    )
                }&phone=${SharedValues.get(this, "phone", "na")}&schoolCode=0027&incomingType=android"
            }
            // Cookies, including third-party ones for this WebView, are accepted so the portal's
            // session carries across its pages.
            val cookieManager: CookieManager = CookieManager.getInstance()

            cookieManager.setAcceptCookie(true)


            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(webView, true)

            // Script, DOM storage and database storage are switched on for the hash-routed portal,
            // and minimum font sizes of 1 leave text sizing to the page.
            webView.apply {
                settings.setSupportMultipleWindows(true)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.databaseEnabled = true
                settings.minimumFontSize = 1
                settings.minimumLogicalFontSize = 1
            }


            // Every page-started download arrives here; on API 23 and later it runs only if write
            // storage permission is already granted, otherwise it asks and leaves the work to
            // onRequestPermissionsResult.
            webView.setDownloadListener(object : DownloadListener {
                override fun onDownloadStart(
                    url: String?,
                    userAgent: String?,
                    contentDisposition: String?,
                    mimetype: String?,
                    contentLength: Long
                ) {
                    // The link is saved before the permission check so the result callback has an
                    // address once the user answers.
                    if (url != null) {
                        lastKnownDownloadLink = url
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (this@WebviewActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            if (url != null) {
                                download(url)
                            }
                        } else {
                            val PERMISSION_STORAGE =
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            // onRequestPermissionsResult does not compare this request code; it
                            // just checks the permission again.
                            ActivityCompat.requestPermissions(
                                this@WebviewActivity,
                                PERMISSION_STORAGE,
                                4443
                            )
                        }
                    } else {
                        if (url != null) {
                            download(url)
                        }
                    }
                }
            })
            webView.apply {
                // Callbacks here drive the two overlay panels: a page start shows loading, a
                // finish hides both, and the error callbacks show the error panel.
                webViewClient = object : WebViewClient() {
                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        super.onReceivedError(view, request, error)
                        // errorCode and description are only shown on API 23 and later; on older
                        // versions the panel keeps whatever text it already had.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            this@WebviewActivity.findViewById<TextView>(R.id.errorTextView).setText(
                                "ERROR#${error?.errorCode} : ${error?.description}"
                            )
                        }
                        this@WebviewActivity.findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.VISIBLE
                        this@WebviewActivity.findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE
                        // Storing the failed address means the reload button retries that page
                        // instead of the start address.
                        this@WebviewActivity.url = request?.url.toString()
                    }

                    override fun onReceivedHttpError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        errorResponse: WebResourceResponse?
                    ) {
                        super.onReceivedHttpError(view, request, errorResponse)
                        // Only main-frame HTTP errors replace the page; failing subresources are
                        // ignored, and a null request falls through and is treated like a
                        // main-frame error.
                        if (request?.isForMainFrame == false) return
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            this@WebviewActivity.findViewById<TextView>(R.id.errorTextView).setText("Check internet")
                        }
                        this@WebviewActivity.findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.VISIBLE
                        this@WebviewActivity.findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE
                        this@WebviewActivity.url = request?.url.toString()
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        this@WebviewActivity.findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.GONE
                        this@WebviewActivity.findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.VISIBLE
                    }

                    // Both panels are hidden here even after an error callback, so a page that
                    // finishes after failing hides the error panel again.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        this@WebviewActivity.findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.GONE
                        this@WebviewActivity.findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE

                        // The flag depends on exact matches: the bare start address sets "true"
                        // and "#/login" sets "false"; any other address, such as the start address
                        // with "?phone=..." appended, leaves it unchanged.
                        if (url == "https://school-portal.example/MobApp/#/") {
                            SharedValues.add(this@WebviewActivity, "login", "true")
                        } else if (url == "https://school-portal.example/MobApp/#/login") {
                            SharedValues.add(this@WebviewActivity, "login", "false")
                        }
                    }
                }
                webChromeClient = object : WebChromeClient() {

                    // The alert is confirmed at once and shown as a native dialog, so the page
                    // script goes on without waiting; returning true stops the WebView from
                    // showing its own dialog.
                    override fun onJsAlert(
                        view: WebView?,
                        url: String?,
                        message: String?,
                        result: JsResult?
                    ): Boolean {
                        Log.d("JSALERT_MESSAGE", message)
                        AlertDialog.Builder(this@WebviewActivity)
                            .setTitle("")
                            .setIcon(
                                ContextCompat.getDrawable(
                                    this@WebviewActivity,
                                    R.drawable.app_icon
                                )
                            )
                            .setMessage(
                                when {
                                    // Messages are compared after trimming, so " logout " also
                                    // maps to the friendly text; any other message is shown as
                                    // sent.
                                    message?.trim() == "logout" -> "Your successfully logged out."
                                    message?.trim() == "logged in" -> "Welcome Back"
                                    else -> {
                                        message
                                    }
                                }
                            )
                            .setNegativeButton("Ok") { dialogInterface, _ ->
                                dialogInterface?.dismiss()


                                // a logout alert sends the user back to the login screen
                                if (message?.trim() == "logout") {
                                    // Stores null under "scode" and leaves for LoginActivity only
                                    // after the user taps Ok; finish() removes this screen from
                                    // the back stack.
                                    SharedValues.add(this@WebviewActivity, "scode", null)
                                    startActivity(
                                        Intent(
                                            this@WebviewActivity,
                                            LoginActivity::class.java
                                        )
                                    )
                                    finish()
                                }
                            }.create().show()


                        // These writes run before the user dismisses the dialog, because show()
                        // does not block.
                        if (message?.trim() == "logout") {
                            SharedValues.add(this@WebviewActivity, "login", "false")
                            result?.confirm()
                        } else if (message?.trim() == "logged in") {
                            SharedValues.add(this@WebviewActivity, "login", "true")
                            result?.confirm()
                        } else {
                            result?.confirm()
                        }

                        // Every message, known or not, ends confirmed and handled.
                        return true;
                    }

                    override fun onJsConfirm(
                        view: WebView?,
                        url: String?,
                        message: String?,
                        result: JsResult?
                    ): Boolean {
                        // Page confirm() calls are always cancelled without any dialog, so scripts
                        // get false.
                        result?.cancel()
                        return true
                    }

                    override fun onJsPrompt(
                        view: WebView?,
                        url: String?,
                        message: String?,
                        defaultValue: String?,
                        result: JsPromptResult?
                    ): Boolean {
                        // Page prompt() calls are always cancelled without any dialog, so scripts
                        // get null.
                        result?.cancel()
                        return true
                    }
                }
                // Both clients are attached before this load, so the first page start and any
                // early error reach them.
                loadUrl(this@WebviewActivity.url)
            }
            findViewById<Button>(R.id.reload).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Uses url as it is at tap time, which may be a failed address stored by an
                    // error callback.
                    findViewById<WebView>(R.id.webView).loadUrl(url)
                }
            })
        } else {
            // The error text is only set on API 23 and later, matching the WebView error
            // callbacks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                findViewById<TextView>(R.id.errorTextView).setText("Please Check internet")
            }
            findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE
            // recreate() runs onCreate again, repeating the connectivity check and the full
            // WebView setup.
            findViewById<Button>(R.id.reload).setOnClickListener { recreate() }
        }
    }

    // Back walks the WebView history first and leaves the activity only when there is no earlier
    // page.
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
        }
    }

    // Called straight from the download listener or after the permission result; it builds one
    // DownloadManager request into the public Downloads folder, with a notification that stays
    // after completion.
    fun download(url: String) {
        val request: DownloadManager.Request =
            DownloadManager.Request(Uri.parse(url))
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        var folder = Environment.DIRECTORY_DOWNLOADS
        // The name is the text after the last '/': ".../files/report.pdf" gives "report.pdf", any
        // query string stays in the name, and an address without '/' keeps the whole string
        // because -1 + 1 is 0.
        val filename = url.substring(url.lastIndexOf('/') + 1)
        request.setDestinationInExternalPublicDir(
            folder,
            filename
        )
        val dm: DownloadManager =
            getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns at once while the system service does the transfer, so the toast only
        // says the request was queued.
        dm.enqueue(request)
        Toast.makeText(applicationContext, "Downloading File", Toast.LENGTH_LONG).show()
    }

    // Whatever the request code, it checks the permission again instead of reading grantResults,
    // and below API 23 it downloads directly.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this@WebviewActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Downloads the link saved by the listener, which is the most recent one if the
                // page started several.
                download(lastKnownDownloadLink)
            } else {
                Toast.makeText(
                    applicationContext,
                    "Require storage write permission to download file",
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            download(lastKnownDownloadLink)
        }
    }

    // Counts as online only when an active network exists and is both available and connected.
    private fun checkInternetConnection(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The && chain stops at the null check, so the !! reads after it run only when an active
        // network was found.
        return connectivityManager.activeNetworkInfo != null &&
                connectivityManager.activeNetworkInfo!!.isAvailable &&
                connectivityManager.activeNetworkInfo!!.isConnected
    }

}
