package com.tordavex.app.learning

import android.content.Context
import android.content.res.AssetFileDescriptor
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Примеры на карточке из JSON-бандла.
 * Аудио произношения: assets/learning/construction-audio/<id>.mp3 —
 * asset появляется добавлением файла, без дополнительного кода.
 */
class TeachingAssets(private val context: Context) {

    /**
     * Loaded once on first access. Every value must be a JSON primitive; any other value throws.
     */
    val examples: Map<String, String> by lazy {
        val text = context.assets.open("learning/construction_examples.json")
            .bufferedReader().use { it.readText() }
        Json.parseToJsonElement(text).jsonObject.mapValues { it.value.jsonPrimitive.content }
    }

    /** null — если аудио для конструкции ещё не записано (asset нет). */
    @Throws(IOException::class)
    fun audioFd(constructionId: String): AssetFileDescriptor? = try {
        // openFd works only on assets stored uncompressed. The caller owns the returned descriptor
        // and must close it.
        context.assets.openFd("learning/construction-audio/$constructionId.mp3")
    } catch (_: FileNotFoundException) {
        // Only a missing asset maps to null; other IOExceptions propagate.
        null
    }
}
