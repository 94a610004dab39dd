/*
 * A JUnit rule that starts a separate JVM running the server script over dir and reads the proxy
 * port from its first output line. It then routes this JVM's HTTPS through that loopback proxy and
 * trusts the certificate from the keystore. serveConfig and serveFlags write files into dir at the
 * request paths the SDK asks for, so a test controls the responses by writing or deleting files.
 * after closes the child's stdin and waits for the child to exit.
 */
package com.rennovia.core.testing

import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.rules.ExternalResource

/**
 * Runs stubs/ConfigServer.java in its own JVM, serving [dir], and points this JVM at it: HTTPS
 * goes through its loopback proxy and its certificate is trusted.
 */
class ConfigServerStub(val dir: File = Files.createTempDirectory("config-stub").toFile()) : ExternalResource() {
    private lateinit var process: Process

    /**
     * The child must print its port before any system property is set, so the proxy settings
     * always point at a running server.
     */
    public override fun before() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(java, "stubs/ConfigServer.java", dir.path, KEYSTORE.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        // readLine blocks until the child prints its first line. It returns null if the child
        // exits first, which the check turns into an error.
        val ready = process.inputStream.bufferedReader().readLine()
        check(ready != null && ready.startsWith("PROXY_PORT=")) { "config server stand-in did not start" }
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", ready.removePrefix("PROXY_PORT="))

        val store = KeyStore.getInstance("PKCS12")
        KEYSTORE.inputStream().use { store.load(it, "changeit".toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(store)
        val context = SSLContext.getInstance("TLS")
        context.init(null, trust.trustManagers, null)
        // This replaces the default socket factory for every HttpsURLConnection in the JVM, so SDK
        // requests trust the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }

    public override fun after() {
        process.outputStream.close()
        process.waitFor()
    }

    /** Serves [json] as the phone config; tablets fall back to it. */
    fun serveConfig(appId: String, json: String) = write("prebid/cache/$KEY/$appId/mobile/current.json", json)

    /**
     * For example, serveFlags(APP, "NO_ADS", "NO_PREBID") writes {"flags":["NO_ADS","NO_PREBID"]},
     * and a call with no flags writes {"flags":[]}.
     */
    fun serveFlags(appId: String, vararg flags: String) =
        write("api/public/sdk-orch/v1/app/$appId", flags.joinToString(",", "{\"flags\":[", "]}") { "\"$it\"" })

    /**
     * Deleting the file makes the next flags request fail. The call returns false if the file was
     * already absent.
     */
    fun removeFlags(appId: String) = File(dir, "api/public/sdk-orch/v1/app/$appId").delete()

    private fun write(path: String, text: String) {
        // Parent directories are created as needed, and any earlier file at the path is
        // overwritten.
        File(dir, path).apply { parentFile.mkdirs() }.writeText(text)
    }

    companion object {
        /**
         * KEY forms one segment of the config path that serveConfig writes.
         */
        const val KEY = "test-key"
        private val KEYSTORE = File("target/config-stub.p12")
    }
}
