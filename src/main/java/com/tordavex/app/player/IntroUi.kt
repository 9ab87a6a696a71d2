package com.tordavex.app.player

/** UI state of the construction-intro mini-phase: LISTEN, ASSEMBLE (one drop slot with its
 * options), SPEAK, CONFIRM. */
data class IntroUi(
    val constructionId: String,
    val example: String,
    val segments: List<PatternSegment>,
    val slotOptions: List<String>,
    val correctOption: String?,
    val step: IntroStep,
    /** The option placed in the slot; null until one is chosen. */
    val chosenOption: String? = null,
    val assembleWrong: Boolean = false,
    val speakAttempts: Int = 0,
    /** Feedback on a spoken attempt; null = nothing judged yet. */
    val speakFeedback: String? = null,
    /** Whether the scene carries audio. */
    val audioAvailable: Boolean = true,
)
