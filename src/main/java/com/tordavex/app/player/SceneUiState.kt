package com.tordavex.app.player

import com.tordavex.core.runtime.EvaluationResult

/**
 * Every field has a default, so SceneUiState() builds an empty state with no queue or choices,
 * nothing finished, no error and playback speed 1.
 */
data class SceneUiState(
    val sceneId: String = "",
    val locationId: String = "",
    val titleRu: String = "",
    val queue: List<NpcLine> = emptyList(),
    val queueIndex: Int = 0,
    val lastNpcLine: NpcLine? = null,
    val subtitleMode: SubtitleMode = SubtitleMode.AUTO,
    val playbackSpeed: Float = 1f,
    val awaiting: Awaiting = Awaiting.NPC,
    val choices: List<ChoiceUi> = emptyList(),
    val actionTargets: List<String> = emptyList(),
    val lastEvaluation: EvaluationResult? = null,
    val finished: Boolean = false,
    val speakerOnScreen: String? = null,
    val error: String? = null,
    val intro: IntroUi? = null,
    /** Assist level of the current fill attempt. */
    val assistLevel: Int = 0,
    /** Frame hint for the current slot fill. */
    val frameHint: String? = null,
    /** Ladder options for the current slot (up to three). */
    val ladderOptions: List<String> = emptyList(),
)
