/*
 * Implements a Boolean callback as a class that holds the player model, voice capture and four
 * mutable screen states, so one instance can be passed wherever a (Boolean) -> Unit is expected.
 */
package com.tordavex.app

import androidx.compose.runtime.MutableState
import com.tordavex.app.player.ScenePlayerViewModel
import com.tordavex.app.voice.VoiceCapture

// Forwards the toggled voice state, together with the captured screen state, to onToggle.
class MainActivityToggleLambda(
    private val model: ScenePlayerViewModel,
    private val capture: VoiceCapture,
    private val pendingScene: MutableState<Boolean>,
    private val pendingSetter: MutableState<String?>,
    private val pendingTakeover: MutableState<SceneSetter?>,
    private val userSpeaking: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(voiceState: Boolean) {
        // The new voice state is passed as the last argument.
        onToggle(model, capture, pendingScene, pendingSetter, pendingTakeover, userSpeaking, voiceState)
    }
}
