/*
 * Persists the signed-in session, a sync checkpoint string and a story revision number in the
 * encrypted preferences file "tordavex-auth". Nothing is held in fields beyond the preferences
 * handle. Each getter reads its keys afresh and returns null when they were never written.
 */
package com.tordavex.app.sync

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class KeystoreAuthStore(context: Context) : AuthStore {
    /**
     * Key names are encrypted deterministically with AES256-SIV so lookups by name still work,
     * while values use AES256-GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context, "tordavex-auth",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * A missing key makes its elvis return leave the whole method, so a session comes back only
     * when all four strings are stored.
     */
    override fun session(): StoredSession? {
        return StoredSession(
        userId = prefs.getString("user_id", null) ?: return null,
        deviceId = prefs.getString("device_id", null) ?: return null,
        accessToken = prefs.getString("access_token", null) ?: return null,
        refreshToken = prefs.getString("refresh_token", null) ?: return null,
    )
    }

    /**
     * All four keys go through one editor, and apply() commits them together in memory before
     * writing to disk in the background.
     */
    override fun save(session: StoredSession) {
        prefs.edit()
            .putString("user_id", session.userId)
            .putString("device_id", session.deviceId)
            .putString("access_token", session.accessToken)
            .putString("refresh_token", session.refreshToken)
            .apply()
    }

    override fun checkpoint(): String? = prefs.getString("sync_checkpoint", null)

    override fun saveCheckpoint(value: String) {
        prefs.edit().putString("sync_checkpoint", value).apply()
    }

    // A negative stored value (the -1 default) means no revision has been saved yet.
    override fun storyRevision(): Int? = prefs.getInt("story_revision", -1).takeIf { it >= 0 }

    /**
     * A negative value would read back as null from storyRevision.
     */
    override fun saveStoryRevision(value: Int) {
        prefs.edit().putInt("story_revision", value).apply()
    }
}
