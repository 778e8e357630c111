/*
 * Wraps a started JVM process as a KmpProcess. A coroutine on the IO scope waits for exit and
 * completes exitCode. Stdout and stderr are either exposed as okio sources or drained in the
 * background. close tears down the process, the scope and the pipes, at most once.
 */
package obrenor

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

import okio.Buffer
import okio.Sink
import okio.Source
import okio.blackholeSink
import okio.buffer
import okio.sink
import okio.source

internal class JvmKmpProcess(
    private val process: Process,
    discardStdout: Boolean,
    discardStderr: Boolean
) : KmpProcess {

    /**
     * SupervisorJob keeps a failing drain coroutine from cancelling the exit-wait coroutine, and
     * holding all background work here lets close cancel it in one call.
     */
    override val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    val stdin: Sink = process.outputStream.sink()

    override val stdout: Source = exposeOrDrain(process.inputStream, discardStdout)

    override val stderr: Source = exposeOrDrain(process.errorStream, discardStderr)

    private val pid = process.obtainPid()

    override val exitCode: CompletableDeferred<Int> = CompletableDeferred()

    private var closed = false

    init {
        scope.launch {
            // runInterruptible lets scope cancellation interrupt the blocking waitFor instead of
            // leaving an IO thread stuck.
            val code = runInterruptible { process.waitFor() }
            exitCode.complete(code)
        }
    }

    override fun close(error: Throwable?) {
        if (closed) return
        closed = true
        // Only a process that has not yet exited is destroyed, and its exitCode fails with the
        // given error or a CancellationException; an exited process keeps its real code.
        if (!exitCode.isCompleted) {
            exitCode.completeExceptionally(error ?: CancellationException("process canceled"))
            process.destroy()
        }
        // A CancellationException is used directly as the cancel cause; any other error, or null,
        // is wrapped under the message "Process closed".
        if (error is CancellationException) {
            scope.cancel(error)
        } else {
            scope.cancel("Process closed", error)
        }
        // Best-effort close of the pipes; failures are ignored.
        runCatching { stdin.close() }
        runCatching { stdout.close() }
        runCatching { stderr.close() }
    }

    /**
     * When a stream is exposed, wrap it in a Source. When it is discarded, start a
     * background drain coroutine so the process pipe does not block, and return an
     * empty Buffer() to the caller.
     */
    private fun exposeOrDrain(stream: InputStream, discard: Boolean): Source {
        return if (!discard) {
            stream.source()
        } else {
            // Draining stops a discarded stream's pipe buffer from filling and stalling the child;
            // the IOException raised when close shuts the pipe is swallowed.
            scope.launch {
                try {
                    stream.source().use { blackholeSink().buffer().writeAll(it) }
                } catch (_: IOException) {
                    // stream closed
                }
            }
            // The returned Buffer is empty, so callers reading a discarded stream see end of input
            // at once.
            Buffer()
        }
    }

}
