/*
 * Groups a container's name, optional size, duration and bitrate with its MetadataMap.
 */
package obrenor.metadata

data class ContainerMetadata(
    val name: String,
    private val size: Long?,
    val duration: Long?,
    val bitrate: Long?,
    val metadataMap: MetadataMap
)
