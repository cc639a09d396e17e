/*
 * Decides the first screen. The installed versionName goes to the force-update endpoint, and an
 * answer of exactly "true" shows a dialog that cannot be cancelled and whose Ok finishes the app.
 * Any other answer, or a failed call, goes to openNext. openNext picks the web screen when the
 * stored login flag is "true" and the login screen otherwise, then finishes so back never returns
 * here. No layout is set, so nothing but the dialog is shown while the check runs.
 */
package com.pelvolin.parentconnect.app.android.mestcsac

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.pelvolin.parentconnect.app.android.mestcsac.utility.ApiClient
import com.pelvolin.parentconnect.app.android.mestcsac.utility.Constants
import com.pelvolin.parentconnect.app.android.mestcsac.utility.ServiceFactory
import com.pelvolin.parentconnect.app.android.mestcsac.utility.SharedValues

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The launcher: a force-update check, then the portal when logged in, else the login screen. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The version is sent as-is; the server decides whether it is too old.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        ApiClient.clientScalars.create(ServiceFactory::class.java).forceupdate(versionName)
            .enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    runOnUiThread {
                        // A null body from an error status is not "true", so it routes onward like
                        // an up-to-date version.
                        if (response.body() == "true") {
                            // setCancelable(false) stops back or an outside tap from dismissing
                            // the dialog. Ok only finishes, so an outdated app never reaches
                            // another screen.
                            AlertDialog.Builder(this@MainActivity)
                                .setMessage("Please update the app to continue.")
                                .setCancelable(false)
                                .setPositiveButton("Ok") { _, _ -> finish() }
                                .create().show()
                        } else {
                            openNext()
                        }
                    }
                }

                // No network or no server: the update check is skipped.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    runOnUiThread { openNext() }
                }
            })
    }

    private fun openNext() {
        // The flag defaults to "false", so with nothing stored, as on a fresh install, the login
        // screen opens.
        val next = if (SharedValues.get(this, Constants.LOGIN_FLAG, "false") == "true") {
            WebviewActivity::class.java
        } else {
            LoginActivity::class.java
        }
        startActivity(Intent(this, next))
        finish()
    }
}
