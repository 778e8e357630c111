package obrenor

import kmpcommon.uri.Uri
import kmpcommon.uri.filePath

/**
 * Opens [Uri]s as [FfInput]s.
 */
public fun interface FfInputResolver {
    /**
     * Callers own the returned input and must close it once ffmpeg is done.
     */
    public suspend fun resolve(uri: Uri): FfInput

    public companion object {
        /**
         * References everything by its uri string — for remote urls and paths that
         * ffmpeg itself can read.
         */
        public val Passthrough: FfInputResolver =
            FfInputResolver { FfInput.passthrough(it.toFfmpegSpec()) }
    }
}

/** Default ffmpeg input reference for [this]: `file:` for file uris, the uri string otherwise. */
public fun Uri.toFfmpegSpec(): String =
    when {
        // A missing scheme fails this test. The `file:` prefix makes ffmpeg read the path as a
        // local file even if it contains a colon.
        scheme?.toString().equals("file", ignoreCase = true) -> "file:${filePath(this)}"
        else -> toString()
    }
