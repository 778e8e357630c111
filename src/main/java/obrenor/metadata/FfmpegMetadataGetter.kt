package obrenor.metadata

import java.io.IOException
import kmpcommon.uri.Uri
import obrenor.FfInput
import obrenor.FfInputResolver
import obrenor.KmpProcessBuilder
import obrenor.autoClose
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okio.Source
import okio.buffer

open class FfmpegMetadataGetter(
    private val ffmpegBinary: String,
    private val inputResolver: FfInputResolver = FfInputResolver.Passthrough,
    private val environment: Map<String, String> = emptyMap(),
) {

    /**
     * @param uri resolvable media URI
     * @param timeoutMs probe timeout in milliseconds
     * @throws IOException if the probe times out
     */
    suspend fun getMetadata(uri: Uri, timeoutMs: Long): MediaFileMetadata =
        withContext(Dispatchers.Default) {
            // The input stays open until the process has finished, because `use` closes it only
            // after the whole process block returns.
            inputResolver.resolve(uri).use { input ->
                KmpProcessBuilder(ffmpegBinary)
                    .appendArg("-hide_banner", "-i", input.spec)
                    .setEnv(environment)
                    .discardStdout()
                    .start()
                    .autoClose { process ->
                        input.onProcessStarted(process)
                        // Reading of stderr starts before anything waits on the process.
                        val stderrAsync =
                            process.scope.async(block = MetadataStderrReader(process))
                        val stderr =
                            try {
                                // The timeout covers only the stderr read. It is turned into an
                                // IOException so callers do not see it as coroutine cancellation.
                                withTimeout(
                                    timeoutMs.milliseconds,
                                    MetadataStderrAwaiter(stderrAsync),
                                )
                            } catch (e: TimeoutCancellationException) {
                                throw IOException("ffmpeg probe timed out after ${timeoutMs}ms: $uri", e)
                            }
                        // The exit code is awaited but not checked. ffmpeg exits with an error
                        // here because no output is given.
                        process.exitCode.await() // force reap; stderr already complete
                        FfmpegInfoParser.parse(uri, stderr)
                    }
            }
        }

    /**
     * Streams the attached picture (e.g. cover art) of [uri] as-is. A [FfmpegAttachedPicException]
     * is thrown when ffmpeg produces no output.
     * @param uri resolvable media URI
     */
    suspend fun getAttachedPic(uri: Uri): Source =
        streamSingleImage(uri,
            args = { spec ->
                listOf(
                    "-hide_banner", "-loglevel", "error",
                    "-i", spec,
                    "-map", "0:disp:attached_pic",
                    "-c", "copy", "-frames:v", "1", "-update", "1",
                    "-f", "image2", "pipe:1",
                )
            },
            onNoOutput = { stderr, exitCode ->
                FfmpegAttachedPicException(stderr, exitCode)
            })

    /**
     * Extracts a thumbnail frame (MJPEG via ffmpeg's `thumbnail` filter). A
     * [FfmpegThumbnailException] is thrown when ffmpeg produces no output.
     * @param uri resolvable media URI
     */
    suspend fun extractThumbnail(uri: Uri): Source =
        streamSingleImage(uri,
            args = { spec ->
                listOf(
                    "-hide_banner", "-loglevel", "error",
                    "-i", spec, "-vf", "thumbnail",
                    "-frames:v", "1", "-an", "-c:v", "mjpeg", "-update", "1",
                    "-f", "image2", "pipe:1",
                )
            },
            onNoOutput = { stderr, exitCode ->
                FfmpegThumbnailException(stderr, exitCode)
            })

    /**
     * Shared logic for single-image ffmpeg output:
     * - resolve the input URI
     * - start ffmpeg process
     * - check whether ffmpeg writes anything to stdout
     * - if no output: throw [onNoOutput] with captured ffmpeg log
     * - wrap ffmpeg stdout as a streaming source tied to the process lifetime
     * @param uri resolvable media URI
     * @param args builds the ffmpeg argument list from the input spec
     * @param onNoOutput builds the exception thrown when there is no output, from the trimmed stderr and exit code
     */
    private suspend fun streamSingleImage(
        uri: Uri,
        args: (String) -> List<String>,
        onNoOutput: (String, Int) -> Throwable,
    ): Source = withContext(Dispatchers.IO) {
        // The input is not closed with `use`, because on success its ownership passes to the
        // returned source.
        val input = inputResolver.resolve(uri)
        val process =
            try {
                KmpProcessBuilder(ffmpegBinary)
                    .appendArgs(args(input.spec))
                    .setEnv(environment)
                    .start()
            } catch (t: Throwable) {
                // A failure while closing is attached to the start failure, so the original error
                // is the one that propagates.
                input.closeSuppressing(t)
                throw t
            }
        try {
            input.onProcessStarted(process)
            val stderrAsync = process.scope.async {
                // A failed stderr read becomes an empty log, so the no-output exception can still
                // be built.
                kotlin.runCatching { ImageStderrReader(process)(this) }.getOrDefault("")
            }
            val out = process.stdout.buffer()
            // `exhausted()` blocks until the first byte arrives or stdout ends. Any peeked bytes
            // stay buffered in `out`, so `out` itself must be handed on, not `process.stdout`.
            val hasData = process.scope.async { !out.exhausted() }.await()
            if (hasData) {
                // From here the caller owns both the process and the input, and closing the
                // returned source releases them.
                return@withContext ProcessBoundSource(out, process, input)
            }
            val exitCode = process.exitCode.await()
            throw onNoOutput(stderrAsync.await().trim(), exitCode)
        } catch (t: Throwable) {
            process.close(t)
            input.closeSuppressing(t)
            throw t
        }
    }
}

/**
 * Closes this input, attaching any close failure to [primary] as a suppressed exception.
 */
internal fun FfInput.closeSuppressing(primary: Throwable) {
    try {
        close()
    } catch (closeError: Throwable) {
        primary.addSuppressed(closeError)
    }
}
