/*
 * Hosts the whole app UI in one activity. A screen value held in Compose state selects the menu,
 * the episode list, the scene list or the scene player, and each screen gets a callback that
 * replaces that value. The player keeps its ViewModel in a store tied to the current Screen.Player
 * value, collects its state and builds intro, speech, choice, action or done controls from it.
 * Voice input runs through onToggle, whose mutable states let a capture's partial text be shown
 * and send its final transcript either to the scene or to an intro takeover. Queued NPC audio is
 * played by a keyed effect through the suspending play helper.
 */
package com.tordavex.app

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tordavex.app.content.ArtRepository
import com.tordavex.app.learning.PlanSuggestion
import com.tordavex.app.player.Awaiting
import com.tordavex.app.player.IntroStep
import com.tordavex.app.player.IntroUi
import com.tordavex.app.player.ScenePlayerViewModel
import com.tordavex.app.player.SceneUiState
import com.tordavex.app.player.SubtitleMode
import com.tordavex.app.voice.VoiceCapture
import com.tordavex.core.runtime.EvaluationResult
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Shared palette. ButtonLabels refers to these same names, so changing a color here also changes
 * those labels.
 */
internal val Ink = Color(0xFF14181D)
internal val Paper = Color(0xFFE8E4DA)
internal val Muted = Color(0xFF8EA3B0)
internal val Accent = Color(0xFF3A5A6C)
internal val Quiet = Color(0xFF232A33)
internal val Warn = Color(0xFFF2B8BD)

/** Takes the final transcript of a capture instead of the scene (the intro's SPEAK step). */
fun interface SceneSetter {
    // confident is the negation of the capture's unclear flag; when no recognizer is available,
    // this gets an empty transcript and false.
    fun onTranscript(transcript: String, confident: Boolean)
}

/**
 * Starts ([voiceState] true) or finishes a capture. [userSpeaking] is true while it runs,
 * [pendingSetter] holds the partial transcript meanwhile, [pendingTakeover] takes the final one
 * instead of the scene, and [pendingScene] stays true until the scene answers.
 */
fun onToggle(
    model: ScenePlayerViewModel,
    capture: VoiceCapture,
    pendingScene: MutableState<Boolean>,
    pendingSetter: MutableState<String?>,
    pendingTakeover: MutableState<SceneSetter?>,
    userSpeaking: MutableState<Boolean>,
    voiceState: Boolean,
) {
    // A false voiceState only calls finish and leaves every state as it is; userSpeaking and the
    // partial text are cleared in onResult or by the screen's cancel.
    if (!voiceState) {
        capture.finish()
        return
    }
    // Without a recognizer no capture starts. An intro takeover is consumed once with an empty,
    // not confident transcript; with no takeover, the model is told that speech is unavailable.
    if (!capture.available) {
        val takeover = pendingTakeover.value
        pendingTakeover.value = null
        if (takeover != null) takeover.onTranscript("", false) else model.onSpeechUnavailable()
        return
    }
    // The partial is set to an empty string rather than null so Speaking shows its placeholder
    // until the first partial arrives; clearing pendingScene hides the waiting mark during the
    // capture.
    userSpeaking.value = true
    pendingScene.value = false
    pendingSetter.value = ""
    capture.start(
        onPartial = { pendingSetter.value = it },
        onResult = { transcript, unclear ->
            userSpeaking.value = false
            pendingSetter.value = null
            val takeover = pendingTakeover.value
            pendingTakeover.value = null
            if (takeover != null) {
                // The takeover was read and cleared just above, so it receives this transcript
                // once and the scene is not told. The next capture goes to the scene unless a new
                // takeover is set.
                takeover.onTranscript(transcript, !unclear)
            } else {
                // Set before the model call. PlayerScreen's LaunchedEffect(state) clears it when
                // the next state arrives, so the waiting mark shows only until the scene answers.
                pendingScene.value = true
                model.onSpeechResult(transcript, !unclear)
            }
        },
    )
}

/** One block of a construction pattern: fixed text or a slot. */
@Composable
fun BlockChip(text: String, bg: Color, fg: Color) {
    // The outer 3 dp padding spaces chips apart outside the rounded background; the inner padding
    // sits inside it.
    Text(
        text,
        color = fg,
        fontSize = 17.sp,
        modifier = Modifier.padding(3.dp).background(bg, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requested on every creation while the permission is not granted; nothing here waits for
        // or reads the answer.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
        // The cast needs the manifest's application class to be TordavexApp, or onCreate throws.
        val app = application as TordavexApp
        val art = ArtRepository(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(background = Ink, surface = Ink)) {
                // Plain remember, so the current screen lasts only as long as this composition.
                var screen by remember { mutableStateOf<Screen>(Screen.Menu) }
                // Disabled on the menu, so Back there falls through to the default handling; on
                // other screens it steps one level up through up.
                BackHandler(enabled = screen != Screen.Menu) { screen = up(screen) }
                Box(Modifier.fillMaxSize().background(Ink)) {
                    // Each branch gets a callback that replaces screen. Switching branches removes
                    // the old screen's composables, which disposes their remembered state and
                    // effects.
                    when (val current = screen) {
                        Screen.Menu -> MenuScreen(app, art) { screen = it }
                        Screen.Episodes -> EpisodesScreen(app) { screen = it }
                        is Screen.Scenes -> ScenesScreen(app, current.episodeId) { screen = it }
                        is Screen.Player -> PlayerScreen(app, art, current) { screen = it }
                    }
                }
            }
        }
    }
}

/**
 * Player goes to its own episode's scene list, a scene list goes to Episodes, and anything else
 * goes to the menu; for example Player(e1, s2) → Scenes(e1) → Episodes → Menu.
 */
private fun up(screen: Screen): Screen = when (screen) {
    is Screen.Player -> Screen.Scenes(screen.episodeId)
    is Screen.Scenes -> Screen.Episodes
    else -> Screen.Menu
}

@Composable
private fun MenuScreen(app: TordavexApp, art: ArtRepository, open: (Screen) -> Unit) {
    // Loaded once per app instance. Null means still loading, and runCatching turns a failure into
    // a Warn message instead of a crash.
    val plan by produceState<Result<List<PlanSuggestion>>?>(null, app) {
        value = runCatching {
            app.planner.suggestions(app.database.sceneCompletions().completedSceneIds().toSet())
        }
    }
    Box(Modifier.fillMaxSize()) {
        // The key art is optional; without it only the Ink background shows under the column.
        art.menuKeyArt()?.let {
            Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Bottom arrangement stacks the title, the button and the suggestions against the lower
        // edge, over the art.
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Bottom) {
            Text("Drei Monate Hamburg", color = Paper, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = { open(Screen.Episodes) },
                colors = ButtonDefaults.buttonColors(containerColor = Accent),
                content = ButtonLabels.openEpisodes,
            )
            Spacer(Modifier.height(16.dp))
            plan?.onFailure { Text(it.message ?: it.toString(), color = Warn, fontSize = 13.sp) }
            plan?.getOrNull()?.forEach { suggestion ->
                val kind = if (suggestion.kind == "review") "повторение" else "новое"
                // listOfNotNull drops a null sceneTitle, so the subtitle is the kind alone, or
                // kind · title when both exist.
                ListRow(suggestion.label, listOfNotNull(kind, suggestion.sceneTitle).joinToString(" · "),
                    enabled = suggestion.sceneId != null) {
                    open(Screen.Player(suggestion.episodeId!!, suggestion.sceneId!!))
                }
            }
        }
    }
}

@Composable
private fun EpisodesScreen(app: TordavexApp, open: (Screen) -> Unit) {
    // Collected from the database flow with 0 until the first value, so the rejected card appears
    // only once a count above zero arrives.
    val rejected = app.database.learningEvents().rejectedCount().collectAsState(0)
    // Remembered per app, so the bundle is read once while this screen stays; a failure becomes a
    // single Warn item and the list stays empty.
    val episodes = remember(app) { runCatching { app.bundle.episodes() } }
    LazyColumn(Modifier.fillMaxSize().padding(20.dp)) {
        item { EpisodesHeader { open(Screen.Menu) }.apply { Content() } }
        if (rejected.value > 0) item { EpisodesRejectedCard(rejected).apply { Content() } }
        episodes.onFailure { error -> item { Text(error.message ?: error.toString(), color = Warn) } }
        // The subtitle counts the episode's scene ids.
        items(episodes.getOrDefault(emptyList())) { episode ->
            ListRow(episode.episodeId, "${episode.sceneIds.size} сцен(ы)") { open(Screen.Scenes(episode.episodeId)) }
        }
    }
}

@Composable
private fun ListRow(title: String, subtitle: String, enabled: Boolean = true, onOpen: () -> Unit) {
    // Modifier order matters here. The outer vertical padding lies outside both the background and
    // the click area, and the inner 14 dp lies inside them. enabled = false keeps the look but
    // ignores taps.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 5.dp).background(Quiet, RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onOpen).padding(14.dp),
    ) {
        Text(title, color = Paper, fontSize = 18.sp)
        Text(subtitle, color = Muted, fontSize = 13.sp)
    }
}

@Composable
private fun ScenesScreen(app: TordavexApp, episodeId: String, open: (Screen) -> Unit) {
    // Starts empty, so no scene shows as done until the query returns; coming back from the player
    // re-enters this screen and runs the query again.
    val completed by produceState(emptySet<String>(), episodeId) {
        value = app.database.sceneCompletions().completedSceneIds().toSet()
    }
    // Keyed by episodeId, so a different episode reloads its scene list.
    val scenes = remember(episodeId) { runCatching { app.bundle.scenes(episodeId) } }
    Column(Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState())) {
        Row {
            TextButton(onClick = { open(Screen.Menu) }, content = ButtonLabels.backToMenu)
            TextButton(onClick = { open(Screen.Episodes) }, content = ButtonLabels.backToEpisodes)
        }
        Text(episodeId, color = Paper, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        scenes.onFailure { Text(it.message ?: it.toString(), color = Warn) }
        scenes.getOrDefault(emptyList()).forEach { scene ->
            val done = scene.sceneId in completed
            // A completed scene shows the done mark in place of its learning context.
            ListRow(scene.titleRu, if (done) "✓ пройдена" else scene.learningContext) {
                open(Screen.Player(episodeId, scene.sceneId))
            }
        }
    }
}

/** Plays [fd] to its end at [speed]; the descriptor is closed once the player holds it. */
private suspend fun play(fd: AssetFileDescriptor, speed: Float) {
    // A new player is made for each call. The finally releases it on completion, on an exception
    // and on cancellation, which also stops the sound when the calling effect restarts.
    val player = MediaPlayer()
    try {
        // The offset and length select this clip's bytes within the asset's file.
        fd.use { player.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        // prepare blocks until the source is ready, and the speed is set only after it.
        player.prepare()
        player.playbackParams = PlaybackParams().setSpeed(speed)
        // Suspends until the completion listener fires; if playback never completes, only
        // cancellation ends the wait.
        suspendCancellableCoroutine { done ->
            player.setOnCompletionListener { done.resume(Unit) }
            player.start()
        }
    } finally {
        player.release()
    }
}

@Composable
private fun PlayerScreen(app: TordavexApp, art: ArtRepository, screen: Screen.Player, open: (Screen) -> Unit) {
    // A new store for each Screen.Player value, so moving to another scene gets a fresh ViewModel,
    // and clearing the store on dispose ends the old one.
    val store = remember(screen) { ViewModelStore() }
    DisposableEffect(store) { onDispose { store.clear() } }
    val model = remember(store) {
        val factory = viewModelFactory { initializer { ScenePlayerViewModel(app, screen.episodeId, screen.sceneId) } }
        ViewModelProvider(store, factory)[ScenePlayerViewModel::class.java]
    }
    val state by model.state.collectAsState()
    // One capture per model, stopped when this screen leaves composition.
    val capture = remember(model) { VoiceCapture(app) }
    DisposableEffect(capture) { onDispose { capture.stop() } }
    // These four states are recreated with the model, so nothing from an earlier scene's capture
    // carries over.
    val pendingScene = remember(model) { mutableStateOf(false) }
    val pendingSetter = remember(model) { mutableStateOf<String?>(null) }
    val pendingTakeover = remember(model) { mutableStateOf<SceneSetter?>(null) }
    val userSpeaking = remember(model) { mutableStateOf(false) }
    // Built once per model from the same states onToggle takes; it is called with true to start
    // and false to finish a capture, matching onToggle's voiceState.
    val toggle = remember(model) {
        MainActivityToggleLambda(model, capture, pendingScene, pendingSetter, pendingTakeover, userSpeaking)
    }
    // Abandons a capture from the UI: it drops any intro takeover, stops the capture and clears
    // the speaking flag and partial text. pendingScene is left false, so no waiting mark appears.
    val cancel = {
        pendingTakeover.value = null
        capture.stop()
        userSpeaking.value = false
        pendingSetter.value = null
    }
    // Tied to this composable, so intro example playback launched with it is cancelled when the
    // player screen goes away.
    val scope = rememberCoroutineScope()
    // Any new state means the scene has answered, so the waiting mark set in onToggle is removed.
    LaunchedEffect(state) { pendingScene.value = false }

    // The queued NPC lines play one after another; a line without playable audio is passed over.
    LaunchedEffect(state.queue, state.queueIndex, state.playbackSpeed) {
        // An index past the end of the queue means nothing is left to play.
        val line = state.queue.getOrNull(state.queueIndex) ?: return@LaunchedEffect
        // Cancellation is not caught here, so when a key changes mid-line the interrupted line is
        // not reported as finished; the restarted effect handles the new index or speed.
        try {
            play(model.audioFdFor(line.lineId), state.playbackSpeed)
        } catch (_: IOException) {
        }
        model.onLineFinished()
    }

    Box(Modifier.fillMaxSize()) {
        // The background and the portrait are both optional; a missing bitmap leaves the Ink
        // backdrop.
        art.background(state.locationId)?.let {
            Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        state.speakerOnScreen?.let { art.characterPortrait(it) }?.let {
            // The speaker's name also serves as the portrait's content description.
            Image(it.asImageBitmap(), state.speakerOnScreen, Modifier.align(Alignment.TopCenter).padding(top = 64.dp).size(140.dp))
        }
        Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { open(Screen.Scenes(screen.episodeId)) }, content = ButtonLabels.backToScenes)
                Text(state.titleRu, color = Paper, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            state.error?.let { Text(it, color = Warn, fontSize = 14.sp) }
            Spacer(Modifier.height(160.dp))
            Subtitles(state) { model.cycleSubtitles() }
            // Replay is offered only after an NPC has spoken and while the scene is unfinished;
            // the slow button passes 0.72 as the speed.
            if (state.lastNpcLine != null && !state.finished) {
                Row {
                    TextButton(onClick = { model.replayLastLine() }, content = ButtonLabels.replayLine)
                    TextButton(onClick = { model.replayLastLine(0.72f) }, content = ButtonLabels.replayLineSlowly)
                }
            }
            val intro = state.intro
            // An active intro replaces the awaiting controls entirely.
            if (intro != null) {
                // onPlay does nothing when the construction has no clip, and it plays at speed 1
                // whatever the scene's playback speed is. onSpeak sets the takeover before
                // starting, so onToggle sends the final transcript to onIntroSpeech instead of the
                // scene.
                IntroCard(intro, model, userSpeaking.value, pendingSetter.value,
                    onPlay = { model.introAudioFd(intro.constructionId)?.let { scope.launch { play(it, 1f) } } },
                    onSpeak = {
                        pendingTakeover.value = SceneSetter { t, confident -> model.onIntroSpeech(t, confident) }
                        toggle(true)
                    },
                    onDone = { toggle(false) }, onCancel = cancel)
            } else when (state.awaiting) {
                // While a capture runs, the Speaking row replaces the start button; the ladder
                // options below stay available in both cases.
                Awaiting.SPEECH -> {
                    state.frameHint?.let { Text(it, color = Muted, fontSize = 16.sp) }
                    state.lastEvaluation?.let { EvaluationText(it) }
                    if (userSpeaking.value) {
                        Speaking(pendingSetter.value, onDone = { toggle(false) }, onCancel = cancel)
                    } else {
                        // Shown between the final transcript and the scene's next state.
                        if (pendingScene.value) Text("…", color = Muted, fontSize = 17.sp)
                        Button(
                            onClick = { toggle(true) },
                            colors = ButtonDefaults.buttonColors(containerColor = Accent),
                            content = ButtonLabels.startSpeaking,
                        )
                    }
                    state.ladderOptions.forEach { option ->
                        Button(onClick = { model.onLadderOption(option) }, colors = ButtonDefaults.buttonColors(containerColor = Quiet)) {
                            OptionLabel(option).apply { Content() }
                        }
                    }
                }
                Awaiting.CHOICE -> state.choices.forEach { choice ->
                    Button(onClick = { model.onChoice(choice.choiceId) }, colors = ButtonDefaults.buttonColors(containerColor = Quiet)) {
                        OptionLabel(choice.label).apply { Content() }
                    }
                }
                Awaiting.ACTION -> FlowRow {
                    state.actionTargets.forEach { target ->
                        Button(onClick = { model.onActionTarget(target) }, colors = ButtonDefaults.buttonColors(containerColor = Accent)) {
                            Text(target, color = Paper)
                        }
                    }
                }
                // The next scene is the entry after the current one in the bundle's list. With
                // scenes [a, b, c], b gives index 1 + 1 = 2 and opens c. From c, index 3 is out of
                // range, so the scene list opens. If the current id is missing, -1 + 1 opens the
                // first scene.
                Awaiting.DONE -> Button(
                    onClick = {
                        val scenes = app.bundle.scenes(screen.episodeId)
                        val next = scenes.getOrNull(scenes.indexOfFirst { it.sceneId == screen.sceneId } + 1)
                        open(next?.let { Screen.Player(screen.episodeId, it.sceneId) } ?: Screen.Scenes(screen.episodeId))
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Accent),
                    content = ButtonLabels.nextScene,
                )
                // No controls while NPC lines play.
                Awaiting.NPC -> Unit
            }
        }
    }
}

@Composable
private fun Subtitles(state: SceneUiState, onCycle: () -> Unit) {
    val playing = state.queue.getOrNull(state.queueIndex)
    // AUTO shows a line only while it plays, ON falls back to the last NPC line between lines, and
    // OFF shows none.
    val line = when (state.subtitleMode) {
        SubtitleMode.AUTO -> playing
        SubtitleMode.ON -> playing ?: state.lastNpcLine
        SubtitleMode.OFF -> null
    }
    line?.let {
        Column(Modifier.fillMaxWidth().background(Color(0xCC14181D), RoundedCornerShape(10.dp)).padding(12.dp)) {
            Text(it.speaker, color = Muted, fontSize = 13.sp)
            Text(it.text, color = Paper, fontSize = 18.sp)
        }
    }
    // The button label names the current mode; the order in which the modes cycle is left to the
    // model.
    val mode = when (state.subtitleMode) {
        SubtitleMode.AUTO -> "авто"
        SubtitleMode.ON -> "вкл"
        SubtitleMode.OFF -> "выкл"
    }
    TextButton(onClick = onCycle) { Text("Субтитры: $mode", color = Muted, fontSize = 13.sp) }
}

@Composable
private fun EvaluationText(evaluation: EvaluationResult) {
    // Any outcome not listed gets the else message; accepted_recast appends repairStrategy, or
    // nothing when it is null.
    val text = when (evaluation.outcome) {
        "accepted" -> "Верно"
        "accepted_recast" -> "Понятно! Правильнее: ${evaluation.repairStrategy ?: ""}"
        "needs_repair" -> "Почти — попробуйте ещё раз"
        "no_input" -> "Ничего не слышно — попробуйте ещё раз"
        "asr_uncertain" -> "Не расслышала — повторите, пожалуйста"
        else -> "Не поняла — попробуйте по-другому"
    }
    // Both accepted outcomes get the green color, and every other outcome uses Warn.
    Text(text, color = if (evaluation.outcome.startsWith("accepted")) Color(0xFFB8E0C2) else Warn, fontSize = 15.sp)
}

@Composable
private fun Speaking(partial: String?, onDone: () -> Unit, onCancel: () -> Unit) {
    // A null or an empty partial both show the placeholder.
    Text(partial?.ifEmpty { "…" } ?: "…", color = Paper, fontSize = 17.sp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Button(onClick = onDone, colors = ButtonDefaults.buttonColors(containerColor = Accent), content = ButtonLabels.doneSpeaking)
        TextButton(onClick = onCancel, content = ButtonLabels.cancelSpeaking)
    }
}

@Composable
private fun IntroCard(
    intro: IntroUi,
    model: ScenePlayerViewModel,
    speaking: Boolean,
    partial: String?,
    onPlay: () -> Unit,
    onSpeak: () -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    // Reset for each construction, so a new intro starts as not yet listened.
    var listened by remember(intro.constructionId) { mutableStateOf(false) }
    // Playing marks the example as listened, which changes only the SPEAK step's button label.
    val replay = { listened = true; onPlay() }
    Card(colors = CardDefaults.cardColors(containerColor = Quiet), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            FlowRow { with(IntroSegmentsContent(intro)) { Content() } }
            Text(intro.example, color = Muted, fontSize = 15.sp, modifier = Modifier.padding(vertical = 8.dp))
            when (intro.step) {
                IntroStep.LISTEN -> {
                    // The play button is optional; continuing does not require having listened.
                    if (intro.audioAvailable) TextButton(onClick = replay, content = ButtonLabels.playExample)
                    Button(onClick = { model.onIntroListened() }, colors = ButtonDefaults.buttonColors(containerColor = Accent),
                        content = ButtonLabels.introContinue)
                    TextButton(onClick = { model.skipIntro() }, content = ButtonLabels.skipIntro)
                }
                IntroStep.ASSEMBLE -> {
                    intro.slotOptions.forEach { option ->
                        Button(onClick = { model.onIntroAssemble(option) }, colors = ButtonDefaults.buttonColors(containerColor = Accent)) {
                            OptionLabel(option).apply { Content() }
                        }
                    }
                    // The options stay enabled after a wrong pick, so the learner can try another
                    // one.
                    if (intro.assembleWrong) Text("Не то слово — попробуйте другое", color = Warn, fontSize = 14.sp)
                }
                IntroStep.SPEAK -> {
                    if (intro.audioAvailable) {
                        TextButton(onClick = replay, content = if (listened) ButtonLabels.replayExample else ButtonLabels.playExampleBeforeSpeaking)
                    }
                    // speaking is the screen's userSpeaking, so any running capture, not only one
                    // started for the intro, shows the Speaking row here.
                    if (speaking) {
                        Speaking(partial, onDone, onCancel)
                    } else {
                        Button(onClick = onSpeak, colors = ButtonDefaults.buttonColors(containerColor = Accent),
                            content = ButtonLabels.speakExample)
                    }
                    intro.speakFeedback?.let { Text(it, color = Paper, fontSize = 14.sp) }
                }
                IntroStep.CONFIRM -> {
                    // Feedback, if any, is shown above the continue button.
                    intro.speakFeedback?.let { Text(it, color = Paper, fontSize = 14.sp) }
                    Button(onClick = { model.onIntroConfirmed() }, colors = ButtonDefaults.buttonColors(containerColor = Accent),
                        content = ButtonLabels.introContinue)
                }
            }
        }
    }
}
