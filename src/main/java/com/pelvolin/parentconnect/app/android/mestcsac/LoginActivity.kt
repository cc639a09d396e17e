/*
 * Runs a two-step sign-in. First, a non-blank mobile number goes to signup, and an answer of
 * exactly "true" stores it under "phone" and reveals the OTP layout. Second, the OTP goes to
 * otpVerification with that stored number, and a SchoolResponse whose success is true stores the
 * code under "otp" and fills the school list. Both calls go through enqueue, which brings every
 * reply or failure onto the UI thread. The adapter then calls called with the tapped school, which
 * stores its code and id, starts the web screen with the bypass extra and finishes this one.
 */
package com.pelvolin.parentconnect.app.android.mestcsac

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.pelvolin.parentconnect.app.android.mestcsac.utility.ApiClient
import com.pelvolin.parentconnect.app.android.mestcsac.utility.ServiceFactory
import com.pelvolin.parentconnect.app.android.mestcsac.utility.SharedValues
import com.pelvolin.parentconnect.app.android.mestcsac.web.adapter.AdapterSchoolList
import com.pelvolin.parentconnect.app.android.mestcsac.web.pojo.ListPASchoolDetailsItem
import com.pelvolin.parentconnect.app.android.mestcsac.web.pojo.SchoolResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Mobile number, then OTP, then the parent's schools; the tapped school opens the portal. */
class LoginActivity : AppCompatActivity(), AdapterSchoolList.Callback {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val service = ApiClient.clientScalars.create(ServiceFactory::class.java)
        val phone = findViewById<EditText>(R.id.phone)
        val otp = findViewById<EditText>(R.id.otp)

        findViewById<Button>(R.id.sendOtp).setOnClickListener {
            val number = phone.text.toString().trim()
            if (number.isEmpty()) {
                phone.error = "Enter your mobile number"
            } else {
                // Anything other than the exact string "true" counts as unregistered. That
                // includes a null body, which Retrofit gives for a non-2xx status.
                enqueue(service.signup(number)) { answer ->
                    if (answer == "true") {
                        SharedValues.add(this, "phone", number)
                        findViewById<View>(R.id.otpLayout).visibility = View.VISIBLE
                    } else {
                        toast("This mobile number is not registered")
                    }
                }
            }
        }

        findViewById<Button>(R.id.verify).setOnClickListener {
            val code = otp.text.toString().trim()
            if (code.isEmpty()) {
                otp.error = "Enter the OTP"
            } else {
                // The number comes from the value saved by the send step, not the field's current
                // text. Editing the field after sending does not change which number is verified.
                enqueue(service.otpVerification(SharedValues.get(this, "phone", "")!!, code)) { answer ->
                    val result = Gson().fromJson(answer, SchoolResponse::class.java)
                    if (result?.success == true) {
                        SharedValues.add(this, "otp", code)
                        findViewById<RecyclerView>(R.id.schoolList).adapter =
                            AdapterSchoolList(ArrayList(result.listPASchoolDetails.orEmpty()), this)
                    } else {
                        toast("Wrong OTP")
                    }
                }
            }
        }
    }

    /** Hands the answer to onAnswer on the UI thread; a failed call says to check the connection. */
    private fun enqueue(call: Call<String>, onAnswer: (String?) -> Unit) {
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // onAnswer must accept null, because body() is null for error statuses.
                // runOnUiThread keeps the view changes on the main thread whatever thread the
                // callback arrives on.
                runOnUiThread { onAnswer(response.body()) }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // Only transport failures reach here. The Throwable is dropped, and the user sees
                // only this toast.
                runOnUiThread { toast("Please Check internet") }
            }
        })
    }

    /**
     * AdapterSchoolList calls this with the tapped item. The stored scode and parentId are later
     * used by the web screen's URL and the messaging token path, as their tests show. finish keeps
     * back from returning to login.
     */
    override fun called(data: ListPASchoolDetailsItem) {
        SharedValues.add(this, "scode", data.schoolCode)
        SharedValues.add(this, "parentId", data.id.toString())
        startActivity(Intent(this, WebviewActivity::class.java).putExtra("bypass", true))
        finish()
    }

    private fun toast(text: String) {
        Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()
    }
}
