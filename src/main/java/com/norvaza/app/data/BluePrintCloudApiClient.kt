/*
 * Talks to a remote JSON API over HTTP for the app's cloud sync layer, keeping the session token
 * and the last signed-in user in private SharedPreferences. Each request targets api.php with an
 * action query parameter, runs its OkHttp call on the IO dispatcher and sends a bearer token when
 * one is stored. JSON replies count as success only when the HTTP status is 2xx and the body holds
 * success true. The helpers postJson and getJson, used by most methods, clear the stored session
 * on HTTP 401 and update lastReachable, which with the token decides isConnected. Register or
 * login must come first, since they store the token that the uploads and downloads require.
 */
package com.norvaza.app.data

import android.content.Context
import com.norvaza.app.model.CloudTeam
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState
import com.norvaza.app.model.SubscriptionTier
import com.norvaza.app.model.TeamDetailsPayload
import com.norvaza.app.model.TeamInvite
import com.norvaza.app.model.TeamMember
import com.norvaza.app.model.UserProfile
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps no Context reference, only its SharedPreferences, so instances built from the same app
 * read and write the same stored token and cached user.
 */
class BluePrintCloudApiClient(
    context: Context
) : CloudSyncProvider {
    /**
     * Holds two keys, bearer_token and cached_user; MODE_PRIVATE keeps the file readable by this
     * app only.
     */
    private val prefs = context.getSharedPreferences("blueprint_cloud_auth", Context.MODE_PRIVATE)
    internal val gson = Gson()
    /**
     * One client is reused for every call; the 60 second read and write limits apply to each
     * socket read or write, not to a whole upload or download.
     */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Read once from the system property norvaza.cloud.baseUrl (e.g. a replacement server on this
     * machine), else DEFAULT_BASE_URL. A trailing '/' is dropped, since paths are appended as
     * "/api.php".
     */
    override val cloudBaseUrl: String = (System.getProperty("norvaza.cloud.baseUrl") ?: DEFAULT_BASE_URL).trimEnd('/')

    @Volatile
    internal var lastReachable = false

    /**
     * Only checks for a stored non-blank token; it does not ask the server whether the session is
     * still valid.
     */
    override val isSignedIn: Boolean
        get() = !authToken.isNullOrBlank()

    override val isConnected: Boolean
        get() = isSignedIn && lastReachable

    /**
     * Returns the user saved by the last login, register or workspace fetch, marked fromCache so
     * callers can tell it from live data.
     */
    override val cachedUser: UserProfile?
        get() {
            // A user JSON left behind without a token is ignored, so a cleared token also hides
            // the cached user.
            if (!isSignedIn) return null
            val json = prefs.getString("cached_user", null) ?: return null
            // Bad or outdated JSON yields null instead of an exception.
            return runCatching { gson.fromJson(json, UserProfile::class.java)?.copy(fromCache = true) }.getOrNull()
        }

    /**
     * A blank stored value reads as null, and writing null or blank removes the key, so "no token"
     * and "blank token" behave the same everywhere. apply() updates memory at once and writes to
     * disk in the background.
     */
    internal var authToken: String?
        get() = prefs.getString("bearer_token", null)?.takeIf { it.isNotBlank() }
        set(value) {
            if (value.isNullOrBlank()) {
                prefs.edit().remove("bearer_token").apply()
            } else {
                prefs.edit().putString("bearer_token", value).apply()
            }
        }

    /**
     * Passing null removes the key, which is how logout and a 401 reply forget the user.
     */
    internal fun saveCachedUser(user: UserProfile?) {
        if (user == null) {
            prefs.edit().remove("cached_user").apply()
        } else {
            prefs.edit().putString("cached_user", gson.toJson(user)).apply()
        }
    }

    /**
     * Missing fields fall back to id 0, name "User" and empty email. isSuperAdmin is true only
     * when the field is literally true. A parsed user is live data, so fromCache is false.
     */
    private fun parseUser(obj: JsonObject): UserProfile =
        UserProfile(
            id = obj.get("id")?.asInt ?: 0,
            name = obj.get("name")?.asString ?: "User",
            email = obj.get("email")?.asString ?: "",
            planTier = SubscriptionTier.fromCode(obj.get("plan_tier")?.asString),
            isSuperAdmin = obj.get("is_super_admin")?.asBoolean == true,
            fromCache = false
        )

    /**
     * Serialises the payload map to JSON with Gson, posts it, and returns the whole reply object
     * on success so callers can read their own fields from it.
     */
    private suspend fun postJson(action: String, payload: Map<String, Any?>): Result<JsonObject> =
        withContext(Dispatchers.IO) {
            try {
                // The action is put into the URL as given, so callers pass fixed action names
                // only.
                val url = "$cloudBaseUrl/api.php?action=$action"
                val body = gson.toJson(payload).toRequestBody(JSON_MEDIA)
                val reqBuilder = Request.Builder().url(url).post(body)
                authToken?.let { reqBuilder.header("Authorization", "Bearer $it") }
                http.newCall(reqBuilder.build()).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // A body that is empty or not JSON, such as an HTML error page, becomes null
                    // and is handled as a failure below.
                    val json = runCatching { gson.fromJson(raw, JsonObject::class.java) }.getOrNull()
                    // For example, HTTP 200 with {"success":false,"error":"Email taken"} fails
                    // with "Email taken"; HTTP 500 with no JSON fails with "Request failed (HTTP
                    // 500)".
                    if (!resp.isSuccessful || json == null || json.get("success")?.asBoolean != true) {
                        val err = json?.get("error")?.asString ?: "Request failed (HTTP ${resp.code})"
                        // The session is no longer valid: drop the stored credentials
                        if (resp.code == 401) {
                            // After this isSignedIn and isConnected are false, and later requests
                            // go out without an Authorization header.
                            authToken = null
                            saveCachedUser(null)
                            lastReachable = false
                        }
                        // return@use leaves only the use block, so the response is still closed
                        // before the failure is returned.
                        return@use Result.failure(Exception(err))
                    }
                    // Only a full success sets this; a non-401 failure reply leaves the previous
                    // value as it was.
                    lastReachable = true
                    Result.success(json)
                }
            } catch (e: Exception) {
                // Network errors, timeouts and other thrown exceptions mark the server unreachable
                // and come back as a failed Result instead of propagating.
                lastReachable = false
                Result.failure(e)
            }
        }

    /**
     * Same checks and 401 handling as postJson, but for GET requests whose parameters travel in
     * the URL.
     */
    private suspend fun getJson(action: String, query: String = ""): Result<JsonObject> =
        withContext(Dispatchers.IO) {
            // The query is appended as raw text, so callers pass it already in key=value form; for
            // example "team_id=5" gives "...?action=team_details&team_id=5", and a blank query
            // adds nothing.
            val q = if (query.isBlank()) "" else "&$query"
            val url = "$cloudBaseUrl/api.php?action=$action$q"
            try {
                val reqBuilder = Request.Builder().url(url).get()
                authToken?.let { reqBuilder.header("Authorization", "Bearer $it") }
                http.newCall(reqBuilder.build()).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    val json = runCatching { gson.fromJson(raw, JsonObject::class.java) }.getOrNull()
                    if (!resp.isSuccessful || json == null || json.get("success")?.asBoolean != true) {
                        val err = json?.get("error")?.asString ?: "Request failed (HTTP ${resp.code})"
                        if (resp.code == 401) {
                            authToken = null
                            saveCachedUser(null)
                            lastReachable = false
                        }
                        return@use Result.failure<JsonObject>(Exception(err))
                    }
                    lastReachable = true
                    Result.success(json)
                }
            } catch (e: Exception) {
                lastReachable = false
                Result.failure(e)
            }
        }

    /**
     * Name and email are trimmed but the password is sent exactly as typed; the device label is
     * fixed.
     */
    override suspend fun register(name: String, email: String, password: String): Result<UserProfile> {
        val res = postJson(
            "register",
            mapOf("name" to name.trim(), "email" to email.trim(), "password" to password, "device_label" to "Android App")
        ).getOrElse { return Result.failure(it) }
        val token = res.get("token")?.asString ?: throw Exception("Missing session token")
        val user = parseUser(res.getAsJsonObject("user"))
        // The token is stored before the user is cached, and cachedUser only returns a user while
        // a token is present.
        authToken = token
        saveCachedUser(user)
        return Result.success(user)
    }

    /**
     * Same flow as register: on success the returned token and user replace whatever was stored.
     */
    override suspend fun login(email: String, password: String): Result<UserProfile> {
        val res = postJson(
            "login",
            mapOf("email" to email.trim(), "password" to password, "device_label" to "Android App")
        ).getOrElse { return Result.failure(it) }
        val token = res.get("token")?.asString ?: throw Exception("Missing session token")
        val user = parseUser(res.getAsJsonObject("user"))
        authToken = token
        saveCachedUser(user)
        return Result.success(user)
    }

    /**
     * Signing out locally never depends on the server: the stored token, cached user and
     * reachability are cleared whether or not the logout request succeeds.
     */
    override suspend fun logout() {
        if (isSignedIn) {
            // This runs before the token is cleared, so the request still carries the
            // Authorization header the server needs to end that session.
            runCatching { postJson("logout", emptyMap()) }
        }
        authToken = null
        saveCachedUser(null)
        lastReachable = false
    }

    /**
     * One GET loads the user, teams, pending invites, projects and drawings together, and the user
     * is cached again as the newest profile.
     */
    override suspend fun fetchWorkspace(): Result<CloudWorkspaceSnapshot> {
        val json = getJson("workspace").getOrElse { return Result.failure(it) }
        val user = parseUser(json.getAsJsonObject("user"))
        saveCachedUser(user)
        // Gson returns null for an absent field, so a missing list becomes empty instead of
        // failing the fetch.
        val teams: List<CloudTeam> = gson.fromJson(json.get("teams"), object : TypeToken<List<CloudTeam>>() {}.type)
            ?: emptyList()
        val invites: List<TeamInvite> = gson.fromJson(json.get("pending_invites"), object : TypeToken<List<TeamInvite>>() {}.type)
            ?: emptyList()
        val projects: List<Project> = gson.fromJson(json.get("projects"), object : TypeToken<List<Project>>() {}.type)
            ?: emptyList()
        val drawings: List<DrawingRecord> = gson.fromJson(json.get("drawings"), object : TypeToken<List<DrawingRecord>>() {}.type)
            ?: emptyList()
        // Cloud drawings with no local id get one built from the server id, for example id 42
        // gives "cloud_42", and every drawing is marked CLOUD_ONLY.
        val syncedDrawings = drawings.map {
            it.copy(
                localId = it.localId.ifBlank { "cloud_${it.id}" },
                syncState = StorageSyncState.CLOUD_ONLY
            )
        }
        return Result.success(CloudWorkspaceSnapshot(user, teams, invites, projects, syncedDrawings))
    }

    /**
     * The reply's team object is mapped straight onto CloudTeam by Gson field names.
     */
    override suspend fun createTeam(name: String): Result<CloudTeam> {
        val res = postJson("create_team", mapOf("name" to name.trim())).getOrElse { return Result.failure(it) }
        return Result.success(gson.fromJson(res.getAsJsonObject("team"), CloudTeam::class.java))
    }

    override suspend fun joinTeamByCode(inviteCode: String): Result<String> {
        // For example " ab12x " is sent as "AB12X".
        val code = inviteCode.trim().uppercase()
        val res = postJson("join_team", mapOf("invite_code" to code)).getOrElse { return Result.failure(it) }
        // The server's message is preferred, with a fixed text when the reply has none.
        return Result.success(res.get("message")?.asString ?: "Joined team!")
    }

    /**
     * The role string is passed through unchanged; only the email is trimmed.
     */
    override suspend fun inviteMember(teamId: Int, email: String, role: String): Result<String> {
        val res = postJson(
            "invite_member",
            mapOf("team_id" to teamId, "email" to email.trim(), "role" to role)
        ).getOrElse { return Result.failure(it) }
        return Result.success(res.get("message")?.asString ?: "Invitation sent!")
    }

    /**
     * Only success or failure matters here; the reply body is ignored.
     */
    override suspend fun respondInvite(inviteId: Int, accept: Boolean): Result<Unit> {
        postJson("respond_invite", mapOf("invite_id" to inviteId, "accept" to accept))
            .getOrElse { return Result.failure(it) }
        return Result.success(Unit)
    }

    /**
     * Team, members and invites come from one GET; missing member or invite lists become empty.
     */
    override suspend fun fetchTeamDetails(teamId: Int): Result<TeamDetailsPayload> {
        val json = getJson("team_details", "team_id=$teamId").getOrElse { return Result.failure(it) }
        val team: CloudTeam = gson.fromJson(json.getAsJsonObject("team"), CloudTeam::class.java)
        val members: List<TeamMember> = gson.fromJson(json.get("members"), object : TypeToken<List<TeamMember>>() {}.type)
            ?: emptyList()
        val invites: List<TeamInvite> = gson.fromJson(json.get("invites"), object : TypeToken<List<TeamInvite>>() {}.type)
            ?: emptyList()
        return Result.success(TeamDetailsPayload(team, members, invites))
    }

    override suspend fun regenerateInviteCode(teamId: Int): Result<String> {
        val res = postJson("regenerate_invite_code", mapOf("team_id" to teamId))
            .getOrElse { return Result.failure(it) }
        // A success reply without invite_code yields an empty string, not a failure.
        return Result.success(res.get("invite_code")?.asString.orEmpty())
    }

    /**
     * The role is sent unchanged; the reply body is ignored.
     */
    override suspend fun updateMemberRole(teamId: Int, userId: Int, role: String): Result<Unit> {
        postJson("update_member_role", mapOf("team_id" to teamId, "user_id" to userId, "role" to role))
            .getOrElse { return Result.failure(it) }
        return Result.success(Unit)
    }

    override suspend fun removeMember(teamId: Int, userId: Int): Result<Unit> {
        postJson("remove_member", mapOf("team_id" to teamId, "user_id" to userId))
            .getOrElse { return Result.failure(it) }
        return Result.success(Unit)
    }

    override suspend fun createCloudProject(
        name: String,
        description: String,
        teamId: Int?,
        restrictedAccess: Boolean,
        assignedUserIds: List<Int>
    ): Result<Project> {
        // assigned_user_ids is serialised as a JSON array of ints, empty when no users are picked.
        val payload = mutableMapOf<String, Any?>(
            "name" to name.trim(),
            "description" to description.trim(),
            "restricted_access" to restrictedAccess,
            "assigned_user_ids" to assignedUserIds
        )
        // A null, zero or negative team id leaves team_id out of the payload altogether; for
        // example teamId 0 sends no team_id field.
        if (teamId != null && teamId > 0) payload["team_id"] = teamId
        val res = postJson("create_project", payload).getOrElse { return Result.failure(it) }
        return Result.success(gson.fromJson(res.getAsJsonObject("project"), Project::class.java))
    }

    /**
     * The restriction flag and the full list of assigned user ids are sent together in one
     * request.
     */
    override suspend fun updateProjectAccess(
        projectId: Int,
        restrictedAccess: Boolean,
        assignedUserIds: List<Int>
    ): Result<Unit> {
        postJson(
            "update_project_access",
            mapOf(
                "project_id" to projectId,
                "restricted_access" to restrictedAccess,
                "assigned_user_ids" to assignedUserIds
            )
        ).getOrElse { return Result.failure(it) }
        return Result.success(Unit)
    }

    /**
     * Sends the file as multipart form data rather than JSON, so it builds its own request instead
     * of using postJson.
     */
    override suspend fun uploadBlueprint(
        projectId: Int,
        name: String,
        file: File,
        annotationsJson: String?,
        scaleRatio: Double?
    ): Result<Int> = withContext(Dispatchers.IO) {
        try {
            // Fails before any network call when signed out, and does not change lastReachable.
            val token = authToken ?: return@withContext Result.failure(Exception("Please sign in first."))
            // The type comes from the file extension, ignoring case: "Plan.PDF" is sent as
            // application/pdf, and any unlisted extension as application/octet-stream.
            val mime = when (file.extension.lowercase(Locale.ROOT)) {
                "pdf" -> "application/pdf"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                else -> "application/octet-stream"
            }.toMediaType()
            val form = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("project_id", projectId.toString())
                .addFormDataPart("name", name)
                .addFormDataPart("file", file.name, file.asRequestBody(mime))
            // Annotations are only added when non-blank, so an empty string sends no
            // annotations_data part.
            if (!annotationsJson.isNullOrBlank()) form.addFormDataPart("annotations_data", annotationsJson)
            // Sent as Kotlin's decimal text, for example 0.5 becomes "0.5".
            if (scaleRatio != null) form.addFormDataPart("scale_ratio", scaleRatio.toString())
            val req = Request.Builder()
                .url("$cloudBaseUrl/api.php?action=upload_blueprint")
                .header("Authorization", "Bearer $token")
                .post(form.build())
                .build()
            http.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                val json = runCatching { gson.fromJson(raw, JsonObject::class.java) }.getOrNull()
                if (!resp.isSuccessful || json == null || json.get("success")?.asBoolean != true) {
                    val err = json?.get("error")?.asString ?: "Upload failed (HTTP ${resp.code})"
                    return@use Result.failure(Exception(err))
                }
                lastReachable = true
                // The new drawing's server id is the result.
                Result.success(json.get("drawing_id").asInt)
            }
        } catch (e: Exception) {
            lastReachable = false
            Result.failure(e)
        }
    }

    /**
     * Streams the raw file bytes into destFile; the reply is not JSON, so only the HTTP status is
     * checked.
     */
    override suspend fun downloadBlueprint(drawingId: Int, destFile: File): Result<File> =
        withContext(Dispatchers.IO) {
            try {
                val token = authToken ?: return@withContext Result.failure(Exception("Please sign in first."))
                val req = Request.Builder()
                    .url("$cloudBaseUrl/api.php?action=download_blueprint&drawing_id=$drawingId")
                    .header("Authorization", "Bearer $token")
                    .get()
                    .build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        return@use Result.failure(Exception("Download failed (HTTP ${resp.code})"))
                    }
                    // Missing parent folders are created so the write below can open the file.
                    destFile.parentFile?.mkdirs()
                    // outputStream() replaces any existing content of destFile; a reply with no
                    // body returns a failure.
                    resp.body?.byteStream()?.use { input ->
                        destFile.outputStream().use { output -> input.copyTo(output) }
                    } ?: return@use Result.failure(Exception("Empty blueprint response"))
                    lastReachable = true
                    Result.success(destFile)
                }
            } catch (e: Exception) {
                lastReachable = false
                Result.failure(e)
            }
        }

    /**
     * A field that is absent and one that is JSON null both become null in the snapshot.
     */
    override suspend fun fetchDrawingAnnotation(drawingId: Int): Result<CloudAnnotationSnapshot> {
        val json = getJson("get_annotation", "drawing_id=$drawingId").getOrElse { return Result.failure(it) }
        return Result.success(
            CloudAnnotationSnapshot(
                annotationsData = json.get("annotations_data")?.takeUnless { it.isJsonNull }?.asString,
                scaleRatio = json.get("scale_ratio")?.takeUnless { it.isJsonNull }?.asDouble,
                updatedByName = json.get("updated_by_name")?.takeUnless { it.isJsonNull }?.asString,
                updatedAt = json.get("updated_at")?.takeUnless { it.isJsonNull }?.asString
            )
        )
    }

    override suspend fun saveDrawingAnnotation(
        drawingId: Int,
        annotationsJson: String?,
        scaleRatio: Double?
    ): Result<Unit> {
        // annotations_data is put in the payload even when annotationsJson is null.
        val payload = mutableMapOf<String, Any?>(
            "drawing_id" to drawingId,
            "annotations_data" to annotationsJson
        )
        // scale_ratio is only sent when given, so saving annotations without a scale sends no
        // scale field.
        if (scaleRatio != null) payload["scale_ratio"] = scaleRatio
        postJson("save_annotation", payload).getOrElse { return Result.failure(it) }
        return Result.success(Unit)
    }

    /**
     * Sends only the new ratio for the drawing; the reply body is ignored.
     */
    override suspend fun updateDrawingScale(drawingId: Int, scaleRatio: Double): Result<Unit> {
        postJson("update_scale", mapOf("drawing_id" to drawingId, "scale_ratio" to scaleRatio))
            .getOrElse { return Result.failure(it) }
        return Result.success(Unit)
    }

    /**
     * The photo part is always labelled image/jpeg, whatever the file's extension, and the result
     * is the url field of the reply.
     */
    override suspend fun uploadPhoto(projectId: Int, photoFile: File): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                // Fails before any network call when no token is stored.
                val token = authToken ?: return@withContext Result.failure(Exception("Not signed in"))
                val form = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("project_id", projectId.toString())
                    .addFormDataPart(
                        "photo",
                        photoFile.name,
                        photoFile.asRequestBody("image/jpeg".toMediaType())
                    )
                    .build()
                val req = Request.Builder()
                    .url("$cloudBaseUrl/api.php?action=upload_photo")
                    .header("Authorization", "Bearer $token")
                    .post(form)
                    .build()
                http.newCall(req).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    val json = runCatching { gson.fromJson(raw, JsonObject::class.java) }.getOrNull()
                    if (!resp.isSuccessful || json == null || json.get("success")?.asBoolean != true) {
                        return@use Result.failure(Exception(json?.get("error")?.asString ?: "Photo upload failed"))
                    }
                    Result.success(json.get("url").asString)
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Asks the server to delete the drawing by its server id; nothing local is touched here.
     */
    override suspend fun deleteCloudDrawing(drawingId: Int): Result<Unit> {
        postJson("delete_drawing", mapOf("drawing_id" to drawingId)).getOrElse { return Result.failure(it) }
        return Result.success(Unit)
    }

    /**
     * DEFAULT_BASE_URL is used when the norvaza.cloud.baseUrl property is not set; JSON_MEDIA is
     * the content type of every postJson body.
     */
    companion object {
        const val DEFAULT_BASE_URL = "https://api.example"
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
