package com.tordavex.app.sync

/** Where the account session, the sync checkpoint and the story revision are kept. */
interface AuthStore {
    fun session(): StoredSession?
    fun save(session: StoredSession)
    fun checkpoint(): String?
    fun saveCheckpoint(value: String)
    fun storyRevision(): Int?
    fun saveStoryRevision(value: Int)
}
