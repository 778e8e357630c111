/*
 * Prints each media file's container, tags, streams and mime type, then writes its cover art and a
 * thumbnail beside it. The first argument is the ffmpeg program, and every later argument is a
 * media path. A failure in any step prints its message, and the run goes on to the next step or
 * file.
 */
package obrenor.example

import java.io.File
import kmpcommon.uri.Uri
import kotlinx.coroutines.runBlocking
import obrenor.metadata.FfmpegMetadataGetter
import okio.Source
import okio.buffer
import okio.sink

/**
 * Prints the metadata of each media file named after the ffmpeg path, and writes its cover art
 * and a thumbnail beside it: `<file>.cover` and `<file>.thumb.jpg`.
 */
fun main(args: Array<String>) = runBlocking {
    val getter = FfmpegMetadataGetter(args[0])
    for (path in args.drop(1)) {
        val uri = Uri(File(path).toURI())
        println("== $path")
        // Each file gets its own try, so a failed probe still lets both saves below run.
        try {
            val metadata = getter.getMetadata(uri, timeoutMs = 10_000)
            val container = metadata.container
            val tags = container.metadataMap
            println("container: ${container.name}, ${container.duration} ms, ${container.bitrate} bit/s")
            println("title: ${tags.title}, artist: ${tags.artist}, album: ${tags.album}")
            metadata.streams.forEach { println("stream: $it") }
            println("mime type: ${metadata.mimeType}")
        } catch (e: Exception) {
            println(e.message)
        }
        save("$path.cover") { getter.getAttachedPic(uri) }
        save("$path.thumb.jpg") { getter.extractThumbnail(uri) }
    }
}

private suspend fun save(path: String, open: suspend () -> Source) {
    try {
        // The file sink is opened only after open() returns, so a failed extraction leaves no
        // empty file, and use closes both ends even when writeAll throws.
        open().use { source -> File(path).sink().buffer().use { it.writeAll(source) } }
        println("wrote $path")
    } catch (e: Exception) {
        println(e.message)
    }
}
