package com.milato.eyespy.ui.screens

/**
 * Each entry holds one onboarding page's header, subtitle and button label. Reordering entries
 * changes their ordinals and entries order.
 */
private enum class OnboardingStep(
    val title: String,
    val subtitle: String,
    val buttonTitle: String,
) {
    Welcome(
        title = "meet your detective",
        subtitle = "your lens detective. on the case from here.",
        buttonTitle = "let's go",
    ),
    Routine(
        title = "your lens routine",
        subtitle = "eyespy helps you remember your evening take-out.",
        buttonTitle = "save routine",
    ),
    Protection(
        title = "the evening watch",
        subtitle = "night guard adds follow-up nudges when your lenses are still marked in.",
        buttonTitle = "continue",
    ),
    Notifications(
        title = "stay in the loop",
        subtitle = "blinky can only watch your back if he can reach you.",
        buttonTitle = "turn on notifications",
    ),
    World(
        title = "and finally... pick your world",
        subtitle = "choose where blinky keeps watch.",
        buttonTitle = "finish setup",
    ),
}
