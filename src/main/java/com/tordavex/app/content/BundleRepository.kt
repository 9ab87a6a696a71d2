/*
 * Serves scene, curriculum, locale, alignment and audio content from the app's assets under
 * bundle/, checking each file against a signed checksum table the first time it is read. The first
 * content read builds the checksums map, which runs the signature check over checksums.json. After
 * a path passes its check, verifiedFiles records it so later reads skip hashing. Lazy properties
 * parse locale, curriculum and scene folders once, and sceneIndex groups scene metadata by episode
 * folder for episodes, scenes and loadScene.
 */
package com.tordavex.app.content

import android.content.Context
import android.content.res.AssetFileDescriptor
import com.tordavex.core.model.SceneDocument
import com.tordavex.core.runtime.ConstructionInfo
import com.tordavex.core.runtime.deriveIntentMarkers
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Чтение контента из проверенного бандла.
 * Каждый файл проверяется по checksums.json перед первым чтением, а аудио
 * отдаётся асету напрямую — без распаковки во внутреннее хранилище.
 */
class BundleRepository(private val context: Context) {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * verifySignature is called before the table is parsed. A missing checksum, signature or
     * public key asset raises MissingBundleException through rawAsset.
     */
    private val checksums: Map<String, String> by lazy {
        val checksumsBytes = rawAsset("bundle/checksums.json")
        BundleIntegrity.verifySignature(
            checksumsBytes,
            rawAsset("bundle/signature.ed25519"),
            rawAsset("content-signing.pub"),
        )
        BundleIntegrity.parseChecksums(checksumsBytes)
    }

    /**
     * Keys are paths relative to bundle/, for example audio/x.mp3, and the value is only a
     * presence flag. Two threads can both hash the same file before either records it, which only
     * repeats the work.
     */
    private val verifiedFiles = ConcurrentHashMap<String, Boolean>()

    /**
     * Every value must be a JSON primitive, otherwise jsonPrimitive throws while the map is built.
     */
    private val locale: Map<String, String> by lazy {
        val obj = json.parseToJsonElement(readAsset("bundle/locales/ru-RU.json")).jsonObject
        obj.entries.associate { (key, value) -> key to value.jsonPrimitive.content }
    }

    /** Документы constructions/curriculum.json. */
    val constructionDocs: List<JsonObject> by lazy {
        json.parseToJsonElement(readAsset("bundle/constructions/curriculum.json"))
            .jsonArray.map { it.jsonObject }
    }

    val intentMarkers: Map<String, List<String>> by lazy {
        deriveIntentMarkers(constructionDocs)
    }

    /**
     * curriculum.json is parsed a second time here instead of reusing constructionDocs, but its
     * hash is not checked again because verifiedFiles already holds the path. If an id appears
     * twice, associate keeps the last entry.
     */
    val constructions: Map<String, ConstructionInfo> by lazy {
        json.parseToJsonElement(readAsset("bundle/constructions/curriculum.json"))
            .jsonArray.associate { element ->
                val obj = element.jsonObject
                val id = obj.getValue("id").jsonPrimitive.content
                id to ConstructionInfo(
                    obj.getValue("accepted_variants").jsonArray
                        .map { it.jsonPrimitive.content },
                    obj.getValue("common_errors").jsonArray.map {
                        val err = it.jsonObject
                        err.getValue("pattern").jsonPrimitive.content to
                            err.getValue("repair_strategy").jsonPrimitive.content
                    },
                )
            }
    }

    private val sceneIndex: Map<String, List<SceneInfo>> by lazy {
        // Folder names are sorted as strings, so ep10 comes before ep2. A null or empty listing
        // means the bundle is absent.
        val episodeDirs = context.assets.list("bundle/scenes")?.sorted()
            ?: throw MissingBundleException()
        if (episodeDirs.isEmpty()) throw MissingBundleException()
        episodeDirs.associateWith { episodeId ->
            (context.assets.list("bundle/scenes/$episodeId") ?: emptyArray())
                .sorted()
                .map { fileName ->
                    val obj = json.parseToJsonElement(
                        readAsset("bundle/scenes/$episodeId/$fileName")
                    ).jsonObject
                    val sceneId = obj.getValue("scene_id").jsonPrimitive.content
                    SceneInfo(
                        sceneId = sceneId,
                        episodeId = episodeId,
                        titleRu = obj["title_key"]?.jsonPrimitive?.content?.let { locale[it] } ?: sceneId,
                        learningContext = obj.getValue("learning_context").jsonPrimitive.content,
                        fileName = fileName,
                        targetConstructions = obj["target_constructions"]?.jsonArray
                            ?.map { it.jsonPrimitive.content } ?: emptyList(),
                    )
                }
        }
    }

    /**
     * Only FileNotFoundException becomes MissingBundleException, and other IOExceptions propagate.
     */
    private fun rawAsset(path: String): ByteArray = try {
        context.assets.open(path).use { it.readBytes() }
    } catch (e: FileNotFoundException) {
        throw MissingBundleException()
    }

    /**
     * The bytes are read on every call, but the hash is checked only on the first call per path.
     * relativePath is both the checksum key and the cache key.
     */
    private fun verifiedAsset(relativePath: String): ByteArray {
        val data = rawAsset("bundle/$relativePath")
        if (!verifiedFiles.containsKey(relativePath)) {
            BundleIntegrity.verifyFile(relativePath, data, checksums)
            verifiedFiles[relativePath] = true
        }
        return data
    }

    /**
     * associateWith builds a LinkedHashMap, so episodes keep the sorted folder order.
     */
    fun episodes(): List<EpisodeInfo> =
        sceneIndex.map { (episodeId, scenes) -> EpisodeInfo(episodeId, scenes.map { it.sceneId }) }

    fun scenes(episodeId: String): List<SceneInfo> =
        sceneIndex[episodeId] ?: throw IllegalArgumentException("no episode $episodeId")

    /**
     * The scene is found by its scene_id field, not its file name, and the file is read and parsed
     * again on every call.
     */
    fun loadScene(episodeId: String, sceneId: String): SceneDocument {
        val info = scenes(episodeId).find { it.sceneId == sceneId }
            ?: throw IllegalArgumentException("episode $episodeId has no scene $sceneId")
        return SceneDocument.parse(readAsset("bundle/scenes/$episodeId/${info.fileName}"))
    }

    /** Ключ локали → русский текст из бандла; если ключа нет — сам ключ. */
    fun localeText(key: String): String = locale[key] ?: key

    /** Текст реплики по line_id — из alignment-файла. */
    fun lineText(lineId: String): String {
        val alignment = json.parseToJsonElement(
            readAsset("bundle/alignments/$lineId.alignment.json")
        ).jsonObject
        return alignment.getValue("text").jsonPrimitive.content
    }

    /**
     * Дескриптор аудио для реплики — прямо из asset без распаковки.
     * Хеш проверяется при первом обращении; последующие вызовы повторно
     * не хешируют уже доказанно неизменный файл.
     */
    @Throws(IOException::class)
    fun audioFd(lineId: String): AssetFileDescriptor {
        // On the first call the whole mp3 is read into memory to hash it. openFd works only on
        // assets stored uncompressed in the APK.
        val relative = "audio/$lineId.mp3"
        if (!verifiedFiles.containsKey(relative)) {
            BundleIntegrity.verifyFile(relative, rawAsset("bundle/$relative"), checksums)
            verifiedFiles[relative] = true
        }
        return context.assets.openFd("bundle/$relative")
    }

    /**
     * Stripping the prefix lets callers pass full asset paths while the checksum keys stay
     * relative, so bundle/locales/ru-RU.json is checked as locales/ru-RU.json.
     */
    private fun readAsset(path: String): String = verifiedAsset(path.removePrefix("bundle/")).decodeToString()
}
