package obrenor

import java.io.Closeable

/**
 * An opened input to pass to an ffmpeg invocation as `-i <spec>`.
 *
 * The input carries a [spec] string (an ffmpeg input argument) alongside whatever
 * resources must outlive the ffmpeg run.
 */
public interface FfInput : Closeable {
    /** The argument to pass as `-i <spec>`. */
    public val spec: String

    /**
     * Gives implementations a chance to observe the running process. No-op by default.
     */
    public fun onProcessStarted(process: KmpProcess): Unit = Unit

    /**
     * Factory for inputs that need no resources beyond the spec string.
     */
    public companion object {
        /** An input referenced by [spec] alone — for plain files and remote URLs. */
        public fun passthrough(spec: String): FfInput = object : FfInput {
            override val spec: String = spec

            // Nothing to release, because the input is only a string reference.
            override fun close() = Unit
        }
    }
}
