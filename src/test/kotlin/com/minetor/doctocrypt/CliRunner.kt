package com.minetor.doctocrypt

import com.minetor.doctocrypt.cli.CryptoCommand
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import picocli.CommandLine

/** What one run of the tool gave: its exit code and what it printed. */
data class CliResult(val exitCode: Int, val out: String, val err: String)

/**
 * Runs the arguments through the root command as the tool's main does, with standard input given
 * and standard output and error captured.
 */
fun runCli(vararg args: String, stdin: String = ""): CliResult {
    /**
     * The process streams are kept so they can be restored, because later tests print through
     * them.
     */
    val (oldIn, oldOut, oldErr) = Triple(System.`in`, System.out, System.err)
    val out = ByteArrayOutputStream()
    val err = ByteArrayOutputStream()
    try {
        // The default "" gives a command that reads standard input an immediate end of input.
        System.setIn(ByteArrayInputStream(stdin.toByteArray()))
        System.setOut(PrintStream(out, true, Charsets.UTF_8))
        System.setErr(PrintStream(err, true, Charsets.UTF_8))
        // Picocli's execute reports errors itself and returns the exit code without exiting the
        // JVM, so the test process survives a failing command.
        val exitCode = CommandLine(CryptoCommand()).execute(*args)
        return CliResult(exitCode, out.toString(Charsets.UTF_8), err.toString(Charsets.UTF_8))
    } finally {
        // Restored in finally, so a command that throws does not leave the next test printing into
        // this run's buffers.
        System.setIn(oldIn)
        System.setOut(oldOut)
        System.setErr(oldErr)
    }
}
