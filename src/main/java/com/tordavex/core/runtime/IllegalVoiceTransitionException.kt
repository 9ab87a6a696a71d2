/*
 * Reports a voice-turn event not legal in a state, listing that state's legal events, sorted, from
 * TRANSITIONS.
 */
package com.tordavex.core.runtime

class IllegalVoiceTransitionException(
    state: VoiceTurnState,
    event: VoiceTurnEvent,
) : IllegalStateException(
    "voice turn: event $event is not legal in state $state; " +
        "legal events: ${TRANSITIONS[state]?.keys?.sorted()}",
)
