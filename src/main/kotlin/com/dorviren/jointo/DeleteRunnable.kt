package com.dorviren.jointo

/** Runs a pending delete's commit off the UI thread; a failure is dropped, like [runCommit]. */
internal class DeleteRunnable(private val d: PendingDelete) : Runnable {
    override fun run() { runCatching { d.commit() } }
}
