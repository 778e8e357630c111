/*
 * Launches the builder's command through java.lang.ProcessBuilder and wraps the result in
 * JvmKmpProcess; obtainPid reads the process id by reflection.
 */
package obrenor

internal fun startProcess(builder: KmpProcessBuilder): KmpProcess {
    val command = listOf(builder.binaryPath) + builder.arguments
    val processBuilder = ProcessBuilder(command)

    // Clearing first means the child inherits none of this JVM's variables, only the builder's
    // entries.
    processBuilder.environment().clear()
    processBuilder.environment().putAll(builder.environment)

    val process = processBuilder.start()

    return JvmKmpProcess(
        process = process,
        discardStdout = builder.isStdoutDiscarded,
        discardStderr = builder.isStderrDiscarded
    )
}

internal fun Process.obtainPid(): Long {
    return try {
        // Tries the public pid() method, then a declared int field "pid" on the implementation
        // class, and returns -1 if both fail.
        Process::class.java.getMethod("pid").invoke(this) as Long
    } catch (_: Throwable) {
        try {
            javaClass.getDeclaredField("pid").apply { isAccessible = true }.getInt(this).toLong()
        } catch (_: Throwable) {
            -1
        }
    }
}
