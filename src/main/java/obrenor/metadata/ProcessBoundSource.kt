/*
 * Ties a stream's close to its process and input: both close after the stream, and they still
 * close when the stream's close throws, which is then rethrown.
 */
package obrenor.metadata

import obrenor.FfInput
import obrenor.KmpProcess
import okio.Source

internal class ProcessBoundSource(
    private val source: Source,
    private val process: KmpProcess,
    private val input: FfInput,
) : Source by source {
    override fun close() {
        try {
            source.close()
        } catch (throwable: Throwable) {
            process.close()
            input.closeSuppressing(throwable)
            throw throwable
        }
        process.close()
        input.close()
    }
}
