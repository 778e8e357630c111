package obrenor.metadata

import kmpcommon.uri.Uri

/**
 * Parser for the human-readable `ffmpeg -i <input>` stderr report. Builds [ContainerMetadata]
 * plus one [StreamMetadata] per `Stream #` line from the duration, the container bitrate, the
 * `Metadata:` blocks and each `Stream #0:N` line.
 */
object FfmpegInfoParser {
    /**
     * Parses `ffmpeg -i` stderr [stderr] for [uri] into a [MediaFileMetadata]. Throws
     * [FfmpegInfoParseException] (carrying the stderr tail) when no `Input #` block is present.
     */
    fun parse(
        uri: Uri,
        stderr: String,
    ): MediaFileMetadata {
        // The whole report is kept as lines so the `Input #` header can be located and everything
        // after it scanned in order.
        val lines = stderr.lines()
        val inputIdx = lines.indexOfFirst { INPUT.matches(it.trimEnd()) }
        if (inputIdx < 0) {
            // Only the last five stderr lines travel with the exception, which keeps the error
            // small when ffmpeg reports a failure instead of a media summary.
            throw FfmpegInfoParseException(
                "no 'Input #' block in ffmpeg output",
                stderr.lines().takeLast(5).joinToString("\n"),
            )
        }
        // Group 1 takes everything between `Input #N, ` and `, from`; for `Input #0, mov,mp4,m4a,
        // from 'a.mp4':` the container name is `mov,mp4,m4a`.
        val m = INPUT.matchEntire(lines[inputIdx].trimEnd())!!
        val containerName = m.groupValues[1]

        var containerDurationMs: Long? = null
        var containerBitrate: Long? = null
        val containerMeta = LinkedHashMap<String, String>()
        val streams = ArrayList<StreamMetadata>()
        // Holds the map that indented `key : value` lines go into: the container map, the current
        // stream's map, or null to drop them. Each branch below moves it as sections begin and
        // end.
        var metaTarget: MutableMap<String, String>? = null

        for (raw in lines.subList(inputIdx + 1, lines.size)) {
            if (raw.isBlank()) {
                continue
            }
            // Only spaces count as indentation. Blank lines were skipped above, so the fallback to
            // the line length is not reached here.
            val indent = raw.indexOfFirst { it != ' ' }.let { if (it < 0) raw.length else it }
            val content = raw.trim()
            if (INPUT.matches(raw.trimEnd())) {
                break // a second Input block follows
            }
            when {
                indent <= 2 && content == "Metadata:" -> metaTarget = containerMeta

                // A `Duration:` line starts a new section, so any open metadata block is closed
                // first.
                indent <= 2 && content.startsWith("Duration:") -> {
                    metaTarget = null
                    containerDurationMs = parseDurationMs(content)
                    // The kb/s figure is scaled to bits per second, e.g. `bitrate: 1205 kb/s`
                    // becomes 1205000. It stays null when the line carries no bitrate.
                    containerBitrate =
                        CONTAINER_BITRATE.find(content)?.groupValues?.get(1)?.toLong()?.times(
                            1000,
                        )
                }

                indent <= 2 && content.startsWith("Stream #") -> {
                    metaTarget = null
                    // Streams that parseStream rejects, such as Data or Attachment, leave
                    // metaTarget null, so their metadata lines are discarded.
                    parseStream(content)?.let { (stream, meta) ->
                        streams += stream
                        metaTarget = meta
                    }
                }

                // This must come before the key/value branch. Otherwise the stream's `Metadata:`
                // header would be stored as key `Metadata` with an empty value. The target set for
                // the stream is left unchanged.
                indent in 3..6 && content == "Metadata:" -> Unit // per-stream Metadata: header

                // Only the first colon splits, so `    timecode        : 00:00:01:00` stores key
                // `timecode` with value `00:00:01:00`. A later duplicate key overwrites the
                // earlier one.
                metaTarget != null && indent >= 4 && content.contains(':') -> {
                    val key = content.substringBefore(':').trim()
                    val value = content.substringAfter(':').trim()
                    if (key.isNotEmpty()) {
                        metaTarget?.set(key, value)
                    }
                }

                // A shallow line without a colon ends the block. Deeper lines without a colon are
                // ignored and keep the current target.
                indent <= 4 -> metaTarget = null // section/stream line ended the metadata block
            }
        }
        return MediaFileMetadata(
            uri = uri,
            container =
                ContainerMetadata(
                    name = containerName,
                    size = null,
                    duration = containerDurationMs,
                    bitrate = containerBitrate,
                    metadataMap =
                        if (containerMeta.isEmpty()) {
                            // A report with no container metadata gets the shared empty instance
                            // rather than a new map.
                            MetadataMap.EMPTY
                        } else {
                            MetadataMap(containerMeta)
                        },
                ),
            streams = streams,
        )
    }

    private val INPUT = Regex("""^Input #\d+, (.+), from '(.*)':\s*$""")
    /**
     * The fraction is optional and has no fixed digit count. parseDurationMs scales it by its
     * length.
     */
    private val DURATION = Regex("""Duration:\s*(\d+):(\d+):(\d+)(?:\.(\d+))?""")
    private val CONTAINER_BITRATE = Regex("""bitrate:\s*(\d+)\s*kb/s""")
    /**
     * Groups are the stream index after `#file:`, the optional language in parentheses after an
     * optional `[id]`, the stream type, and the rest of the descriptor.
     */
    private val STREAM =
        Regex(
            """^Stream #\d+:(\d+)(?:\[[^\]]*\])?(?:\(([^)]+)\))?:\s*(Audio|Video|Subtitle|Data|Attachment):\s*(.*)$""",
        )
    private val HZ = Regex("""(\d+)\s*Hz""")
    private val KBPS = Regex("""(\d+)\s*kb/s""")
    private val DIMENSIONS = Regex("""^(\d+)x(\d+)""")
    private val FPS = Regex("""([\d.]+)\s*fps""")
    private val CHANNELS_N = Regex("""^(\d+)\s+channels""")
    private val PAREN = Regex("""\(([^)]+)\)""")

    /**
     * Keys are matched against one trimmed parameter. A layout like `5.1(side)` stays whole
     * because splitParams does not split inside parentheses.
     */
    private val CHANNEL_LAYOUTS =
        mapOf(
            "mono" to 1,
            "stereo" to 2,
            "downmix" to 2,
            "2.1" to 3,
            "3.0" to 3,
            "3.0(back)" to 3,
            "quad" to 4,
            "quad(side)" to 4,
            "4.0" to 4,
            "3.1" to 4,
            "5.0" to 5,
            "5.0(side)" to 5,
            "4.1" to 5,
            "5.1" to 6,
            "5.1(side)" to 6,
            "6.0" to 6,
            "6.0(front)" to 6,
            "hexagonal" to 6,
            "6.1" to 7,
            "6.1(back)" to 7,
            "6.1(front)" to 7,
            "7.0" to 7,
            "7.0(front)" to 7,
            "7.1" to 8,
            "7.1(wide)" to 8,
            "7.1(wide-side)" to 8,
            "octagonal" to 8,
        )

    // Known disposition names: only parenthesised tokens from this set are collected as a
    // stream's disposition; any other parenthesised text is ignored.
    private val DISPOSITIONS =
        setOf(
            "default", "dub", "original", "comment", "lyrics", "karaoke", "forced",
            "hearing_impaired", "visual_impaired", "clean_effects", "attached_pic",
            "timed_thumbnails", "captions", "descriptions", "metadata", "dependent",
            "still_image", "non_diegetic", "multilayer",
        )

    /** Returns the parsed stream paired with its per-stream metadata map, or null if unmodelled. */
    private fun parseStream(content: String): Pair<StreamMetadata, MutableMap<String, String>>? {
        val m = STREAM.matchEntire(content) ?: return null
        val index = m.groupValues[1].toInt()
        // Both a missing language and `und` become null, so neither is written into the metadata
        // map.
        val lang = m.groupValues[2].ifEmpty { null }.let { if (it == "und") null else it }
        val type = m.groupValues[3]
        val params = splitParams(m.groupValues[4])
        // The codec is the first word of the first parameter. For example, `h264 (High) (avc1 /
        // 0x31637661)` yields `h264`.
        val codec = params.firstOrNull()?.substringBefore(' ')?.trim().orEmpty()
        // Dispositions: every parenthesised `(attached pic)` / `(default)` token in the stream
        // descriptor, with spaces turned into underscores.
        val disposition =
            PAREN.findAll(m.groupValues[4])
                .map { it.groupValues[1].trim().replace(" ", "_") }
                .filter { it in DISPOSITIONS }
                .toSet()
        val meta = LinkedHashMap<String, String>()
        // This same map is returned alongside the stream, so later indented metadata lines are
        // added after `language`.
        lang?.let { meta["language"] = it }

        val stream: StreamMetadata? =
            when (type) {
                "Audio" ->
                    StreamMetadata.Audio(
                        index,
                        codec,
                        duration = null,
                        sample = params.firstNotNullOfOrNull { HZ.find(it)?.groupValues?.get(1)?.toLong() },
                        channels = params.firstNotNullOfOrNull { parseChannels(it) },
                        bitrate =
                            params.firstNotNullOfOrNull {
                                // The value is scaled to bits per second, e.g. `128 kb/s` becomes
                                // 128000.
                                KBPS.find(it)?.groupValues?.get(1)?.toLong()?.times(
                                    1000,
                                )
                            },
                        metadataMap = MetadataMap(meta),
                        disposition = disposition,
                    )

                "Video" -> {
                    // The pattern is anchored, so only a parameter that begins with `WxH` counts.
                    // `1920x1080 [SAR 1:1 DAR 16:9]` gives 1920 and 1080.
                    val dims = params.firstNotNullOfOrNull { DIMENSIONS.find(it) }
                    StreamMetadata.Video(
                        index,
                        codec,
                        duration = null,
                        width = dims?.groupValues?.get(1)?.toInt(),
                        height = dims?.groupValues?.get(2)?.toInt(),
                        fps = params.firstNotNullOfOrNull { FPS.find(it)?.groupValues?.get(1)?.toDoubleOrNull() },
                        metadataMap = MetadataMap(meta),
                        disposition = disposition,
                    )
                }

                "Subtitle" ->
                    StreamMetadata.Text(index, codec, metadataMap = MetadataMap(meta), disposition = disposition)

                else -> null
            }
        if (stream == null) {
            return null
        }
        return stream to meta
    }

    private fun parseDurationMs(content: String): Long? {
        // A duration with no digits, such as `Duration: N/A`, does not match and yields null.
        val m = DURATION.find(content) ?: return null
        val h = m.groupValues[1].toLong()
        val min = m.groupValues[2].toLong()
        val s = m.groupValues[3].toLong()
        val frac = m.groupValues[4]
        val fracMs =
            if (frac.isEmpty()) {
                0L
            } else {
                ("0." + frac).toDouble().times(1000).toLong()
            }
        return (h * 3600 + min * 60 + s) * 1000 + fracMs
    }

    private fun parseChannels(param: String): Int? {
        val p = param.trim()
        // Named layouts are checked first. Otherwise a `6 channels` parameter gives 6, and
        // anything else gives null.
        CHANNEL_LAYOUTS[p]?.let { return it }
        return CHANNELS_N.find(p)?.groupValues?.get(1)?.toInt()
    }

    /** Splits a stream descriptor on commas that are not nested inside parentheses/brackets. */
    private fun splitParams(s: String): List<String> {
        val out = ArrayList<String>()
        val sb = StringBuilder()
        // Tracks nesting of both parentheses and brackets, so commas inside `yuv420p(tv, bt709)`
        // or `[SAR 1:1, ...]` stay in one parameter.
        var depth = 0
        for (c in s) {
            when (c) {
                '(', '[' -> {
                    depth++
                    sb.append(c)
                }

                ')', ']' -> {
                    // An unmatched closing bracket never drives the depth negative, so later
                    // top-level commas still split.
                    if (depth > 0) {
                        depth--
                    }
                    sb.append(c)
                }

                ',' ->
                    if (depth == 0) {
                        out += sb.toString().trim()
                        sb.clear()
                    } else {
                        sb.append(c)
                    }

                else -> sb.append(c)
            }
        }
        // The last parameter has no trailing comma, so it is flushed here.
        if (sb.isNotBlank()) {
            out += sb.toString().trim()
        }
        // Empty parameters, as produced by `,,`, are removed.
        return out.filter { it.isNotEmpty() }
    }
}
