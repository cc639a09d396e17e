/*
 * Declares the portal's OTP check, signup and version-check endpoints for Retrofit. Every path
 * fixes schoolCode to SCHOOL_ID, and @Query values are appended after it, e.g.
 * signup?schoolCode=0027&mobileNo=...
 */
package com.pelvolin.parentconnect.app.android.mestcsac.utility

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ServiceFactory {

    @GET("pcOtpVerification?schoolCode=${Constants.SCHOOL_ID}")
    fun otpVerification(@Query(value = "mobileNo")phone:String,
                        @Query(value = "otp")otp:String):Call<String>


    @GET("signup?schoolCode=${Constants.SCHOOL_ID}")
    fun signup(@Query(value = "mobileNo")phone:String):Call<String>


    @POST("forceUpdation?schoolCode=${Constants.SCHOOL_ID}")
    fun forceupdate(
            @Query("versionName") version:String
    ): Call<String>

}
