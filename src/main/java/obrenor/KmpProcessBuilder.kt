/*
 * Gathers a binary path, arguments, environment and discard flags through chained calls, then
 * start passes itself to startProcess.
 */
package obrenor

class KmpProcessBuilder(val binaryPath: String) {
    val arguments = mutableListOf<String>()
    /**
     * startProcess uses this map as the child's whole environment, so leaving it empty starts the
     * child with no variables.
     */
    val environment = mutableMapOf<String, String>()

    var isStdoutDiscarded = false
        private set
    var isStderrDiscarded = false
        private set

    fun appendArg(vararg args: String): KmpProcessBuilder {
        arguments.addAll(args)
        return this
    }

    fun appendArgs(args: Iterable<String>): KmpProcessBuilder {
        arguments.addAll(args)
        return this
    }

    fun setEnv(map: Map<String, String>): KmpProcessBuilder {
        environment.putAll(map)
        return this
    }

    /**
     * Discarded stdout is drained in the background and exposed as an empty source.
     */
    fun discardStdout(discard: Boolean = true): KmpProcessBuilder {
        isStdoutDiscarded = discard
        return this
    }

    fun start(): KmpProcess {
        return startProcess(this)
    }
}
