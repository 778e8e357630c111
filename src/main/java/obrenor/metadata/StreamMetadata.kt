/*
 * Models one media stream's metadata as a sealed set of video, audio or text variants, each with
 * index, codec, disposition flags and a MetadataMap, which the base declares abstractly so callers
 * can read it without matching.
 */
package obrenor.metadata

sealed class StreamMetadata {
    abstract val metadataMap: MetadataMap

    data class Video(
        val index: Int,
        val codec: String,
        val duration: Long?,
        val width: Int?,
        val height: Int?,
        val fps: Double?,
        override val metadataMap: MetadataMap,

        val disposition: Set<String>,
    ) : StreamMetadata()

    data class Audio(
        val index: Int,
        val codec: String,
        val duration: Long?,
        val sample: Long?,
        val channels: Int?,
        val bitrate: Long?,
        override val metadataMap: MetadataMap,

        val disposition: Set<String>,
    ) : StreamMetadata()

    data class Text(
        val index: Int,
        val codec: String,
        override val metadataMap: MetadataMap,

        val disposition: Set<String>,
    ) : StreamMetadata()

    /**
     * The empty companion object lets other files add extension members callable as
     * StreamMetadata.name.
     */
    companion object
}
