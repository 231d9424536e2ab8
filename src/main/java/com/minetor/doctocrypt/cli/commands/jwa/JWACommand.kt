/*
 * Groups JSON Web Algorithm operations under the "jwa" command, which dispatches to
 * generate-shared-secret when that subcommand is named and otherwise prints a usage hint.
 */
package com.minetor.doctocrypt.cli.commands.jwa

import picocli.CommandLine.Command

@Command(
    name = "jwa",
    subcommands = [
        GenerateSharedSecretCommand::class
    ],
    mixinStandardHelpOptions = true,
    description = ["JSON Web Algorithm operations"],
)
class JWACommand : Runnable {
    override fun run() {
        // Default behavior when no subcommand is provided
        println("jwa - JSON Web Algorithm operations")
        println()
        println("Use 'jwa --help' for usage information.")
    }
}
