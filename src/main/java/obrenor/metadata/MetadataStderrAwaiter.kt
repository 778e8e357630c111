/*
 * Turns a stderr read that has already started into a suspend block, so withTimeout can bound the
 * wait for its text.
 */
package obrenor.metadata

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Awaits the deferred stderr string.
 */
internal class MetadataStderrAwaiter(
    private val readStderr: Deferred<String>,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String = readStderr.await()
}
