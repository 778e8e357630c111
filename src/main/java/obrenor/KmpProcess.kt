package obrenor

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import okio.Source

/**
 * A started program, with its output pipes and its exit code.
 */
public interface KmpProcess {
    /** The scope of the coroutines that serve this process; cancelled by [close]. */
    public val scope: CoroutineScope

    /** The program's standard output. */
    public val stdout: Source

    /** The program's standard error. */
    public val stderr: Source

    /** Completes with the program's exit code. */
    public val exitCode: CompletableDeferred<Int>

    /**
     * Stops the program if it still runs, failing [exitCode] with [error], and closes its pipes.
     */
    public fun close(error: Throwable? = null)
}

/**
 * Runs [block] with this process, then closes the process with the error that [block] threw, or null.
 */
public inline fun <T> KmpProcess.autoClose(block: (KmpProcess) -> T): T {
    // Stays null when block returns, so a normal return closes the process with null.
    var error: Throwable? = null
    try {
        return block(this)
    } catch (t: Throwable) {
        error = t
        // Rethrown after it is noted, so the caller still sees it while close gets the same error.
        throw t
    } finally {
        close(error)
    }
}
