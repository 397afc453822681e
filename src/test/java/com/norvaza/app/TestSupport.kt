package com.norvaza.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/**
 * Runs stubs/cloud_server.py on a free port with a fresh data folder and points the app at it
 * (norvaza.cloud.baseUrl, read when the client is made). As a rule it must wrap the activity rule.
 */
class CloudStandIn : ExternalResource() {
    private lateinit var process: Process
    lateinit var data: File
    lateinit var url: String
    private var previousUrl: String? = null

    public override fun before() {
        data = Files.createTempDirectory("cloud").toFile()
        process = ProcessBuilder("python3", "stubs/cloud_server.py", "--port", "0", "--data", data.path, "--quiet")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val first = process.inputStream.bufferedReader().readLine() ?: error("cloud stand-in did not start")
        url = Regex("http://[0-9.]+:[0-9]+").find(first)!!.value
        previousUrl = System.setProperty("norvaza.cloud.baseUrl", url)
    }

    public override fun after() {
        stop()
        previousUrl?.let { System.setProperty("norvaza.cloud.baseUrl", it) } ?: System.clearProperty("norvaza.cloud.baseUrl")
        data.deleteRecursively()
    }

    fun stop() {
        process.destroy()
        process.waitFor()
    }

    /** A new account, made at the server directly (not through the app). */
    fun register(name: String, email: String, password: String = "secret1") {
        val conn = URL("$url/api.php?action=register").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write("""{"name":"$name","email":"$email","password":"$password"}""".toByteArray()) }
        check(conn.responseCode == 200) { "register $email: HTTP ${conn.responseCode}" }
        conn.disconnect()
    }

    /** Only test code may give an account a paid plan. */
    fun setPlan(email: String, tier: String) = update("UPDATE users SET plan_tier = ? WHERE email = ?", tier, email)

    /** Runs one UPDATE with [args] as its parameters on the stand-in's SQLite file. */
    fun update(sql: String, vararg args: String) {
        val py = "import sqlite3,sys; c=sqlite3.connect(sys.argv[1]); c.execute(sys.argv[2], sys.argv[3:]); c.commit()"
        check(ProcessBuilder("python3", "-c", py, File(data, "cloud.sqlite3").path, sql, *args).start().waitFor() == 0)
    }
}

/** Lets the main looper and real sockets work until [condition] holds (at most [timeoutMs]). */
fun ComposeTestRule.waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        waitForIdle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
        Thread.sleep(50)
    }
}
