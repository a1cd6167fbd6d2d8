/*
 * Bundles doctor and clinic codes, the doctor's name, a booking link and optional logo details;
 * status defaults to "released", but source has no default and must always be passed in.
 */
package com.milato.eyespy.model

data class DoctorContext(
    val doctorCode: String,
    val clinicCode: String,
    val doctorName: String,
    val bookingUrl: String,
    val logoUrl: String? = null,
    val logoMarkUrl: String? = null,
    val compactLogoRole: String? = null,
    val status: String = "released",
    val source: String,
)
