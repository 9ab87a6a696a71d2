/*
 * Defines the two tables that VoiceTurnStateMachine.fire reads: TRANSITIONS for ordinary events
 * and TIMEOUT_DEGRADATION for TIMEOUT. A normal turn runs IDLE, PREPARING, PLAYING_PROMPT, ARMED,
 * RECORDING, ENDPOINTING, LOCAL_EVALUATION, RESPONSE_PLANNING, PLAYING_RESPONSE and COMPLETED,
 * with optional detours through TRANSCRIBING_PARTIAL and SERVER_EVALUATION. Failures lead to
 * RECOVERABLE_ERROR, where RETRY re-arms listening.
 */
package com.tordavex.core.runtime

/**
 * An event absent from a state's inner map makes fire throw; for example, SPEECH_STARTED while
 * PLAYING_PROMPT is rejected. Partial results can repeat: from RECORDING, PARTIAL_RECEIVED twice
 * and then ENDPOINT_DETECTED yields TRANSCRIBING_PARTIAL, TRANSCRIBING_PARTIAL, ENDPOINTING.
 * SERVER_EVALUATION sends RECOVERABLE_FAILURE back to LOCAL_EVALUATION rather than to
 * RECOVERABLE_ERROR. RETRY returns to ARMED, so the prompt is not replayed. COMPLETED maps to an
 * empty map, so every ordinary event is rejected there.
 */
internal val TRANSITIONS: Map<VoiceTurnState, Map<VoiceTurnEvent, VoiceTurnState>> = mapOf(
    VoiceTurnState.IDLE to mapOf(VoiceTurnEvent.PREPARE to VoiceTurnState.PREPARING),
    VoiceTurnState.PREPARING to mapOf(
        VoiceTurnEvent.PROMPT_READY to VoiceTurnState.PLAYING_PROMPT,
        VoiceTurnEvent.RECOVERABLE_FAILURE to VoiceTurnState.RECOVERABLE_ERROR
    ),
    VoiceTurnState.PLAYING_PROMPT to mapOf(
        VoiceTurnEvent.PROMPT_FINISHED to VoiceTurnState.ARMED,
        VoiceTurnEvent.RECOVERABLE_FAILURE to VoiceTurnState.RECOVERABLE_ERROR
    ),
    VoiceTurnState.ARMED to mapOf(
        VoiceTurnEvent.SPEECH_STARTED to VoiceTurnState.RECORDING,
        VoiceTurnEvent.RECOVERABLE_FAILURE to VoiceTurnState.RECOVERABLE_ERROR
    ),
    VoiceTurnState.RECORDING to mapOf(
        VoiceTurnEvent.PARTIAL_RECEIVED to VoiceTurnState.TRANSCRIBING_PARTIAL,
        VoiceTurnEvent.ENDPOINT_DETECTED to VoiceTurnState.ENDPOINTING,
        VoiceTurnEvent.RECOVERABLE_FAILURE to VoiceTurnState.RECOVERABLE_ERROR
    ),
    VoiceTurnState.TRANSCRIBING_PARTIAL to mapOf(
        VoiceTurnEvent.PARTIAL_RECEIVED to VoiceTurnState.TRANSCRIBING_PARTIAL,
        VoiceTurnEvent.ENDPOINT_DETECTED to VoiceTurnState.ENDPOINTING,
        VoiceTurnEvent.RECOVERABLE_FAILURE to VoiceTurnState.RECOVERABLE_ERROR
    ),
    VoiceTurnState.ENDPOINTING to mapOf(
        VoiceTurnEvent.FINAL_RECEIVED to VoiceTurnState.LOCAL_EVALUATION,
        VoiceTurnEvent.RECOVERABLE_FAILURE to VoiceTurnState.RECOVERABLE_ERROR
    ),
    VoiceTurnState.TRANSCRIBING_FINAL to mapOf(
        VoiceTurnEvent.FINAL_RECEIVED to VoiceTurnState.LOCAL_EVALUATION,
        VoiceTurnEvent.RECOVERABLE_FAILURE to VoiceTurnState.RECOVERABLE_ERROR
    ),
    VoiceTurnState.LOCAL_EVALUATION to mapOf(
        VoiceTurnEvent.EVALUATED_LOCALLY to VoiceTurnState.RESPONSE_PLANNING,
        VoiceTurnEvent.NEEDS_SERVER_EVALUATION to VoiceTurnState.SERVER_EVALUATION,
        VoiceTurnEvent.RECOVERABLE_FAILURE to VoiceTurnState.RECOVERABLE_ERROR
    ),
    VoiceTurnState.SERVER_EVALUATION to mapOf(
        VoiceTurnEvent.EVALUATED_ON_SERVER to VoiceTurnState.RESPONSE_PLANNING,
        VoiceTurnEvent.RECOVERABLE_FAILURE to VoiceTurnState.LOCAL_EVALUATION
    ),
    VoiceTurnState.RESPONSE_PLANNING to mapOf(
        VoiceTurnEvent.RESPONSE_PLANNED to VoiceTurnState.PLAYING_RESPONSE,
        VoiceTurnEvent.RECOVERABLE_FAILURE to VoiceTurnState.RECOVERABLE_ERROR
    ),
    VoiceTurnState.PLAYING_RESPONSE to mapOf(
        VoiceTurnEvent.RESPONSE_FINISHED to VoiceTurnState.COMPLETED,
        VoiceTurnEvent.RECOVERABLE_FAILURE to VoiceTurnState.RECOVERABLE_ERROR
    ),
    VoiceTurnState.RECOVERABLE_ERROR to mapOf(VoiceTurnEvent.RETRY to VoiceTurnState.ARMED),
    VoiceTurnState.COMPLETED to emptyMap()
)

/**
 * Maps each state to where TIMEOUT leads; IDLE, COMPLETED and RECOVERABLE_ERROR are absent, so a
 * timeout in those states throws. Unlike RECOVERABLE_FAILURE, a timeout can end the turn directly:
 * ARMED and PLAYING_RESPONSE go straight to COMPLETED. PLAYING_PROMPT skips ahead to ARMED, and
 * RECORDING skips ahead to ENDPOINTING.
 */
val TIMEOUT_DEGRADATION: Map<VoiceTurnState, VoiceTurnState> = mapOf(
    VoiceTurnState.PREPARING to VoiceTurnState.RECOVERABLE_ERROR,
    VoiceTurnState.PLAYING_PROMPT to VoiceTurnState.ARMED,
    VoiceTurnState.ARMED to VoiceTurnState.COMPLETED,
    VoiceTurnState.RECORDING to VoiceTurnState.ENDPOINTING,
    VoiceTurnState.TRANSCRIBING_PARTIAL to VoiceTurnState.ENDPOINTING,
    VoiceTurnState.ENDPOINTING to VoiceTurnState.RECOVERABLE_ERROR,
    VoiceTurnState.TRANSCRIBING_FINAL to VoiceTurnState.RECOVERABLE_ERROR,
    VoiceTurnState.LOCAL_EVALUATION to VoiceTurnState.RECOVERABLE_ERROR,
    VoiceTurnState.SERVER_EVALUATION to VoiceTurnState.LOCAL_EVALUATION,
    VoiceTurnState.RESPONSE_PLANNING to VoiceTurnState.RECOVERABLE_ERROR,
    VoiceTurnState.PLAYING_RESPONSE to VoiceTurnState.COMPLETED
)
