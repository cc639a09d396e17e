// Stand-in for what the Gradle-only Kotlin Android Extensions plugin generated for
// layout/activity_webview.xml: the activity's webView property.
package kotlinx.android.synthetic.main.activity_webview

import android.app.Activity
import android.webkit.WebView
import com.pelvolin.parentconnect.app.android.mestcsac.R

/**
 * Unlike the plugin's cached property, this looks the view up on every read.
 */
val Activity.webView: WebView
    get() = findViewById(R.id.webView)
