package obrenor.metadata

import obrenor.FfInput

/**
 * Closes this input, attaching any close failure to [primary] as a suppressed exception.
 */
internal fun FfInput.closeSuppressing(primary: Throwable) {
    try {
        close()
    } catch (closeError: Throwable) {
        primary.addSuppressed(closeError)
    }
}
