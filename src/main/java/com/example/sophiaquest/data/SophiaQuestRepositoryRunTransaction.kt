/*
 * Invoking runs the wrapped suspending block and returns its result unchanged.
 */
package com.example.sophiaquest.data

internal class SophiaQuestRepositoryRunTransaction(
    private val block: suspend () -> Any?
) {
    suspend operator fun invoke(): Any? = block()
}
