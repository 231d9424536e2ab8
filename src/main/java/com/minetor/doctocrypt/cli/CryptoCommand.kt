/*
 * Defines the root "crypto" picocli command, which registers every subcommand and supplies the
 * version text. main passes the process arguments to picocli and exits with the code it returns.
 * When the arguments name a subcommand, picocli runs that subcommand; when they name none, run
 * prints a short hint.
 */
package com.minetor.doctocrypt.cli

import com.minetor.doctocrypt.cli.commands.fetch.FetchCommand
import com.minetor.doctocrypt.cli.commands.jwa.JWACommand
import com.minetor.doctocrypt.cli.commands.jwe.JWEDecryptCommand
import com.minetor.doctocrypt.cli.commands.jwe.JWEEncryptCommand
import com.minetor.doctocrypt.cli.commands.jwk.JWKCommand
import com.minetor.doctocrypt.cli.commands.keystore.KeyStoreCommand
import com.minetor.doctocrypt.cli.commands.ldap.LdapCommand
import com.minetor.doctocrypt.cli.commands.server.ServerCommand
import com.minetor.doctocrypt.cli.commands.signature.JWKSignatureVerifyCommand
import com.minetor.doctocrypt.cli.commands.signature.JWSVerifyCommand
import com.minetor.doctocrypt.utils.Version
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.IVersionProvider
import kotlin.system.exitProcess

/**
 * mixinStandardHelpOptions adds the -h/--help and -V/--version options, and picocli answers
 * --version through the class given as versionProvider.
 */
@Command(
    name = "crypto",
    subcommands = [
        KeyStoreCommand::class,
        JWACommand::class,
        JWKCommand::class,
        JWEEncryptCommand::class,
        JWEDecryptCommand::class,
        JWKSignatureVerifyCommand::class,
        JWSVerifyCommand::class,
        FetchCommand::class,
        LdapCommand::class,
        ServerCommand::class,
    ],
    versionProvider = CryptoCommand.VersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["A simple cryptography application by Minetor"],
)
class CryptoCommand : Runnable {
    /**
     * Picocli creates this class itself when --version is requested, so it needs a no-argument
     * constructor and carries no state.
     */
    class VersionProvider: IVersionProvider {
        override fun getVersion(): Array<String> {
            // The version is returned as a one-element array, so --version prints exactly one
            // line.
            return arrayOf(Version.displayVersion)
        }
    }

    override fun run() {
        // Default behavior when no subcommand is provided
        println("crypto - A simple cryptography application by Minetor")
        println()
        println("Use 'crypto --help' for usage information.")
    }
}

/**
 * Starts the tool: runs the arguments through the root command and exits with its exit code.
 */
fun main(args: Array<String>) {
    exitProcess(CommandLine(CryptoCommand()).execute(*args))
}
