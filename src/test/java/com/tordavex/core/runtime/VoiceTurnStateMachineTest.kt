/*
 * Checks the voice turn state machine: a full turn to COMPLETED with each transition reported to a
 * listener, how CANCEL and TIMEOUT act in different states, and that illegal events throw.
 */
package com.tordavex.core.runtime

import com.tordavex.core.runtime.VoiceTurnEvent.*
import com.tordavex.core.runtime.VoiceTurnState.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceTurnStateMachineTest {
    @Test
    fun normalTurnCompletes() {
        val seen = mutableListOf<VoiceTransition>()
        val machine = VoiceTurnStateMachine { seen += it }
        listOf(PREPARE, PROMPT_READY, PROMPT_FINISHED, SPEECH_STARTED, PARTIAL_RECEIVED, ENDPOINT_DETECTED,
            FINAL_RECEIVED, EVALUATED_LOCALLY, RESPONSE_PLANNED, RESPONSE_FINISHED).forEach { machine.fire(it) }
        assertTrue(machine.isTerminal)
        // Each transition is reported as previous state, event and new state.
        assertEquals(VoiceTransition(PLAYING_RESPONSE, RESPONSE_FINISHED, COMPLETED), seen.last())
        assertThrows(IllegalVoiceTransitionException::class.java) { machine.fire(CANCEL) }
    }

    @Test
    fun cancelTimeoutAndIllegalEvents() {
        assertEquals(IDLE, VoiceTurnStateMachine(RECORDING).fire(CANCEL))
        // TIMEOUT depends on the state: recording moves on to endpointing, armed ends the turn,
        // and server evaluation falls back to local evaluation.
        assertEquals(ENDPOINTING, VoiceTurnStateMachine(RECORDING).fire(TIMEOUT))
        assertEquals(COMPLETED, VoiceTurnStateMachine(ARMED).fire(TIMEOUT))
        assertEquals(LOCAL_EVALUATION, VoiceTurnStateMachine(SERVER_EVALUATION).fire(TIMEOUT))
        assertThrows(IllegalVoiceTransitionException::class.java) { VoiceTurnStateMachine().fire(TIMEOUT) }
        val machine = VoiceTurnStateMachine()
        assertThrows(IllegalVoiceTransitionException::class.java) { machine.fire(FINAL_RECEIVED) }
        // A refused event leaves the state unchanged.
        assertEquals(IDLE, machine.state)
    }
}
