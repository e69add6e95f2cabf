/*
 * Stand-in for Google Play services' Task and Tasks: the Identity stand-in answers at once, so a
 * Task holds its result already and await returns it.
 */
package com.google.android.gms.tasks

import java.util.concurrent.TimeUnit

class Task<T>(val result: T)

object Tasks {
    @Suppress("UNUSED_PARAMETER")
    fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T = task.result
}
