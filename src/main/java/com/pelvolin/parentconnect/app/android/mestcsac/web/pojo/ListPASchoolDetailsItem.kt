/*
 * Holds one school's details, and every field is nullable and defaults to null when omitted.
 */
package com.pelvolin.parentconnect.app.android.mestcsac.web.pojo

data class ListPASchoolDetailsItem(
		val name: String? = null,
		val id: Int? = null,
		val logoURL: Any? = null,
		val schoolCode: String? = null
)
