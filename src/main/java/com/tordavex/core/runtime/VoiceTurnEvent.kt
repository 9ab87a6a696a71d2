/*
 * Events passed to VoiceTurnStateMachine.fire, which handles CANCEL and TIMEOUT itself and looks
 * every other event up in TRANSITIONS.
 */
package com.tordavex.core.runtime

enum class VoiceTurnEvent {
    PREPARE,
    PROMPT_READY,
    PROMPT_FINISHED,
    SPEECH_STARTED,
    ENDPOINT_DETECTED,
    PARTIAL_RECEIVED,
    FINAL_RECEIVED,
    EVALUATED_LOCALLY,
    NEEDS_SERVER_EVALUATION,
    EVALUATED_ON_SERVER,
    RESPONSE_PLANNED,
    RESPONSE_FINISHED,
    RECOVERABLE_FAILURE,
    RETRY,
    CANCEL,
    TIMEOUT
}
