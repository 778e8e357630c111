/*
 * Wraps a tag map and picks which tag supplies each common field, such as title or artist, by
 * matching candidate names case-insensitively. Each key is looked up once, on first use, and the
 * field getters read through it.
 */
package obrenor.metadata

data class MetadataMap(private val all: Map<String, String>) {

    val titleKey: String? by lazy { findKey(TITLE_KEYS) }
    val artistKey: String? by lazy { findKey(ARTIST_KEYS) }
    val albumKey: String? by lazy { findKey(ALBUM_KEYS) }
    val genreKey: String? by lazy { findKey(GENRE_KEYS) }
    val yearKey: String? by lazy { findKey(YEAR_KEYS) }
    val composerKey: String? by lazy { findKey(COMPOSER_KEYS) }
    val trackKey: String? by lazy { findKey(TRACK_KEYS) }
    private val languageKey: String? by lazy { findKey(LANGUAGE_KEYS) }
    val commentKey: String? by lazy { findKey(COMMENT_KEYS) }
    private val lyrics: Map<String, String> by lazy { all.filterKeys { it.lowercase().startsWith("lyrics") } }

    /**
     * When no candidate key was found, the key is null and the lookup returns null.
     */
    val title: String?
        get() = all[titleKey]

    val artist: String?
        get() = all[artistKey]

    val album: String?
        get() = all[albumKey]

    val genre: String?
        get() = all[genreKey]

    val year: String?
        get() = all[yearKey]

    val composer: String?
        get() = all[composerKey]

    val track: String?
        get() = all[trackKey]

    val comment: String?
        get() = all[commentKey]

    /**
     * Returns the first map key, in the map's iteration order, that matches any candidate, so list
     * order sets no priority: with both "album_artist" and "ARTIST" present, either may win.
     */
    private fun findKey(keyList: Array<String>): String? {
        val lowercaseKeyList = keyList.map { key -> key.lowercase() }
        return all.keys.firstOrNull { key -> lowercaseKeyList.contains(key.lowercase()) }
    }

    companion object {
        /**
         * Shared instance with no tags, so every field reads null.
         */
        val EMPTY = MetadataMap(emptyMap())

        private val TITLE_KEYS = arrayOf(
            "title",
            "title-sort",
        )

        /**
         * Candidate names per field, compared case-insensitively.
         */
        private val ARTIST_KEYS = arrayOf(
            "artist",
            "author",
            "album_artist",
            "performer",
            "artist-sort",
        )

        private val ALBUM_KEYS = arrayOf(
            "album",
            "album-sort",
            "show",
        )

        private val GENRE_KEYS = arrayOf(
            "genre",
        )

        private val YEAR_KEYS = arrayOf(
            "year",
            "date",
        )

        private val COMPOSER_KEYS = arrayOf(
            "composer",
        )

        private val TRACK_KEYS = arrayOf(
            "track",
        )

        private val LANGUAGE_KEYS = arrayOf(
            "language",
            "lang",
        )

        private val COMMENT_KEYS = arrayOf(
            "comment",
        )
    }
}
