/*
 * Creates PKCS12 key stores by running keytool from the running JDK, all protected by PASS and
 * kept in one temporary directory per JVM. If a file for the alias already exists, make reloads
 * it, so a second call with that alias returns the first key and ignores the new dname and
 * options.
 */
package com.beldatec.dni

import org.junit.Assert.assertEquals
import java.io.File
import java.nio.file.Files
import java.security.KeyStore

/** Key stores that tests make with the JDK's keytool: one key and its self-signed certificate each. */
object TestKeys {
    val PASS = "secret".toCharArray()
    private val dir: File = Files.createTempDirectory("keys").toFile()

    fun make(alias: String, dname: String, vararg options: String): KeyStore {
        val file = File(dir, "$alias.p12")
        if (!file.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            // RSA 2048 is added only when the options choose no algorithm of their own.
            val algorithm = if ("-keyalg" in options) emptyList() else listOf("-keyalg", "RSA", "-keysize", "2048")
            val cmd = listOf(keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12", "-storepass",
                String(PASS), "-alias", alias, "-validity", "2", "-dname", dname) + algorithm + options
            // A non-zero exit from keytool fails the calling test here.
            assertEquals(0, ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor())
        }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS) } }
    }
}
