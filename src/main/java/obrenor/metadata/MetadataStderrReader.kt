package obrenor.metadata

import obrenor.KmpProcess
import kotlinx.coroutines.CoroutineScope
import okio.buffer

/**
 * Reads the whole of the process's stderr as UTF-8 text.
 */
internal class MetadataStderrReader(
    private val process: KmpProcess,
) : suspend (CoroutineScope) -> String {
    /**
     * Returns only once stderr ends, so it waits for the process to close it.
     */
    override suspend fun invoke(scope: CoroutineScope): String = process.stderr.buffer().readUtf8()
}
