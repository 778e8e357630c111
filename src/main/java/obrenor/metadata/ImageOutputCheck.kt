package obrenor.metadata

import kotlinx.coroutines.CoroutineScope
import okio.BufferedSource

/**
 * Returns whether the output has at least one byte to read.
 */
internal class ImageOutputCheck(
    private val out: BufferedSource,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * Blocks until a byte arrives or the output ends; false means empty output.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = out.request(1L)
}
