/*
 * Drives the main activity end to end under Robolectric with the Compose test APIs. It covers menu
 * suggestions, the episodes list, scene playback through simulated speech, the repair ladder,
 * intro steps and checkpoint resume, and afterwards checks the database and WorkManager. Room's
 * disk-IO tasks and the test's own screen work share one ReentrantLock, so waitFor idles the main
 * looper and inspects the tree only while holding it. The order-0 rule installs the locking
 * executor and takes the lock before the activity starts. host() releases the lock once the test
 * host and synchronous WorkManager are ready, and closing() takes it back so teardown runs under
 * it.
 */
package com.tordavex.app

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.tordavex.app.player.TeachingContent
import com.tordavex.core.database.LearningEventEntity
import java.time.Duration
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    /**
     * Held by each Room task while it runs, and by the test while the activity starts or closes and
     * while it drives the screen. The test's effect dispatcher resumes a composable's query where
     * Room finished it, so that screen is recomposed and measured on Room's thread; the lock keeps
     * this apart from the test's own frames.
     */
    private val ui = ReentrantLock()

    /** Wraps the activity's whole life, so that its first and last queries wait for [ui] too. */
    @get:Rule(order = 0) val roomWaitsForTheTest = object : ExternalResource() {
        override fun before() {
            ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
                // Every disk-IO task Room posts runs inside ui.withLock. Such a task waits while
                // the test thread holds the lock, and the test waits while the task runs.
                override fun executeOnDiskIO(runnable: Runnable) = super.executeOnDiskIO { ui.withLock { runnable.run() } }
            })
            // The test thread holds this lock until host() unlocks it. The lock taken again in
            // closing() is balanced by the unlock in after(), so each lock has exactly one
            // matching unlock on the same thread.
            ui.lock()
        }

        override fun after() {
            // Passing null restores ArchTaskExecutor's default delegate, so later tests in the
            // same process do not keep routing tasks through this test's lock.
            ArchTaskExecutor.getInstance().setDelegate(null)
            ui.unlock()
        }
    }

    /**
     * With order 1, the activity rule runs inside the lock rule. The activity is therefore
     * launched after the delegate and lock are in place and finished before they are removed.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This getter is evaluated on each access and is valid only once the compose rule has launched
     * the activity.
     */
    private val app get() = compose.activity.application as TordavexApp

    @Before
    fun host() {
        RobolectricHost.install(app)
        // SynchronousExecutor runs WorkManager's internal tasks inline, so work enqueued by the
        // app is visible to getWorkInfosForUniqueWork without waiting.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Released last, after the host and WorkManager are set up; from here Room's queued
        // queries may run.
        ui.unlock()
    }

    @After
    fun closing() = ui.lock()

    /**
     * With substring matching, a label inside longer text also counts. fetchSemanticsNodes returns
     * an empty list instead of failing when nothing matches, which lets this serve as a polling
     * check.
     */
    private fun shown(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits, letting audio and the database run between looks, until [text] is on the screen. */
    private fun waitFor(text: String) {
        // The 15-second deadline is measured in monotonic nanoseconds, so wall-clock changes do
        // not affect it.
        val end = System.nanoTime() + Duration.ofSeconds(15).toNanos()
        // Each round advances the main looper by 100 ms of simulated time and checks the tree
        // under the lock. It then drops the lock for 10 ms of real time, so Room tasks blocked on
        // ui can finish and publish their results.
        while (!ui.withLock { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); shown(text) }) {
            // On timeout the whole semantics tree is printed, so the failure shows what was on
            // screen instead of the expected text.
            if (System.nanoTime() > end) throw AssertionError("\"$text\" not shown in:\n" + compose.onRoot().printToString())
            Thread.sleep(10)
        }
    }

    private fun tap(text: String, substring: Boolean = false) {
        waitFor(text)
        // The click is sent as a semantics action rather than a touch. With substring false, the
        // text must match exactly, and onNodeWithText fails if more than one node matches.
        ui.withLock { compose.onNodeWithText(text, substring).performSemanticsAction(SemanticsActions.OnClick) }
    }

    /** Answers aloud: the recogniser started by the button streams [partial], if any, then delivers [transcript]. */
    private fun say(transcript: String, button: String = "Ответить по-немецки", partial: String? = null) {
        tap(button)
        ui.withLock {
            // Waiting for idle lets the click's recomposition and recogniser start finish, so
            // getLatestSpeechRecognizer returns the recogniser this tap started rather than one
            // from an earlier answer.
            compose.waitForIdle()
            val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            // When a partial is given, it is delivered before the final results, so the screen
            // sees a heard word first.
            partial?.let { recognizer.triggerOnPartialResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(it)) }) }
            val results = Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(transcript))
                // A single confidence of 0.9 is paired with the one transcript. An empty
                // transcript still sends this bundle, which aHeardWordOutlastsAnEmptyFinalResult
                // relies on.
                putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(0.9f))
            }
            recognizer.triggerOnResults(results)
        }
    }

    /** Opens the Episodes screen once the Menu has its plan (which moves the button). */
    private fun episodes() {
        waitFor("Ich hätte gern {item}")
        tap("Эпизоды")
    }

    private fun openBakery() {
        episodes()
        tap("ep01")
        tap("Булочная на углу")
    }

    @Test
    fun menuSuggestionOpensItsScene() {
        waitFor("Ich hätte gern {item}")
        tap("Булочная на углу", substring = true)
        waitFor("Я её знаю")
        assertTrue(shown("Булочная на углу"))
    }

    @Test
    fun episodesListRejectedEventsAndLeadToThePlayer() {
        runBlocking {
            val payload = """{"event_id":"e1","construction_id":"cx","outcome":"asr_uncertain","occurred_at":"2026-01-01T00:00:00Z"}"""
            app.database.learningEvents().insert(LearningEventEntity("e1", "local", "cx", "recognition", "asr_uncertain", "2026-01-01T00:00:00Z", payload))
            app.database.learningEvents().markRejected("e1", "bad")
        }
        episodes()
        waitFor("1 событий обучения отклонено")
        tap("ep01")
        waitFor("Соседка на лестнице")
        tap("Булочная на углу")
        waitFor("Я её знаю")
        // Back is dispatched through the activity's dispatcher, as a system back press would be.
        // The test then expects the scene list shown before the scene opened.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Соседка на лестнице")
        tap("Меню")
        waitFor("Ich komme aus {city}")
    }

    @Test
    fun episodePlaysThroughSpeechChoiceAndAction() {
        openBakery()
        tap("Я её знаю →")
        say("Ähm, ich hätte gern ein Brötchen")
        tap("Наличными")
        tap("Сцена пройдена — дальше")
        waitFor("Я её знаю")
        tap("Я её знаю →")
        tap("Субтитры: авто")
        // The story state of the first scene chose this greeting.
        waitFor("Frische Brötchen")
        say("Ich komme aus Kasan")
        tap("door")
        waitFor("Сцена пройдена")
        // Both scenes must be recorded as completed; comparing sets ignores the order the DAO
        // returns them in.
        val done = runBlocking { app.database.sceneCompletions().completedSceneIds() }
        assertEquals(setOf("ep01_s01", "ep01_s02"), done.toSet())
    }

    @Test
    fun repeatedRepairsClimbTheAssistedLadder() {
        openBakery()
        tap("Я её знаю →")
        // The test expects three wrong answers to bring up the gapped sentence, and two more to
        // offer the full sentence as a choice, which is then tapped.
        repeat(3) { say("Guten Tag") }
        waitFor("Ich hätte gern ____")
        repeat(2) { say("Guten Tag") }
        tap("Ich hätte gern eine Brezel")
        waitFor("Картой")
        // This separately checks that an empty accepted_variants array yields no ladder options.
        assertEquals(emptyList<String>(), TeachingContent.ladderOptions(buildJsonObject { put("accepted_variants", JsonArray(emptyList())) }))
    }

    @Test
    fun aHeardWordOutlastsAnEmptyFinalResult() {
        openBakery()
        tap("Я её знаю →")
        // Only a partial word arrives, and the final transcript is empty. The test passes once the
        // repair prompt quoted on the next line appears.
        say("", partial = "Brötchen")
        waitFor("Не поняла — попробуйте по-другому")
    }

    @Test
    fun introRunsItsStepsAndRecordsEvents() {
        openBakery()
        tap("Послушать")
        tap("Понятно, дальше")
        // The wrong word is tapped first, so the test sees the intro's wrong-choice message before
        // giving the right word.
        tap("eine Brezel")
        waitFor("Не то слово")
        tap("ein Brötchen")
        say("Ich hätte gern ein Brötchen", button = "Повторить вслух")
        tap("Понятно, дальше")
        waitFor("Ответить по-немецки")
        // Events are written asynchronously, so the test polls for exactly two payloads, one per
        // recorded step, before checking their types.
        compose.waitUntil(5_000) { runBlocking { app.database.learningEvents().allPayloads().size == 2 } }
        val payloads = runBlocking { app.database.learningEvents().allPayloads() }
        assertTrue(payloads.any { "\"event_type\":\"recognition\"" in it })
        assertTrue(payloads.any { "\"event_type\":\"prompted_production\"" in it })
        // The unique work named "learning-event-sync" must have been enqueued by recording the
        // events.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("learning-event-sync").get().isNotEmpty())
    }

    @Test
    fun reopenedSceneResumesAtItsCheckpoint() {
        openBakery()
        tap("Я её знаю →")
        say("Ich möchte eine Brezel")
        waitFor("Картой")
        // The checkpoint row is written asynchronously, so the test waits for it before leaving
        // the scene; only then can reopening resume at the choice instead of the entry.
        compose.waitUntil(5_000) { runBlocking { app.database.sceneCheckpoints().forScene("ep01_s01") != null } }
        tap("Эпизоды")
        tap("Булочная на углу")
        waitFor("Картой")
        assertTrue(shown("Наличными"))
    }
}
