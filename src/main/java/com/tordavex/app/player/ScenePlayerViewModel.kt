/*
 * Plays one scene by feeding learner input to a controller and turning each returned view into a
 * single UI state flow. Init loads the scene, then either restores a checkpoint or starts fresh
 * with the carried-over story state. Every later input goes through submit, which calls the
 * controller and hands its view to applyView. applyView persists events, checkpoints and
 * completion, then rebuilds the state: the NPC line queue, the wait state, the assisted-ladder
 * level and the optional construction intro. The intro mini-phase runs beside the scene entirely
 * in this view model, recording its own learning events.
 */
package com.tordavex.app.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tordavex.app.TordavexApp
import com.tordavex.app.sync.SyncWorker
import com.tordavex.core.database.LearningEventEntity
import com.tordavex.core.database.SceneCheckpointEntity
import com.tordavex.core.database.SceneCompletionEntity
import com.tordavex.core.database.StoryStateEntity
import com.tordavex.core.model.SceneDocument
import com.tordavex.core.runtime.ExpectedResponse
import com.tordavex.core.runtime.PendingLearningEvent
import com.tordavex.core.runtime.PlayerView
import com.tordavex.core.runtime.ScenePlayerController
import com.tordavex.core.runtime.evaluateUtterance
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A v7-shaped id: the millisecond timestamp as 12 hex digits, version 7, then the tail of
 * a random UUID. */
fun uuid7like(): String {
    // Worked example: t = 1 gives hh = "000000000001", so the id starts "00000000-0001-7";
    // r.substring(15) drops the random UUID's first group, second group and version digit, keeping
    // the rest of its third group and everything after.
    val t = System.currentTimeMillis()
    val r = UUID.randomUUID().toString()
    val hh = t.toString(16).padStart(12, '0')
    return "${hh.substring(0, 8)}-${hh.substring(8, 12)}-7${r.substring(15)}"
}

/**
 * Drives one scene of playback. Scene JSON and lesson state live in an
 * in-memory [ScenePlayerController]; learning events and resumable checkpoints
 * are also persisted to the local database.
 */
class ScenePlayerViewModel(
    application: Application,
    private val episodeId: String,
    private val sceneId: String,
) : AndroidViewModel(application) {

    /**
     * Casts to the app class; any other Application type throws here.
     */
    private val app = application as TordavexApp
    private val bundle = app.bundle
    private val db = app.database

    /**
     * Both lateinit fields are set only once init's coroutine finishes; an input submitted earlier
     * throws inside submit and lands in state.error.
     */
    private lateinit var scene: SceneDocument
    private lateinit var controller: ScenePlayerController
    /**
     * Node the controller is waiting on; null once finished or before loading. It is the node id
     * used for intro events and action targets.
     */
    private var pendingNodeId: String? = null
    /** node_id of the node whose ladder is active. */
    private var ladderNodeId: String? = null
    /** Current rung index into [TeachingContent.LADDER], advanced on each repair of the same
     *  node; -1 while no rung is active. */
    private var ladderIndex = -1

    private val teaching = app.teaching

    /**
     * Read-only view of the state; every update replaces the whole value via copy or a new
     * SceneUiState.
     */
    private val _state = MutableStateFlow(SceneUiState())
    val state: StateFlow<SceneUiState> = _state

    /**
     * One id per view model instance, written into every learning event it records.
     */
    private val sessionId = uuid7like()

    init {
        viewModelScope.launch {
            try {
                scene = bundle.loadScene(episodeId, sceneId)
                // A completed scene ignores any leftover checkpoint, so replaying it starts from
                // the entry node.
                val completed = db.sceneCompletions().completedSceneIds()
                val checkpoint = if (sceneId in completed) null
                                 else db.sceneCheckpoints().forScene(sceneId)
                // Restore and start both return the controller together with its first view, which
                // is applied immediately.
                val (c, view) = if (checkpoint != null) {
                    ScenePlayerController.restore(scene, checkpoint.stateJson)
                } else {
                    // carry over the story state from earlier scenes
                    val prevStory = db.storyState().active()
                    ScenePlayerController.start(scene, prevStory?.stateJson)
                }
                controller = c
                applyView(view)
            } catch (e: Exception) {
                // Load or start failures appear only as state.error; the lateinit fields stay
                // unset.
                _state.value = _state.value.copy(error = e.message ?: e.toString())
            }
        }
    }

    /**
     * Audio for an NPC line comes from the bundle, keyed by line id.
     */
    fun audioFdFor(lineId: String) = bundle.audioFd(lineId)

    /** Intro clip for a construction, or null. */
    fun introAudioFd(constructionId: String) = teaching.audioFd(constructionId)

    /**
     * Advances through the queued lines; after the last one the queue is cleared and speed reset
     * to 1. Example: size 3, index 2 gives next 3, so the queue clears.
     */
    fun onLineFinished() {
        val next = _state.value.queueIndex + 1
        _state.value = if (next < _state.value.queue.size) {
            _state.value.copy(queueIndex = next)
        } else {
            _state.value.copy(queue = emptyList(), queueIndex = 0, playbackSpeed = 1f)
        }
    }

    // --- visibility / tempo controls ---------------------------------------

    fun cycleSubtitles() {
        // Cycles AUTO, ON, OFF, then back to AUTO.
        val next = when (_state.value.subtitleMode) {
            SubtitleMode.AUTO -> SubtitleMode.ON
            SubtitleMode.ON -> SubtitleMode.OFF
            SubtitleMode.OFF -> SubtitleMode.AUTO
        }
        _state.value = _state.value.copy(subtitleMode = next)
    }

    /** "Play again" / "Slow" on the last NPC line: queues the line again at
     *  the given speed and raises the assistance level for the next answer. */
    fun replayLastLine(speed: Float = 1f) {
        // No-op before any NPC line exists. The assist level only rises: from 0, a slow replay at
        // 0.72 gives 2 and a normal replay gives 1. The next applyView recomputes it from the
        // ladder.
        val line = _state.value.lastNpcLine ?: return
        _state.value = _state.value.copy(
            queue = listOf(line), queueIndex = 0, playbackSpeed = speed,
            assistLevel = maxOf(_state.value.assistLevel, if (speed < 1f) 2 else 1),
        )
    }

    // --- construction intro protocol ---------------------------------------

    fun onIntroListened() {
        // Without slot options there is nothing to assemble, so the intro goes straight to SPEAK.
        val intro = _state.value.intro ?: return
        val step = if (intro.slotOptions.isNotEmpty()) IntroStep.ASSEMBLE else IntroStep.SPEAK
        _state.value = _state.value.copy(
            intro = intro.copy(step = step),
        )
    }

    fun onIntroAssemble(option: String) {
        val intro = _state.value.intro ?: return
        // A correct pick records a recognition event at AL 8 and advances. A wrong pick only sets
        // the flag and stays on ASSEMBLE, so the learner can retry without a recorded event.
        if (option == intro.correctOption) {
            recordIntroEvent(intro.constructionId,
                eventType = "recognition", outcome = "accepted", assistanceLevel = 8)
            _state.value = _state.value.copy(
                intro = intro.copy(step = IntroStep.SPEAK, chosenOption = option, assembleWrong = false),
            )
        } else {
            _state.value = _state.value.copy(
                intro = intro.copy(assembleWrong = true),
            )
        }
    }

    /** Evaluates a spoken repeat of the intro example: an accepted answer moves
     *  on to confirmation, unclear input asks for a retry, and a second miss
     *  records a repair and dismisses the intro. */
    fun onIntroSpeech(transcript: String, confident: Boolean) {
        val intro = _state.value.intro ?: return
        // The expected response is a repeat_after of the single intro example, using the
        // transcript's confidence as ASR reliability.
        val result = evaluateUtterance(
            transcript, if (confident) "high" else "low",
            ExpectedResponse("repeat_after", listOf(intro.example), emptyMap(), false),
        )
        when (result.outcome) {
            "accepted", "accepted_recast" -> {
                recordIntroEvent(intro.constructionId,
                    eventType = "prompted_production", outcome = "accepted", assistanceLevel = 1)
                _state.value = _state.value.copy(
                    intro = intro.copy(step = IntroStep.CONFIRM, speakFeedback = transcript.trim()),
                )
            }
            "asr_uncertain", "no_input" -> _state.value = _state.value.copy(
                intro = intro.copy(speakFeedback = "Не расслышала — попробуйте ещё раз"),
            )
            else -> {
                // Only outright misses count. The first sets feedback; the second (attempts = 2)
                // records needs_repair and closes the intro.
                val attempts = intro.speakAttempts + 1
                if (attempts >= 2) {
                    recordIntroEvent(intro.constructionId,
                        eventType = "prompted_production", outcome = "needs_repair", assistanceLevel = 1)
                    dismissIntro()
                } else {
                    _state.value = _state.value.copy(
                        intro = intro.copy(
                            speakAttempts = attempts,
                            speakFeedback = "Я услышала: «${transcript.trim()}». Ещё раз: «${intro.example}»",
                        ),
                    )
                }
            }
        }
    }

    fun onIntroConfirmed() = dismissIntro()

    fun skipIntro() = dismissIntro()

    /**
     * Marks the construction as introduced before clearing, so buildIntroIfNeeded skips it
     * afterwards; the id is read from the intro about to be cleared.
     */
    private fun dismissIntro() {
        _state.value.intro?.let { app.introducedConstructions.add(it.constructionId) }
        _state.value = _state.value.copy(intro = null)
    }

    private fun recordIntroEvent(
        constructionId: String, eventType: String, outcome: String, assistanceLevel: Int,
    ) {
        // Insertion runs asynchronously; sync is enqueued only after the insert. Intro events
        // always carry "high" reliability and use the pending node, or "intro" when none is set.
        viewModelScope.launch {
            db.learningEvents().insert(
                buildEventEntity(constructionId, eventType, outcome, assistanceLevel, "high",
                    pendingNodeId ?: "intro"),
            )
            SyncWorker.enqueue(getApplication())
        }
    }

    // --- user input ---------------------------------------------------------

    fun onSpeechResult(transcript: String, confident: Boolean) {
        // The current assist level goes to the controller along with the bundle's constructions
        // and intent markers.
        val reliability = if (confident) "high" else "low"
        val al = _state.value.assistLevel
        submit { controller.submitSpeech(transcript, reliability, al,
            bundle.constructions, bundle.intentMarkers) }
    }

    /** Speech input unavailable: submit an empty transcript. */
    fun onSpeechUnavailable() {
        // An empty transcript marked high reliability goes through the normal speech path.
        submit { controller.submitSpeech("", "high") }
    }

    /** Assisted ladder: the learner picked one of the option buttons instead
     *  of speaking; the option goes through the speech path at AL 8. */
    fun onLadderOption(option: String) {
        // The chosen option is evaluated as a high-reliability utterance at AL 8.
        submit { controller.submitSpeech(option, "high", 8,
            bundle.constructions, bundle.intentMarkers) }
    }

    fun onChoice(choiceId: String) {
        submit { controller.submitChoice(choiceId) }
    }

    fun onActionTarget(targetId: String) {
        // Without a pending node the tap is ignored. Otherwise the id is checked against the
        // node's action target_object_ids: a listed id is "completed", any other is
        // "wrong_target".
        val node = currentNode() ?: return
        val targets = node.getValue("action").jsonObject.getValue("target_object_ids").jsonArray
            .map { it.jsonPrimitive.content }
        val outcome = if (targetId in targets) "completed" else "wrong_target"
        submit { controller.submitAction(outcome) }
    }

    private fun currentNode() = pendingNodeId?.let { scene.nodes[it] }

    // --- internals ----------------------------------------------------------

    private fun submit(block: () -> PlayerView) {
        // Controller and database exceptions are caught here and shown as state.error, so a failed
        // input leaves the previous state otherwise intact.
        viewModelScope.launch {
            try {
                applyView(block())
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message ?: e.toString())
            }
        }
    }

    private suspend fun applyView(view: PlayerView) {
        // The view's node id is kept only while the scene is unfinished.
        pendingNodeId = if (view.finished) null else view.nodeId

        // persist learning events
        for (event in view.newEvents) db.learningEvents().insert(event.toEntity())
        // One sync request covers all events inserted by this view.
        if (view.newEvents.isNotEmpty()) SyncWorker.enqueue(getApplication())

        // persist resumable checkpoint
        view.checkpointSnapshot?.let { snap ->
            db.sceneCheckpoints().upsert(SceneCheckpointEntity(
                sceneId, view.nodeId, snap, Instant.now().toString()))
        }
        // On finish: completion is recorded, the checkpoint dropped and the story state saved, so
        // the next scene's start picks it up in init.
        if (view.finished) {
            db.sceneCompletions().insert(SceneCompletionEntity(
                sceneId, episodeId, Instant.now().toString()))
            db.sceneCheckpoints().delete(sceneId)
            db.storyState().upsert(StoryStateEntity(
                stateJson = controller.exportStoryStateJson(),
                updatedAt = Instant.now().toString(),
            ))
        }

        // collect the npc_say lines from the traversed nodes
        val npcLines = mutableListOf<NpcLine>()
        // Lines keep traversal order. Traversed npc_say nodes must have line_id and speaker;
        // getValue throws otherwise, unlike the fallback below, which skips nodes without line_id.
        for (node in view.traversed) {
            when (node["type"]?.jsonPrimitive?.content) {
                "npc_say" -> {
                    val lineId = node.getValue("line_id").jsonPrimitive.content
                    val sp = node.getValue("speaker").jsonPrimitive.content
                    npcLines += NpcLine(sp, lineId, bundle.lineText(lineId))
                }
            }
        }
        // Finished views are labelled "finished", so none of the wait-node checks below match.
        val nodeType = if (view.finished) "finished" else view.nodeType

        // Fallback: when the learner lands on a wait state without any npc_say
        // line traversed or shown yet, show the npc_say lines that precede the
        // landing node.
        val effectiveLines = if (npcLines.isEmpty() && _state.value.lastNpcLine == null &&
            !view.finished &&
            nodeType in setOf("user_speech", "user_choice", "user_action")
        ) {
            // Example: landing on a user_speech node with nothing shown yet, where the
            // single-predecessor chain is npc_say n1 then n2, queues n1's line then n2's.
            SceneContext.precedingNpcNodeIds(scene.nodes, view.nodeId)
                .mapNotNull { npcNodeId ->
                    val node = scene.nodes[npcNodeId] ?: return@mapNotNull null
                    val lineId = node["line_id"]?.jsonPrimitive?.content ?: return@mapNotNull null
                    NpcLine(
                        node.getValue("speaker").jsonPrimitive.content,
                        lineId,
                        bundle.lineText(lineId),
                    )
                }
        } else {
            npcLines
        }

        // Assisted ladder: a new node resets the ladder; each repair of the
        // same user_speech node steps one rung up.
        val node = view.node
        // Entering a new node resets the ladder. Each repair on that node then climbs one rung, -1
        // to 0 to 1, capped at the last rung of LADDER.
        if (ladderNodeId != view.nodeId) { ladderIndex = -1; ladderNodeId = view.nodeId }
        val repairAgain = nodeType == "user_speech" &&
            view.lastEvaluation?.outcome in setOf("needs_repair", "not_understood", "no_input")
        if (repairAgain) ladderIndex = minOf(ladderIndex + 1, TeachingContent.LADDER.size - 1)
        // Default to 0 (no assistance): ladderIndex only goes non-negative
        // after a repair of the current node.
        val assistLevel = if (ladderIndex >= 0) TeachingContent.LADDER[ladderIndex] else 0

        // Location from the node's visual state, else the current one, else
        // the entry node's.
        val vsNode = node["visual_state"]?.jsonObject
        // Location falls back from the node's visual_state to the current location, then to the
        // entry node's; the entry node must exist in nodes or getValue throws.
        val location = vsNode?.get("location")?.jsonPrimitive?.content ?: _state.value.locationId.ifEmpty {
            scene.nodes.getValue(scene.entryNode)["visual_state"]
                ?.jsonObject?.get("location")?.jsonPrimitive?.content ?: ""
        }
        // The on-screen speaker is the last queued line's speaker, else the first character listed
        // in the node's visual_state.
        val activeNpc = effectiveLines.lastOrNull()?.speaker
            ?: vsNode?.get("characters")?.jsonArray?.firstOrNull()
                ?.jsonObject?.get("id")?.jsonPrimitive?.content
        val expected = node["expected_response"]?.jsonObject
        // An intro is built only on first arrival at a speech node (no evaluation yet); other
        // views keep the current intro.
        val intro = if (nodeType == "user_speech" && view.lastEvaluation == null) {
            buildIntroIfNeeded(expected)
        } else {
            _state.value.intro
        }

        val scenes = bundle.scenes(episodeId)
        // The scene must be listed in its episode; first throws otherwise.
        val title = scenes.first { it.sceneId == sceneId }.titleRu

        // The whole state is rebuilt. Only subtitleMode and, when no new line exists, lastNpcLine
        // carry over. Frame hints appear from AL 6 (full form from 7), or in basic form on a
        // speech node with no line ever shown. Ladder options appear from AL 8.
        _state.value = SceneUiState(
            sceneId = sceneId,
            locationId = location,
            titleRu = title,
            queue = effectiveLines,
            queueIndex = 0,
            lastNpcLine = effectiveLines.lastOrNull() ?: _state.value.lastNpcLine,
            subtitleMode = _state.value.subtitleMode,
            playbackSpeed = 1f,
            awaiting = when {
                // Finished is checked first; the raw view node type picks the wait state.
                view.finished -> Awaiting.DONE
                view.nodeType == "user_speech" -> Awaiting.SPEECH
                view.nodeType == "user_choice" -> Awaiting.CHOICE
                view.nodeType == "user_action" -> Awaiting.ACTION
                else -> Awaiting.NPC
            },
            choices = view.node["choices"]?.jsonArray?.map {
                // Choice labels are resolved through the bundle's locale text by text_key.
                ChoiceUi(it.jsonObject.getValue("choice_id").jsonPrimitive.content,
                    bundle.localeText(it.jsonObject.getValue("text_key").jsonPrimitive.content))
            } ?: emptyList(),
            actionTargets = view.node["action"]?.jsonObject?.get("target_object_ids")
                ?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
            lastEvaluation = view.lastEvaluation,
            finished = view.finished,
            speakerOnScreen = activeNpc,
            intro = intro,
            assistLevel = assistLevel,
            frameHint = if (assistLevel >= 6) TeachingContent.frameHint(expected, assistLevel >= 7)
                else if (nodeType == "user_speech" && effectiveLines.isEmpty() && _state.value.lastNpcLine == null)
                    TeachingContent.frameHint(expected, false)
                else null,
            ladderOptions = if (assistLevel >= 8) TeachingContent.ladderOptions(expected) else emptyList(),
        )

        // On the low rungs of a repair, replay the last NPC line (slowed from AL 2).
        if (repairAgain && assistLevel <= 2) {
            // Low rungs replay the last line, at 0.72 speed on AL 2 and at normal speed on lower
            // levels. This replaces the queue just set and may raise assistLevel.
            if (_state.value.lastNpcLine != null) {
                replayLastLine(speed = if (assistLevel >= 2) 0.72f else 1.0f)
            }
        }
    }

    /** Builds the intro for an upcoming user_speech node from its first
     *  target construction, unless that construction was already introduced,
     *  scores at least 0.5, or has no canonical pattern. */
    private suspend fun buildIntroIfNeeded(expected: JsonObject?): IntroUi? {
        // Only the first target construction is considered; none means no intro.
        val constructionId = expected?.get("target_constructions")
            ?.jsonArray?.firstOrNull()?.jsonPrimitive?.content ?: return null
        if (constructionId in app.introducedConstructions) return null
        // Example: a score of 0.49 still gets an intro, 0.5 does not.
        if (app.planner.combinedScore(constructionId) >= 0.5) return null

        // Every construction doc is expected to have an id; getValue throws on one that lacks it.
        val doc = bundle.constructionDocs.firstOrNull { it.getValue("id").jsonPrimitive.content == constructionId } ?: return null
        val pattern = doc["canonical_pattern"]?.jsonPrimitive?.content ?: return null
        // Without a teaching example, the raw canonical pattern is used as the example.
        val example = teaching.examples[constructionId] ?: pattern

        val segments = TeachingContent.patternSegments(pattern)
        // Only the first slot of the pattern becomes the drop slot.
        val slotName = segments.firstNotNullOfOrNull { it.slotName }
        // Options are that slot's allowed_values in the expected response; no slot or no values
        // gives an empty list.
        val options = slotName?.let { expected["slots"]?.jsonObject?.get(it)?.jsonObject
            ?.get("allowed_values")?.jsonArray?.map { v -> v.jsonPrimitive.content } } ?: emptyList()
        // Pick the correct filler by matching a known allowed value that
        // actually appears in the example, so the answer button uses the
        // right word even when options[0] isn't correct.
        val correct = options.firstOrNull { example.contains(it, ignoreCase = true) }
        // At most three buttons: the correct value plus up to two others, shuffled. Example:
        // options [a, b, c, d] with the example containing "c" gives c, a and b in random order.
        // With no match, ASSEMBLE is skipped.
        val slotOptions = if (correct != null)
            (listOf(correct) + options.filter { it != correct }.take(2)).shuffled()
        else emptyList()

        // The intro starts at LISTEN; its ASSEMBLE or SPEAK step is chosen in onIntroListened.
        return IntroUi(
            constructionId = constructionId,
            example = example,
            segments = segments,
            slotOptions = slotOptions,
            correctOption = correct,
            step = IntroStep.LISTEN,
            audioAvailable = teaching.audioFd(constructionId)?.close() != null,
        )
    }

    /**
     * The entity's columns and its JSON share one event id and timestamp. User and device are
     * always "local", and the version fields are fixed.
     */
    private fun buildEventEntity(
        constructionId: String, eventType: String, outcome: String,
        assistanceLevel: Int, asrReliability: String, nodeId: String,
    ): LearningEventEntity {
        val eventId = uuid7like()
        val occurredAt = Instant.now().toString()
        val json = """
            {"schema_version":"1.0","event_id":"$eventId","user_id":"local",
             "device_id":"local","session_id":"$sessionId","scene_id":"$sceneId",
             "node_id":"$nodeId","construction_id":"$constructionId",
             "event_type":"$eventType","outcome":"$outcome",
             "assistance_level":$assistanceLevel,"asr_reliability":"$asrReliability",
             "context":"${scene.learningContext}",
             "occurred_at":"$occurredAt","content_version":"0.1.0",
             "evaluation_policy_version":"1.0"}
        """.trimIndent()
        return LearningEventEntity(eventId, "local", constructionId, eventType,
            outcome, occurredAt, json)
    }

    /**
     * Controller events use the same builder as intro events, so both share one record format.
     */
    private fun PendingLearningEvent.toEntity(): LearningEventEntity =
        buildEventEntity(constructionId, eventType, outcome, assistanceLevel, asrReliability, nodeId)
}
