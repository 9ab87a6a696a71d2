/*
 * Holds the current state of one voice turn and moves it by looking each event up in the
 * transition tables, reporting every accepted change to a callback.
 */
package com.tordavex.core.runtime

class VoiceTurnStateMachine(
    initial: VoiceTurnState = VoiceTurnState.IDLE,
    private val onTransition: (VoiceTransition) -> Unit = {}
) {
    var state: VoiceTurnState = initial
        private set

    val isTerminal: Boolean
        get() = state == VoiceTurnState.COMPLETED

    fun fire(event: VoiceTurnEvent): VoiceTurnState {
        val next = when (event) {
            // CANCEL resets to IDLE from any state but COMPLETED, even from IDLE itself.
            VoiceTurnEvent.CANCEL -> if (isTerminal) throw IllegalVoiceTransitionException(state, event) else VoiceTurnState.IDLE
            VoiceTurnEvent.TIMEOUT -> TIMEOUT_DEGRADATION[state] ?: throw IllegalVoiceTransitionException(state, event)
            else -> TRANSITIONS[state]?.get(event) ?: throw IllegalVoiceTransitionException(state, event)
        }
        val transition = VoiceTransition(state, event, next)
        state = next
        // An illegal event throws before the state is assigned, so the state stays unchanged; the
        // callback runs after assignment, so it already sees the new state.
        onTransition(transition)
        return next
    }
}
