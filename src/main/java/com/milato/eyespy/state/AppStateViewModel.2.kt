package com.milato.eyespy.state

/**
 * Wording treats the clinic code as optional, only if one was given.
 */
private const val CLINIC_CODE_PROMPT =
    "If your doctor gave you a code, drop it here."
