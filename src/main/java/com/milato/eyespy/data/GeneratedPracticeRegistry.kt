/*
 * Exposes a fixed list of DoctorContext entries that is initialized empty.
 */
package com.milato.eyespy.data

import com.milato.eyespy.model.DoctorContext

object GeneratedPracticeRegistry {
    val entries: List<DoctorContext> = emptyList()
}
