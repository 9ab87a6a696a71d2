package com.tordavex.app.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Child speech input through the platform speech recogniser.
 */
class VoiceCapture(private val context: Context) {

    val available: Boolean get() = SpeechRecognizer.isRecognitionAvailable(context)

    private var recognizer: SpeechRecognizer? = null
    private var lastPartial: String = ""
    private var delivered = false

    /**
     * Start a capture. `onPartial` streams interim results so the UI can show
     * what the child is saying while they speak. `onResult` fires once with the
     * final transcript + an unclear flag; `onLevel` reports a normalised 0..1
     * mic energy for the waveform. Unavailable devices resolve unclear + empty.
     */
    fun start(
        onPartial: (String) -> Unit,
        onResult: (transcript: String, unclear: Boolean) -> Unit,
        onLevel: (Float) -> Unit = {},
    ) {
        stop()
        lastPartial = ""
        delivered = false
        if (!available) {
            onResult("", true)
            return
        }
        val sr = SpeechRecognizer.createSpeechRecognizer(context)
        recognizer = sr
        sr.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}

            override fun onResults(results: Bundle) {
                if (delivered) return
                delivered = true
                val lists = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                val scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)
                val top = lists?.firstOrNull().orEmpty()
                // Prefer whichever of final vs streamed partial has more words.
                val transcript = if (wordCount(top) >= wordCount(lastPartial)) top else lastPartial
                // A negative confidence counts as unclear; missing scores count as confident.
                val top1 = scores?.firstOrNull() ?: 1.0f
                val unclear = top1 < 0f || top1 < 0.45f
                onResult(transcript, unclear)
                stop()
            }

            override fun onPartialResults(partialResults: Bundle) {
                val list = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                val text = list?.firstOrNull()?.takeIf { it.isNotBlank() } ?: return
                lastPartial = text
                onPartial(text)
            }

            override fun onError(error: Int) {
                if (delivered) return
                delivered = true
                onResult(lastPartial, true)
                stop()
            }

            override fun onRmsChanged(rmsdB: Float) {
                // RMS roughly -2..10 dB; map to 0..1 for the waveform.
                onLevel(((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
            }
        })
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "")  // engine default
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            // Generous silence and minimum-length windows before the engine ends the input.
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 3000)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 3000)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 9000)
        }
        sr.startListening(intent)
    }

    /** Ask the recogniser to finish now and deliver whatever it has heard so far. */
    fun finish() {
        recognizer?.stopListening()
    }

    fun stop() {
        recognizer?.destroy()
        recognizer = null
    }

    private fun wordCount(s: String) = s.split(Regex("\\s+")).count { it.isNotEmpty() }
}
