/*
 * Runs the root command through runCli and checks two things: the version text, and the server
 * mode, whose JSON answers are read back line by line from the captured output.
 */
package com.minetor.doctocrypt.cli

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.minetor.doctocrypt.runCli
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CryptoCommandTest {

    @Test
    fun `version prints the version of the pom`() {
        val result = runCli("--version")

        assertEquals(0, result.exitCode)
        // If the test JVM lacks the project.version property, getProperty gives null and the
        // expected text becomes "Crypto vnull".
        assertEquals("Crypto v${System.getProperty("project.version")}", result.out.trim())
    }

    @Test
    fun `server answers each line and goes on after a malformed one`() {
        val key = "A".repeat(43)
        val lines = listOf(
            """{"id":"1","args":["jwe-encrypt","--rawTokenKey","$key","--payload","hi"]}""",
            "not json",
            """{"id":"2","args":["jwe-decrypt","--rawTokenKey","$key","--payload","x.y"]}""",
        )

        // The server reads the three lines from the standard input runCli supplies, and it keeps
        // going after the bad middle one.
        val result = runCli("server", stdin = lines.joinToString("\n"))

        assertEquals(0, result.exitCode)
        val answers = result.out.lines().filter { it.isNotBlank() }.map { jacksonObjectMapper().readTree(it) }
        assertEquals(3, answers.size)
        assertEquals("1", answers[0]["id"].asText())
        assertEquals(0, answers[0]["exitCode"].asInt())
        // A compact JWE has five dot-separated parts.
        assertEquals(5, answers[0]["stdout"].asText().split(".").size)
        assertTrue(answers[1]["id"].isNull)
        assertEquals(1, answers[1]["exitCode"].asInt())
        assertTrue(answers[1]["stderr"].asText().isNotEmpty())
        assertEquals("2", answers[2]["id"].asText())
        assertEquals(1, answers[2]["exitCode"].asInt())
        // "x.y" has only two parts, so it is refused as malformed and nothing reaches standard
        // output.
        assertTrue(answers[2]["stderr"].asText().contains("Invalid JWE format"))
        assertEquals("", answers[2]["stdout"].asText())
    }
}
