/*
 * Implements the "fetch" subcommand. It gets an HTTP client from FetchHttpClientCache for the
 * given host, port, private key and certificate, sends one request, and prints the response. The
 * request body comes from --body, or from stdin when --body is blank. call returns 0 on success;
 * on any exception it writes a formatted error to stderr and returns 1.
 */
package com.minetor.doctocrypt.cli.commands.fetch

import com.minetor.doctocrypt.cli.utils.ErrorHandlerUtils
import com.minetor.doctocrypt.operations.fetch.FetchHttpClientCache
import com.minetor.doctocrypt.operations.fetch.HttpClientException
import java.util.concurrent.Callable
import picocli.CommandLine

@CommandLine.Command(
    name = "fetch",
    mixinStandardHelpOptions = true,
    description = ["Fetch: a http client that supports brainpoolP256r"]
)
class FetchCommand : Callable<Int> {
    @CommandLine.Option(names = ["--host"], required = true, description = ["Host to fetch from"])
    lateinit var host: String

    @CommandLine.Option(names = ["--port"], required = false, description = ["Port to fetch from"])
    var port: Int = 443

    @CommandLine.Option(names = ["--path"], required = false, description = ["Path to fetch from"])
    var path = "/connector.sds"

    @CommandLine.Option(names = ["--method"], required = false, description = ["Method to fetch from. eg. GET, POST, etc"])
    var method = "GET"

    /**
     * The value is handed to the request as given, with no decoding in this class.
     */
    @CommandLine.Option(names = ["--body"], required = false, description = ["Request body for fetch (Base64 encoded)"])
    var body: String? = null


    @CommandLine.Option(names = ["--private-key"], required = true, description = ["Private Key extracted from the client key store (Base64 encoded)"])
    lateinit var privateKey: String


    @CommandLine.Option(names = ["--certificate"], required = true, description = ["Certificate extracted from the client key store (Base64 encoded)"])
    lateinit var certificate: String

    /**
     * Each header string is passed on unchanged in its 'Name: Value' form, and splitting it is
     * left to client.request.
     */
    @CommandLine.Option(names = ["--header"], required = false, description = ["HTTP request header (format: 'Name: Value', repeatable)"])
    var headers: List<String> = emptyList()

    override fun call(): Int {
        return try {
            // The client is obtained before the body is read, so a failure here ends the call
            // before stdin is touched. The timeout is fixed at 90 rather than exposed as an
            // option.
            val client = FetchHttpClientCache.getOrCreate(host, port, privateKey, certificate, timeout = 90)

            // Read body from parameter or stdin if not provided
            val requestBody = when {
                // A body that is empty or only whitespace counts as missing and falls through to
                // stdin. ready() is true only when input is already waiting, so an idle terminal
                // yields a null body instead of blocking. The use block closes stdin after reading
                // it.
                !body.isNullOrBlank() -> body
                else -> System.`in`.bufferedReader().let { reader ->
                    if (reader.ready()) reader.use { it.readText() } else null
                }
            }
            
            val response =
                client.request(
                    method = method,
                    body = requestBody,
                    path = path,
                    headers = headers,
                )
            // The response is printed through its string form.
            println(response)
            0
        } catch (e: HttpClientException) {
            // HttpClientException is the expected failure path and prints only the formatted
            // message.
            System.err.println(ErrorHandlerUtils.formatErrorMessage(e))
            1
        } catch (e: Exception) {
            System.err.println(ErrorHandlerUtils.formatErrorMessage(e, "Unexpected error"))
            // Any other exception also dumps its stack trace, and it returns the same exit code,
            // 1.
            e.printStackTrace()
            1
        }
    }
}
