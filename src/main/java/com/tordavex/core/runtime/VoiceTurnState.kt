/*
 * States of one voice turn; the machine treats only COMPLETED as terminal, and every event fired
 * there throws.
 */
package com.tordavex.core.runtime

enum class VoiceTurnState {
    IDLE,
    PREPARING,
    PLAYING_PROMPT,
    ARMED,
    RECORDING,
    ENDPOINTING,
    TRANSCRIBING_PARTIAL,
    TRANSCRIBING_FINAL,
    LOCAL_EVALUATION,
    SERVER_EVALUATION,
    RESPONSE_PLANNING,
    PLAYING_RESPONSE,
    COMPLETED,
    RECOVERABLE_ERROR
}
