/*
 * Groups the three JWK subcommands under "jwk"; run without a subcommand, it only prints a short
 * banner that points to --help.
 */
package com.minetor.doctocrypt.cli.commands.jwk

import picocli.CommandLine.Command

@Command(
    name = "jwk",
    mixinStandardHelpOptions = true,
    description = ["JSON Web Key operations"],
    subcommands = [
        GeneratePrivateKeyCommand::class,
        LoadKeyPairCommand::class,
        LoadPublicKeyCommand::class
    ]
)
class JWKCommand : Runnable {

    override fun run() {
        println("jwk - JSON Web Key operations")
        println()
        println("Use 'jwk --help' for usage information.")
    }
}
