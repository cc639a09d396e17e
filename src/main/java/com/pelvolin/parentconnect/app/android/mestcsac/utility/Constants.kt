package com.pelvolin.parentconnect.app.android.mestcsac.utility

class Constants {
    companion object {
        const val LOGIN_FLAG = "login"
        /**
         * Sent as schoolCode on every ServiceFactory request.
         */
        const val SCHOOL_ID = "0027"

        const val WEB_VIEW_URL = "https://school-portal.example/MobApp/#/"
        const val WEB_VIEW_LOGIN = "https://school-portal.example/MobApp/#/login"
        const val WEB_VIEW_HOME = "https://school-portal.example/MobApp/#/"
        /** The JVM system property rootUrl when it is set, else the portal's address. */
        val ROOT_URL: String
            get() = System.getProperty("rootUrl", "https://school-portal.example/ssdiary/parentApp/")
        /**
         * The same key FCMessagingService uses for the badge count.
         */
        const val BADGE_COUNT = "bcount"

    }
}
