/*
 * Signals that ffmpeg produced no attached picture, putting the exit code and stderr in the
 * message.
 */
package obrenor.metadata

class FfmpegAttachedPicException(
    private val stderr: String,
    private val exitCode: Int
) : Exception("ffmpeg produced no attached picture (exit ${exitCode})\n${stderr}")
