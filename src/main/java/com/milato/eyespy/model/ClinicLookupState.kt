/*
 * Enumerates five clinic lookup states: idle, checking, and three possible outcomes.
 */
package com.milato.eyespy.model

enum class ClinicLookupState {
    Idle,
    Checking,
    Matched,
    Invalid,
    Unavailable,
}
