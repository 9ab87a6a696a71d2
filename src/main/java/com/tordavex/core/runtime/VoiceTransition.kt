/*
 * Records one accepted step: the state left, the event, and the state entered.
 */
package com.tordavex.core.runtime

data class VoiceTransition(
    val from: VoiceTurnState,
    val event: VoiceTurnEvent,
    val to: VoiceTurnState
)
