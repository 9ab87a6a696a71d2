package com.tordavex.app

import android.app.Application
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.speech.RecognitionService
import com.tordavex.stubs.AccountServer
import com.tordavex.stubs.AndroidKeyStoreStandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The host's part of running the app in Robolectric, before the app's own code runs: the keystore
 * stand-in, the sync host pointed at the account-server replacement on loopback, a speech
 * recognition service, and media info for every audio source.
 */
object RobolectricHost {
    fun install(app: Application, server: AccountServer = AccountServer.shared) {
        AndroidKeyStoreStandIn.install()
        System.setProperty("tordavex.sync.host", server.url)
        val recognizer = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = app.packageName; name = "HostRecognitionService" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), recognizer)
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(AUDIO_MILLIS, 0) }
    }

    /** How long every clip plays under the media player shadow. */
    const val AUDIO_MILLIS = 400
}
