/*
 * Checks the bundled content using the real asset files. BundleRepository must list episodes and
 * scenes, and return line text, audio and scene entry nodes, from the signed bundle.
 * BundleIntegrity must reject a scene file with one byte altered, or a checksum list whose
 * signature has one byte altered. A context with no assets must raise MissingBundleException with
 * its default message. asset() reads files from the source tree, so the byte checks mutate private
 * copies.
 */
package com.tordavex.app.content

import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import com.tordavex.app.TordavexApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundleTest {
    private val app: TordavexApp = ApplicationProvider.getApplicationContext()
    /**
     * The path is relative to the working directory, so these tests expect to run from the module
     * directory.
     */
    private fun asset(path: String) = File("src/main/assets/$path").readBytes()

    @Test
    fun signedBundleLoads() {
        val bundle = BundleRepository(app)
        assertEquals(listOf(EpisodeInfo("ep01", listOf("ep01_s01", "ep01_s02"))), bundle.episodes())
        assertEquals("Булочная на углу", bundle.scenes("ep01").first().titleRu)
        assertEquals("Guten Morgen! Was möchten Sie?", bundle.lineText("ep01_s01_l01"))
        // use closes the returned descriptor; a positive length shows the line's audio entry is
        // present and non-empty.
        bundle.audioFd("ep01_s01_l01").use { assertTrue(it.length > 0) }
        assertEquals("n1", bundle.loadScene("ep01", "ep01_s01").entryNode)
    }

    @Test
    fun changedSceneByteOrWrongSignatureIsCorrupt() {
        val checksumsBytes = asset("bundle/checksums.json")
        val checksums = BundleIntegrity.parseChecksums(checksumsBytes)
        val scene = asset("bundle/scenes/ep01/01_bakery.json")
        // The untouched bytes must pass first, so the later failure can come only from the single
        // altered byte.
        BundleIntegrity.verifyFile("scenes/ep01/01_bakery.json", scene, checksums)
        // Adding 1 and converting back with toByte wraps on overflow, so any original value yields
        // a different byte.
        scene[40] = (scene[40] + 1).toByte()
        assertThrows(BundleCorruptException::class.java) {
            BundleIntegrity.verifyFile("scenes/ep01/01_bakery.json", scene, checksums)
        }
        val signature = asset("bundle/signature.ed25519")
        val key = asset("content-signing.pub")
        BundleIntegrity.verifySignature(checksumsBytes, signature, key)
        // Only the signature changes; the checksum bytes and key stay the ones that verified a
        // line earlier.
        signature[0] = (signature[0] + 1).toByte()
        assertThrows(BundleCorruptException::class.java) {
            BundleIntegrity.verifySignature(checksumsBytes, signature, key)
        }
    }

    @Test
    fun absentBundleGivesItsMessage() {
        // An AssetManager built through its no-argument constructor by reflection is what the
        // wrapper's getAssets returns, so the repository never sees the application's assets.
        val empty = AssetManager::class.java.getDeclaredConstructor().newInstance()
        val bundle = BundleRepository(object : ContextWrapper(app) {
            override fun getAssets() = empty
        })
        val error = assertThrows(MissingBundleException::class.java) { bundle.episodes() }
        // The expected message comes from a freshly built exception, so the test holds whatever
        // the default message is.
        assertEquals(MissingBundleException().message, error.message)
    }
}
