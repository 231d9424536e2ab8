package com.minetor.doctocrypt.cli.commands.server

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.minetor.doctocrypt.cli.CryptoCommand
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.PrintWriter
import java.util.concurrent.Callable
import picocli.CommandLine
import picocli.CommandLine.Command

/**
 * Serves many commands from one process, so state such as the TLS client kept by
 * FetchHttpClientCache lasts between them. Each line of standard input is one JSON [Request]; each
 * answer is one JSON line on standard output with the request's id, exit code and what the command
 * printed to standard output and standard error. End of input ends the server with exit code 0.
 */
@Command(
    name = "server",
    mixinStandardHelpOptions = true,
    description = ["Run commands given as JSON lines on stdin, answering each with one JSON line on stdout"]
)
class ServerCommand : Callable<Int> {

    /**
     * One command to run: [args] are the words that would follow "crypto" on the command line.
     */
    data class Request(
        val id: String,
        val args: List<String>,
    )

    private val mapper = jacksonObjectMapper()

    override fun call(): Int {
        /**
         * Saved before any request runs, so answers always go to the process's real standard
         * output and not to a stream that run() swaps in.
         */
        val stdout = System.out
        /**
         * Lines are handled one at a time until end of input. run() swaps the process-wide System
         * streams, so two commands must never overlap.
         */
        System.`in`.bufferedReader().forEachLine { line ->
            val answer = try {
                val request = mapper.readValue(line, RequestTypeReference())
                run(request)
            } catch (e: Exception) {
                // A line that is not a valid Request, or an exception escaping run(), gets exit
                // code 1 and a null id because no id was read. The loop then goes on with the next
                // line.
                answer(id = null, exitCode = 1, stdout = "", stderr = e.message ?: e.toString())
            }
            stdout.println(answer)
            // Each answer is flushed at once, so a client waiting for it is not kept waiting for
            // the buffer to fill.
            stdout.flush()
        }
        return 0
    }

    /**
     * Runs the request through a new root command with standard output and standard error captured,
     * and standard input empty, so no command reads the lines meant for the server.
     */
    private fun run(request: Request): String {
        // The process streams are kept here so the finally block can put them back.
        val (stdin, stdout, stderr) = Triple(System.`in`, System.out, System.err)
        val capturedOut = ByteArrayOutputStream()
        val capturedErr = ByteArrayOutputStream()
        val exitCode = try {
            // An empty standard input means a command that reads it sees end of input at once,
            // instead of taking the server's next request lines.
            System.setIn(ByteArrayInputStream(ByteArray(0)))
            // Autoflush is on and the charset is UTF-8, to match the toString(Charsets.UTF_8) that
            // reads the buffers back.
            System.setOut(PrintStream(capturedOut, true, Charsets.UTF_8))
            System.setErr(PrintStream(capturedErr, true, Charsets.UTF_8))
            // A new root command for each request means option fields set by one request start
            // fresh for the next. Picocli's own writers wrap the captured streams, so usage and
            // error text are captured too.
            CommandLine(CryptoCommand())
                .setOut(PrintWriter(System.out, true))
                .setErr(PrintWriter(System.err, true))
                .execute(*request.args.toTypedArray())
        } finally {
            // The capturing streams are flushed before the buffers are read and before the process
            // streams are restored.
            System.out.flush()
            System.err.flush()
            // Restored even when execute throws; call() then answers that request with a null id.
            System.setIn(stdin)
            System.setOut(stdout)
            System.setErr(stderr)
        }
        return answer(
            id = request.id,
            exitCode = exitCode,
            stdout = capturedOut.toString(Charsets.UTF_8),
            stderr = capturedErr.toString(Charsets.UTF_8),
        )
    }

    /**
     * Jackson escapes newlines inside the strings, so an answer is always a single line even when
     * the command printed several.
     */
    private fun answer(id: String?, exitCode: Int, stdout: String, stderr: String): String =
        mapper.writeValueAsString(mapOf("id" to id, "exitCode" to exitCode, "stdout" to stdout, "stderr" to stderr))
}
