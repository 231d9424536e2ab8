package com.minetor.doctocrypt.utils

import java.util.Properties

/**
 * Utility class to provide version information for the Crypto library.
 *
 * This class reads the version from the "version.properties" resource, or returns "unknown" if it
 * cannot be read.
 */
object Version {
  private const val DEFAULT_VERSION = "unknown"

  /**
   * Gets the version of the library.
   *
   * The version is read from the "version.properties" resource. If the file cannot be read or the
   * version is not defined, "unknown" is returned.
   *
   * @return The version string, or "unknown" if the version could not be determined.
   */
  val version: String by lazy {
    // The lazy block runs once, so a fallback to "unknown" stays for the life of the process.
    try {
      val properties = Properties()
      // The classLoader can be null, and a missing resource gives a null stream; both fall back to
      // DEFAULT_VERSION.
      val inputStream = Version::class.java.classLoader?.getResourceAsStream("version.properties")

      if (inputStream != null) {
        inputStream.use { properties.load(it) }
        properties.getProperty("application.version", DEFAULT_VERSION)
      } else {
        DEFAULT_VERSION
      }
    } catch (e: Exception) {
      DEFAULT_VERSION
    }
  }

  /** Gets the version string for display. */
  val displayVersion: String
    get() = "Crypto v$version"
}
