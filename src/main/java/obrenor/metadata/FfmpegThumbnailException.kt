package obrenor.metadata

/**
 * Thrown when FFmpeg produces no thumbnail frame. The message retains FFmpeg's stderr.
 */
class FfmpegThumbnailException internal constructor(
    private val stderr: String,
    private val exitCode: Int,
) : Exception("ffmpeg produced no thumbnail frame (exit $exitCode)\n$stderr")
