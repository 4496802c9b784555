package com.syvotia.core.ai

import java.io.IOException

/** Cooperative-cancellation handle. Callers poll [isCancelled]; an abort callback bound with [attach]
 * is fired when [cancel] is called. */
class CancelToken {
    /**
     * Volatile so pollers can read the flag without taking the lock.
     */
    @Volatile
    var isCancelled: Boolean = false
        private set
    private var abort: (() -> Unit)? = null

    /** Mark cancelled and fire the attached abort, if any, ignoring its failures. Synchronized so a
     * cancel() racing attach() is never lost: late binders see the flag; earlier ones are captured here
     * and invoked once. */
    fun cancel() {
        // Taking and clearing abort under the lock fires it at most once. It runs outside the
        // lock.
        val a = synchronized(this) { isCancelled = true; abort.also { abort = null } }
        runCatching { a?.invoke() }
    }

    /** Bind [onAbort] so that [cancel] fires it. If [cancel] already happened, [onAbort] is fired right
     * away and an IOException is thrown. */
    @Throws(IOException::class)
    fun attach(onAbort: () -> Unit) {
        // Checking the flag and binding in one critical section leaves no gap for cancel.
        val already = synchronized(this) { if (isCancelled) true else { abort = onAbort; false } }
        if (already) {
            runCatching { onAbort() }
            throw IOException("cancelled")
        }
    }

    fun detach() { synchronized(this) { abort = null } }
}
