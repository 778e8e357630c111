/*
 * Holds a probed file's container and streams, and derives a MIME type from the container name,
 * picking video or audio by stream kind.
 */
package obrenor.metadata

import kmpcommon.uri.Uri

/**
 * Metadata for a media file.
 */
data class MediaFileMetadata(
    private val uri: Uri,
    val container: ContainerMetadata,
    val streams: List<StreamMetadata>,
) {
    public val mimeType: String
        get() = if (hasVideo()) {
            // Checks run in order, so "matroska,webm" gives video/webm, and unmatched names keep
            // their first comma-separated part.
            when {
                container.name.contains("webm") -> "video/webm"
                container.name.contains("mp4") -> "video/mp4"
                container.name.contains("flv") -> "video/x-flv"
                container.name.contains("avi") -> "video/x-msvideo"
                else -> "video/${container.name.substringBefore(",")}"
            }
        } else {
            when {
                container.name.contains("mp3") -> "audio/mpeg"
                container.name.contains("mp4") -> "audio/mp4"
                container.name.contains("webm") -> "audio/webm"
                else -> "audio/${container.name.substringBefore(",")}"
            }
        }

    /**
     * Attached thumbnails such as cover art don't count as video.
     */
    public fun hasVideo(): Boolean = streams.any { it is StreamMetadata.Video && !it.isAttachedThumbnail }
}
