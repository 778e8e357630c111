/*
 * Checks the report parser, tag aliases and mime-type choice on handwritten ffmpeg output, without
 * running ffmpeg. Each report is trimIndent-ed so it starts at column zero as ffmpeg prints it.
 * The expected values are whole objects compared with equals, so any field the parser fills
 * differently fails the test.
 */
package obrenor.metadata

import java.net.URI
import kmpcommon.uri.Uri
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** How ffmpeg's report is read, how tags are looked up, which type a file has. */
class MetadataRulesTest {
    private val uri = Uri(URI("file:/clip.mp4"))

    private fun parse(report: String) = FfmpegInfoParser.parse(uri, report.trimIndent())

    @Test
    fun parsesStreamsAndTags() {
        val metadata = parse(
            """
            Input #0, mov,mp4,m4a,3gp,3g2,mj2, from 'clip.mp4':
              Metadata:
                title           : Clip
              Duration: 00:01:02.25, start: 0.000000, bitrate: 500 kb/s
              Stream #0:0[0x1](und): Video: h264 (High) (avc1 / 0x31637661), yuv420p(tv, bt709, progressive), 320x240 [SAR 1:1 DAR 4:3], 35 kb/s, 29.97 fps, 30 tbr (default)
                  Metadata:
                    handler_name    : VideoHandler
              Stream #0:1[0x2](eng): Audio: pcm_s16le (araw / 0x77617261, 2 channels), 48000 Hz, 5.1(side), s16, 4608 kb/s
                  Metadata:
                    handler_name    : SoundHandler
              Stream #0:2: Audio: opus, 48000 Hz, 3 channels, fltp
              Stream #0:3[0x3](eng): Data: none (tmcd / 0x64636D74)
                  Metadata:
                    handler_name    : TimeCode
              Stream #0:4(ger): Subtitle: mov_text (tx3g / 0x67337874) (forced) (hearing impaired)
            Input #1, wav, from 'other.wav':
              Stream #1:0: Audio: pcm_s16le, 8000 Hz, mono, s16, 128 kb/s
            """,
        )
        // 01:02.25 becomes 62,250 ms, and 500 kb/s becomes 500,000 bit/s.
        assertEquals(
            ContainerMetadata("mov,mp4,m4a,3gp,3g2,mj2", null, 62_250, 500_000, MetadataMap(mapOf("title" to "Clip"))),
            metadata.container,
        )
        // Only Input #0 is read, so the wav stream is absent. The Data stream is dropped too,
        // which leaves indices 0, 1, 2 and 4. A "(eng)" suffix becomes a language tag. "5.1(side)"
        // counts as 6 channels and "3 channels" as 3. The video takes 29.97 from fps rather than
        // 30 from tbr, and opus, which reports no rate, gets a null bitrate.
        assertEquals(
            listOf(
                StreamMetadata.Video(
                    0, "h264", null, 320, 240, 29.97, MetadataMap(mapOf("handler_name" to "VideoHandler")), setOf("default"),
                ),
                StreamMetadata.Audio(
                    1, "pcm_s16le", null, 48_000, 6, 4_608_000,
                    MetadataMap(mapOf("language" to "eng", "handler_name" to "SoundHandler")), emptySet(),
                ),
                StreamMetadata.Audio(2, "opus", null, 48_000, 3, null, MetadataMap.EMPTY, emptySet()),
                StreamMetadata.Text(4, "mov_text", MetadataMap(mapOf("language" to "ger")), setOf("forced", "hearing_impaired")),
            ),
            metadata.streams,
        )
    }

    @Test
    fun readsDurationsAndRefusesReportsWithoutInput() {
        // A duration without a fraction still parses, so 01:00:00 is 3,600,000 ms, while N/A
        // yields null.
        val containers = listOf("01:00:00", "N/A, start: 0.000000, bitrate: N/A").map {
            parse("Input #0, wav, from 'a.wav':\n  Duration: $it").container
        }
        assertEquals(listOf(3_600_000L, null), containers.map { it.duration })
        // A report with no Input line is refused, and the message ends with ffmpeg's own text.
        val error = assertThrows<FfmpegInfoParseException> { parse("a.txt: Invalid data found when processing input") }
        assertTrue(error.message!!.endsWith("a.txt: Invalid data found when processing input"))
    }

    @Test
    fun findsTagsByAlias() {
        val map = MetadataMap(mapOf("AUTHOR" to "Someone", "date" to "2020", "Show" to "Series"))
        // AUTHOR answers artist whatever its case, date answers year and Show answers album, and a
        // missing title gives null.
        assertEquals(listOf("Someone", "2020", "Series", null), listOf(map.artist, map.year, map.album, map.title))
    }

    @Test
    fun tellsCoversFromVideo() {
        fun video(comment: String) =
            StreamMetadata.Video(0, "mjpeg", null, 64, 64, null, MetadataMap(mapOf("comment" to comment)), emptySet())
        fun media(container: String, stream: StreamMetadata) =
            MediaFileMetadata(uri, ContainerMetadata(container, null, null, null, MetadataMap.EMPTY), listOf(stream))
        // The mjpeg stream whose comment says Cover counts as cover art, so the mp4 is audio,
        // while the same stream with another comment makes avi and mpegts video.
        assertEquals(
            listOf("audio/mp4", "video/x-msvideo", "video/mpegts"),
            listOf(
                media("mov,mp4,m4a,3gp,3g2,mj2", video("Cover (front)")),
                media("avi", video("Scene")),
                media("mpegts", video("Scene")),
            ).map { it.mimeType },
        )
    }
}
