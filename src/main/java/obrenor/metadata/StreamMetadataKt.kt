/*
 * Flags cover-art video streams: one counts as a thumbnail if its disposition has attached_pic or
 * its comment starts with Cover.
 */
@file:JvmName("StreamMetadataKt")

package obrenor.metadata

val StreamMetadata.isAttachedThumbnail: Boolean
    get() = when (this) {
        is StreamMetadata.Video -> {
            "attached_pic" in disposition ||
                    metadataMap.comment?.startsWith("Cover") == true
        }

        else -> false
    }
