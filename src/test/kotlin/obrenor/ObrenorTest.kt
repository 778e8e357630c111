/*
 * Runs the real ffmpeg over media that a @BeforeAll step writes once into a shared temp directory,
 * and every test only reads those files. Tests that build a getter with resolver() read started
 * and closedInputs afterwards to check how the getter used and released its input.
 */
package obrenor

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URI
import kmpcommon.uri.Uri
import kotlinx.coroutines.runBlocking
import obrenor.metadata.FfmpegAttachedPicException
import obrenor.metadata.FfmpegInfoParser
import obrenor.metadata.FfmpegMetadataGetter
import obrenor.metadata.FfmpegThumbnailException
import obrenor.metadata.StreamMetadata
import okio.buffer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** One test for each thing the library does, then the getter's error paths, through the real classes and the real ffmpeg named by `FFMPEG`. */
class ObrenorTest {
    companion object {
        val ffmpeg: String = System.getenv("FFMPEG") ?: "ffmpeg"

        @TempDir
        lateinit var dir: File

        /** Runs ffmpeg to make test media in [dir]. */
        fun make(vararg args: String) {
            // -y lets ffmpeg overwrite files in the directory, and inheritIO puts any error it
            // prints in the test log.
            val process = ProcessBuilder(listOf(ffmpeg, "-hide_banner", "-loglevel", "error", "-y") + args)
                .directory(dir).inheritIO().start()
            // A non-zero exit fails the setup, so no test runs without its media.
            assertEquals(0, process.waitFor())
        }

        @BeforeAll
        @JvmStatic
        fun media() {
            // One second at 25 frames per second and 320x240 with a title tag, which are the
            // values probesMetadata expects back, such as 1000 ms and 25.0 fps.
            make("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=1", "-f", "lavfi", "-i", "sine=duration=1",
                "-c:v", "mpeg4", "-c:a", "aac", "-metadata", "title=Test Title", "video.mp4")
            make("-f", "lavfi", "-i", "testsrc=size=64x64", "-frames:v", "1", "cover.jpg")
            // -c:v copy stores the JPEG bytes unchanged, which is why extractsCoverArtAsStored can
            // compare them byte for byte with cover.jpg.
            make("-f", "lavfi", "-i", "sine=duration=1", "-i", "cover.jpg", "-map", "0", "-map", "1",
                "-c:a", "libmp3lame", "-c:v", "copy", "-disposition:v", "attached_pic", "cover.mp3")
            // Audio only, with no picture, so it drives the error paths in
            // reportsMissingImagesAndClosesInputs.
            make("-f", "lavfi", "-i", "sine=duration=1", "tone.wav")
        }

        fun uri(name: String) = Uri(File(dir, name).toURI())
    }

    private val getter = FfmpegMetadataGetter(ffmpeg)

    /**
     * JUnit makes a new instance for each test by default, so these start at null and 0 in every
     * test.
     */
    private var started: KmpProcess? = null
    private var closedInputs = 0

    /** A resolver of the test's own, which notes the process it sees and counts the inputs it closes. */
    private fun resolver(spec: (Uri) -> String = { it.toFfmpegSpec() }) = FfInputResolver { uri ->
        object : FfInput {
            // The default turns the uri into ffmpeg's input spec, while probeTimesOutOnSilentInput
            // passes a fixed spec instead.
            override val spec = spec(uri)
            override fun onProcessStarted(process: KmpProcess) { started = process }
            override fun close() { closedInputs++ }
        }
    }

    @Test
    fun probesMetadata() = runBlocking {
        val metadata = getter.getMetadata(uri("video.mp4"), 10_000)
        val container = metadata.container
        assertTrue(container.name.contains("mp4"))
        assertEquals(1000L, container.duration)
        assertTrue(container.bitrate!! > 0)
        assertEquals("Test Title", container.metadataMap.title)
        val video = metadata.streams.filterIsInstance<StreamMetadata.Video>().single()
        assertEquals(listOf(320, 240, 25.0), listOf(video.width, video.height, video.fps))
        val audio = metadata.streams.filterIsInstance<StreamMetadata.Audio>().single()
        assertEquals(44100L, audio.sample)
        assertEquals(1, audio.channels)
        assertEquals("video/mp4", metadata.mimeType)
        assertTrue(metadata.hasVideo())
    }

    @Test
    fun extractsCoverArtAsStored() = runBlocking {
        val bytes = getter.getAttachedPic(uri("cover.mp3")).buffer().use { it.readByteArray() }
        assertArrayEquals(File(dir, "cover.jpg").readBytes(), bytes)
    }

    @Test
    fun extractsJpegThumbnail() = runBlocking {
        val bytes = getter.extractThumbnail(uri("video.mp4")).buffer().use { it.readByteArray() }
        // Every JPEG begins with the bytes FF D8, so this checks the format without decoding the
        // image.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
    }

    @Test
    fun parsesCapturedReport() {
        val report = """
            Input #0, mp3, from 'song.mp3':
              Metadata:
                artist          : Someone
              Duration: 00:03:25.50, start: 0.025057, bitrate: 128 kb/s
              Stream #0:0: Audio: mp3 (mp3float), 44100 Hz, stereo, fltp, 128 kb/s
              Stream #0:1: Video: png, rgb24(pc), 500x500, 90k tbr, 90k tbn (attached pic)
        """.trimIndent()
        val metadata = FfmpegInfoParser.parse(Uri(URI("file:/song.mp3")), report)
        assertEquals("mp3", metadata.container.name)
        // 00:03:25.50 is 205.5 seconds, which is 205,500 ms.
        assertEquals(205_500L, metadata.container.duration)
        assertEquals("Someone", metadata.container.metadataMap.artist)
        val audio = metadata.streams[0] as StreamMetadata.Audio
        // "stereo" is read as 2 channels, and "128 kb/s" as 128,000 bit/s.
        assertEquals("mp3 44100 2 128000", "${audio.codec} ${audio.sample} ${audio.channels} ${audio.bitrate}")
        // The report's "(attached pic)" becomes the disposition "attached_pic".
        assertEquals(setOf("attached_pic"), (metadata.streams[1] as StreamMetadata.Video).disposition)
        assertEquals("audio/mpeg", metadata.mimeType)
    }

    @Test
    fun runsProgram() = runBlocking {
        // The shell writes one line to each pipe and exits with 3, and autoClose closes the
        // process once the checks are done.
        KmpProcessBuilder("/bin/sh")
            .appendArg("-c")
            .appendArgs(listOf("echo out \$GREETING; echo err >&2; exit 3"))
            .setEnv(mapOf("GREETING" to "hello"))
            .start()
            .autoClose { process ->
                assertEquals("out hello\n", process.stdout.buffer().readUtf8())
                assertEquals("err\n", process.stderr.buffer().readUtf8())
                assertEquals(3, process.exitCode.await())
            }
    }

    @Test
    fun handsUriToFfmpeg() = runBlocking {
        // File.toURI escapes the space as %20, and toFfmpegSpec is expected to hand ffmpeg the
        // unescaped path.
        assertEquals("file:/tmp/a b.mp4", Uri(File("/tmp/a b.mp4").toURI()).toFfmpegSpec())
        assertEquals("http://host/a.mp4", Uri(URI("http://host/a.mp4")).toFfmpegSpec())
        val metadata = FfmpegMetadataGetter(ffmpeg, resolver()).getMetadata(uri("cover.mp3"), 10_000)
        assertEquals("mp3", metadata.container.name)
        // The resolver must see the started process and have its input closed exactly once after
        // the probe.
        assertTrue(started != null && closedInputs == 1)
    }

    @Test
    @Timeout(20)
    fun probeTimesOutOnSilentInput() {
        val fifo = File(dir, "silent.fifo")
        // Opening a fifo blocks until its other end is opened, so ffmpeg waits without output and
        // the 500 ms timeout must fire.
        assertEquals(0, ProcessBuilder("mkfifo", fifo.path).start().waitFor())
        val silent = FfmpegMetadataGetter(ffmpeg, resolver { "file:${fifo.path}" })
        val error = assertThrows<IOException> { runBlocking { silent.getMetadata(uri("silent.fifo"), 500) } }
        // No data is written, so ffmpeg reads an empty input and can exit instead of hanging past
        // the test.
        RandomAccessFile(fifo, "rw").close() // lets the ffmpeg that waits on the fifo read its end
        assertTrue(error.message!!.contains("timed out after 500ms"))
        // The input is closed even when the probe times out.
        assertEquals(1, closedInputs)
    }

    @Test
    fun reportsMissingImagesAndClosesInputs() {
        val counted = FfmpegMetadataGetter(ffmpeg, resolver())
        val noCover = assertThrows<FfmpegAttachedPicException> { runBlocking { counted.getAttachedPic(uri("tone.wav")) } }
        assertTrue(noCover.message!!.contains("matches no streams"))
        val noFrame = assertThrows<FfmpegThumbnailException> { runBlocking { counted.extractThumbnail(uri("tone.wav")) } }
        assertTrue(noFrame.message!!.contains("does not contain any stream"))
        val cover = runBlocking { counted.getAttachedPic(uri("cover.mp3")) }
        // Each failed extraction has closed its input, but the successful one keeps its input open
        // while the returned source is unread.
        assertEquals(2, closedInputs)
        cover.close()
        // Closing the returned source is what finally releases that input.
        assertEquals(3, closedInputs)
    }
}
