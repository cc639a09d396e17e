/*
 * Pairs a list of school entries with a success flag, and omitted values give a null list and
 * false.
 */
package com.pelvolin.parentconnect.app.android.mestcsac.web.pojo

data class SchoolResponse(
		val listPASchoolDetails: List<ListPASchoolDetailsItem>? = null,
		val success: Boolean = false
)
