/*
 * Tests BluePrintCloudApiClient against a MockWebServer whose URL is put in the
 * norvaza.cloud.baseUrl property before each client is built, and restored afterwards. Tests queue
 * canned replies, run the suspending client calls in runBlocking, then inspect the recorded
 * requests (path, Authorization header, JSON or multipart body) and the returned Result or its
 * failure message. signIn queues LOGIN and consumes its request, so a later takeRequest sees only
 * the call under test. The last test instead gives the server a dispatcher keyed on the action
 * query parameter and drives DrawingsViewModel.
 */
package com.norvaza.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.StorageSyncState
import com.norvaza.app.model.SubscriptionTier
import com.norvaza.app.ui.DrawingsViewModel
import com.norvaza.app.ui.saveEditorAnnotations
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** What the cloud client sends, and how it reads answers and failures (SERVER-API.md). */
@RunWith(RobolectricTestRunner::class)
class BluePrintCloudApiClientTest {
    /**
     * Without a dispatcher, the server answers requests in the order replies were queued.
     */
    private val server = MockWebServer()
    private lateinit var client: BluePrintCloudApiClient
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private var previousUrl: String? = null

    @Before
    fun setUp() {
        server.start()
        // setProperty returns the previous value, which is kept so tearDown can restore it. The
        // client is built only after the property is set.
        previousUrl = System.setProperty("norvaza.cloud.baseUrl", server.url("/").toString())
        client = BluePrintCloudApiClient(app)
    }

    @After
    fun tearDown() {
        server.shutdown()
        // If no value was set before, the property is cleared rather than left pointing at the
        // shut-down server.
        previousUrl?.let { System.setProperty("norvaza.cloud.baseUrl", it) } ?: System.clearProperty("norvaza.cloud.baseUrl")
    }

    private fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun signIn() {
        reply(LOGIN)
        runBlocking { client.login("ann@x.io", "secret1") }.getOrThrow()
        // takeRequest removes the login request, so the next takeRequest returns the call under
        // test.
        server.takeRequest()
    }

    /**
     * The block runs with the client as its receiver, so tests write calls such as register(...)
     * directly.
     */
    private fun <T> call(block: suspend BluePrintCloudApiClient.() -> Result<T>): Result<T> = runBlocking { client.block() }

    /**
     * The !! makes the test fail if the Result was a success.
     */
    private fun failure(r: Result<*>) = r.exceptionOrNull()!!.message

    @Test
    fun registerGoesWithoutBearerAndLaterCallsCarryIt() {
        reply(LOGIN)
        // The name and email are given with spaces around them; the body sent has them trimmed,
        // while the password keeps its spaces.
        val user = call { register(" Ann ", " ann@x.io ", " pw 123 ") }.getOrThrow()
        val req = server.takeRequest()
        assertEquals("/api.php?action=register", req.path)
        assertNull(req.getHeader("Authorization"))
        assertEquals("application/json; charset=utf-8", req.getHeader("Content-Type"))
        assertEquals("""{"name":"Ann","email":"ann@x.io","password":" pw 123 ","device_label":"Android App"}""", req.body.readUtf8())
        // The reply's "team" plan_tier is read as TEAM_CLOUD.
        assertEquals(SubscriptionTier.TEAM_CLOUD, user.planTier)
        assertFalse(user.isSuperAdmin) // is_super_admin 1 is not true
        // The user from the reply is cached on the client.
        assertEquals("Ann", client.cachedUser!!.name)

        // A personal project leaves team_id out; a team project sends it.
        reply("""{"success":true,"project":{"id":4,"name":"P"}}""")
        assertEquals(4, call { createCloudProject(" P ", "d", null, true, listOf(2)) }.getOrThrow().id)
        val create = server.takeRequest()
        // The token T1 from the register reply is now sent as a bearer token.
        assertEquals("Bearer T1", create.getHeader("Authorization"))
        // The project name is trimmed, and with a null team the body has no team_id key.
        assertEquals("""{"name":"P","description":"d","restricted_access":true,"assigned_user_ids":[2]}""", create.body.readUtf8())
        reply("""{"success":true,"project":{"id":5,"name":"Q"}}""")
        call { createCloudProject("Q", "", 9, false, emptyList()) }
        // A team id of 9 is added as the last key of the body.
        assertTrue(server.takeRequest().body.readUtf8().endsWith(""","team_id":9}"""))
    }

    @Test
    fun successNeeds2xxJsonObjectAndTrue() {
        signIn()
        reply("""{"success":1}""")
        // A success value of 1 counts as failure even with HTTP 200, and the message falls back to
        // the status code.
        assertEquals("Request failed (HTTP 200)", failure(call { joinTeamByCode("abcde") }))
        reply("""{"success":"true"}""")
        // The string "true" is accepted as success.
        assertEquals("Joined team!", call { joinTeamByCode("abcde") }.getOrThrow())
        reply("""{"success":true}""", 404)
        // A non-2xx status fails even when the body says success is true.
        assertEquals("Request failed (HTTP 404)", failure(call { respondInvite(1, true) }))
        reply("""{"success":false,"error":"Only the team owner can do this."}""", 403)
        // When the body has an error text, that text becomes the failure message.
        assertEquals("Only the team owner can do this.", failure(call { fetchTeamDetails(3) }))
        reply("<html>oops</html>", 500)
        assertEquals("Request failed (HTTP 500)", failure(call { fetchWorkspace() }))
        // None of these failures is a 401, so the session survives them all.
        assertTrue(client.isSignedIn)
    }

    @Test
    fun unauthorizedClearsTheSession() {
        // Both actions are checked the same way, with a fresh sign-in before each.
        for (action in listOf<suspend BluePrintCloudApiClient.() -> Result<Any>>({ fetchWorkspace() }, { regenerateInviteCode(1) })) {
            signIn()
            reply("""{"success":false,"error":"Your session has expired."}""", 401)
            assertEquals("Your session has expired.", failure(call(action)))
            server.takeRequest()
            assertFalse(client.isSignedIn)
            assertNull(client.cachedUser)
        }
        reply("""{"success":true,"team":{"id":1,"name":"Crew"}}""")
        call { createTeam("Crew") }
        // After the session is cleared, later calls go out with no Authorization header.
        assertNull(server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun uploadsSendMultipartParts() {
        val pdf = File(app.filesDir, "plan.PDF").apply { writeText("%PDF-1.4") }
        val photo = File(app.filesDir, "site.jpg").apply { writeText("jpeg") }
        assertEquals("Please sign in first.", failure(call { uploadBlueprint(3, "Plan", pdf, null, null) }))
        assertEquals("Not signed in", failure(call { uploadPhoto(3, photo) }))
        // Both uploads fail before any request, with different messages.
        assertEquals(0, server.requestCount)

        signIn()
        reply("""{"success":true,"drawing_id":42}""")
        assertEquals(42, call { uploadBlueprint(3, "Plan A", pdf, """{"1":{}}""", 1.0E-4) }.getOrThrow())
        val up = server.takeRequest()
        assertEquals("Bearer T1", up.getHeader("Authorization"))
        val body = up.body.readUtf8()
        // The upper-case .PDF name still gets the application/pdf part type.
        for (part in listOf("name=\"project_id\"", "name=\"name\"", "Plan A", "name=\"file\"; filename=\"plan.PDF\"",
            "Content-Type: application/pdf", "name=\"annotations_data\"", "{\"1\":{}}", "name=\"scale_ratio\"", "1.0E-4")) {
            assertTrue(part, body.contains(part))
        }

        reply("""{"success":true,"url":"photos/p1.jpg"}""")
        assertEquals("photos/p1.jpg", call { uploadPhoto(3, photo) }.getOrThrow())
        val photoBody = server.takeRequest().body.readUtf8()
        assertTrue(photoBody.contains("name=\"photo\"; filename=\"site.jpg\"") && photoBody.contains("Content-Type: image/jpeg"))

        // No optional parts when absent; a 401 on an upload leaves the session alone.
        reply("""{"success":false,"error":"Expired"}""", 401)
        assertEquals("Expired", failure(call { uploadBlueprint(3, "Plan", pdf, null, null) }))
        val bare = server.takeRequest().body.readUtf8()
        // With null annotations and a null scale, those parts are left out of the body entirely.
        assertFalse(bare.contains("annotations_data") || bare.contains("scale_ratio"))
        // Unlike the JSON calls above, a 401 on an upload does not end the session.
        assertTrue(client.isSignedIn)
    }

    @Test
    fun downloadWritesBytesAndFailsOnNon2xx() {
        // Neither the file nor its parent folders exist yet; the download must create them.
        val dest = File(app.filesDir, "new/dir/plan.pdf")
        assertEquals("Please sign in first.", failure(call { downloadBlueprint(7, dest) }))
        signIn()
        // The body contains a zero byte and a negative byte, so the written file must match byte
        // for byte.
        server.enqueue(MockResponse().setBody(Buffer().write(byteArrayOf(37, 80, 68, 70, 0, -1))))
        assertEquals(dest, call { downloadBlueprint(7, dest) }.getOrThrow())
        assertEquals("/api.php?action=download_blueprint&drawing_id=7", server.takeRequest().path)
        assertEquals(listOf<Byte>(37, 80, 68, 70, 0, -1), dest.readBytes().toList())

        reply("""{"success":false,"error":"Drawing not found."}""", 404)
        // A non-2xx download fails with its own message, and no file is written.
        assertEquals("Download failed (HTTP 404)", failure(call { downloadBlueprint(8, File(app.filesDir, "other.pdf")) }))
        assertFalse(File(app.filesDir, "other.pdf").exists())
    }

    /** The view model turns thrown and returned client failures into the banner, and follows a 401. */
    @Test
    fun viewModelShowsFailuresInBannerAndFollowsSessionLoss() {
        // Actions missing from the map get a bare 401. The register reply has no token, so the
        // view model shows a missing-token banner.
        val replies = mutableMapOf("workspace" to WORKSPACE, "register" to """{"success":true}""",
            "login" to LOGIN)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = replies[request.requestUrl!!.queryParameter("action")] ?: return MockResponse().setResponseCode(401)
                return MockResponse().setBody(body)
            }
        }
        val vm = DrawingsViewModel(app)
        // This local wait only idles the looper; when it times out, the message includes the
        // current banner.
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out; banner: ${vm.statusBannerMessage}" }
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
        }
        vm.registerCloudAccount("Ann", "ann@x.io", "secret1")
        waitFor { vm.statusBannerMessage == "⚠️ Missing session token" }
        assertFalse(vm.isSignedInToCloud())

        vm.loginCloudAccount("ann@x.io", "secret1")
        waitFor { vm.isSignedInToCloud() && vm.isCloudConnected }

        // With workspace removed as well, both team_details and any workspace call now answer 401.
        replies.remove("workspace")
        // team_details answers 401: the session is gone, and the screens show the local user again.
        vm.loadTeamDetails(1)
        waitFor { !vm.isSignedInToCloud() }
        // After the session is lost, the current user falls back to id 1 with an empty email.
        waitFor { vm.currentUser.id == 1 && vm.currentUser.email == "" }

        // The editor's cloud save meets a 401: the edit stays on the phone and the session ends here too.
        replies["workspace"] = WORKSPACE
        vm.loginCloudAccount("ann@x.io", "secret1")
        waitFor { vm.isSignedInToCloud() && vm.isCloudConnected }
        // team_details is still absent from the map, so the cloud save of this synced record meets
        // a 401.
        val plan = DrawingRecord(id = 5, localId = "cloud_5", name = "Plan", syncState = StorageSyncState.SYNCED_CLOUD)
        runBlocking { vm.saveEditorAnnotations(plan, mapOf(1 to PageAnnotations()), null) }
        // The record in the list is marked MODIFIED_OFFLINE instead of staying SYNCED_CLOUD.
        assertEquals(StorageSyncState.MODIFIED_OFFLINE, vm.drawings.single { it.id == 5 }.syncState)
        waitFor { !vm.isSignedInToCloud() }
    }

    private companion object {
        /**
         * One user JSON is shared by the login and workspace replies; its plan_tier is "team".
         */
        const val USER = """{"id":7,"name":"Ann","email":"ann@x.io","plan_tier":"team","is_super_admin":1}"""
        const val LOGIN = """{"success":true,"token":"T1","user":$USER}"""
        const val WORKSPACE = """{"success":true,"user":$USER}"""
    }
}
