package obrenor.metadata

/**
 * Thrown when ffmpeg's info output can't be parsed.
 * Holds the tail of stderr, which is appended to the message.
 */
class FfmpegInfoParseException(
    message: String,
    private val stderrTail: String
) : Exception("$message\n$stderrTail")
