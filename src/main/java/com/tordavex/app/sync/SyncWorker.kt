/*
 * Runs the app's event syncer as background work under WorkManager. enqueue schedules a one-shot
 * request that waits for a connected network. doWork calls eventSyncer.sync and reports success,
 * or retry on IOException.
 */
package com.tordavex.app.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.tordavex.app.TordavexApp
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Pushes pending events when a network is available; safe to enqueue repeatedly. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // The cast assumes the application class is TordavexApp; any other Application subclass
        // throws ClassCastException here.
        val application = applicationContext as TordavexApp
        return try {
            application.eventSyncer.sync()
            Result.success()
        } catch (e: IOException) {
            // A retry is rescheduled using the backoff set in enqueue: about 30 seconds first,
            // then doubling on each later attempt.
            Result.retry()
        }
    }

    companion object {
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // A fixed unique name with KEEP leaves any pending or running sync in place and drops
            // the new request, so repeated calls never stack duplicates.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "learning-event-sync",
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
