package com.tordavex.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo.DetailedState
import android.net.NetworkInfo.State
import android.speech.RecognitionService
import com.tordavex.stubs.AccountServer
import com.tordavex.stubs.AndroidKeyStoreStandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.util.DataSource

/**
 * The host's part of running the app in Robolectric, before the app's own code runs: the keystore
 * stand-in, the sync host pointed at the account-server replacement on loopback, a speech
 * recognition service, media info for every audio source, a connected network, and the microphone
 * permission granted as by a user who tapped "Allow".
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
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED),
        )
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        connectivity.setNetworkCapabilities(manager.activeNetwork, capabilities)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** How long every clip plays under the media player shadow. */
    const val AUDIO_MILLIS = 400
}
