// Stand-in for the outside library kmpcommon.uri, which no registry serves: a small working
// replacement with only the members that obrenor calls, built on java.net.URI.
package kmpcommon.uri

import java.io.File
import java.net.URI

/**
 * A uri, built from a [java.net.URI] (e.g. `File(path).toURI()`).
 */
class Uri(internal val javaUri: URI) {
    /** The scheme, such as `file` or `http`; null for a relative uri. */
    val scheme: String?
        get() = javaUri.scheme

    override fun toString(): String = javaUri.toString()
}

/** The local path of the `file:` [uri]. */
fun filePath(uri: Uri): String = File(uri.javaUri).path
