/*
 * Sends a GET to the cloud api.php action, adding a bearer token when one is set, and wraps the
 * parsed JSON in a Result. Success needs a 2xx status and a true success field.
 */
package com.norvaza.app.data

import com.google.gson.JsonObject
import okhttp3.Request

internal suspend fun BluePrintCloudApiClient.getJson(query: String, action: String): Result<JsonObject> = try {
    // A non-blank query is joined with &, so the query "id=5" gives action=x&id=5.
    val qs = if (query.isBlank()) "" else "&$query"
    val url = "$cloudBaseUrl/api.php?action=$action$qs"
    val reqBuilder = Request.Builder().url(url).get()
    authToken?.let { reqBuilder.header("Authorization", "Bearer $it") }
    http.newCall(reqBuilder.build()).execute().use { resp ->
        val raw = resp.body?.string().orEmpty()
        // Empty or malformed bodies become null instead of throwing, which sends them to the
        // failure branch.
        val json = runCatching { gson.fromJson(raw, JsonObject::class.java) }.getOrNull()
        if (resp.isSuccessful && json != null && json.get("success")?.asBoolean == true) {
            lastReachable = true
            Result.success(json)
        } else {
            val errMsg = json?.get("error")?.asString ?: "Request failed (HTTP ${resp.code})"
            // An expired or rejected token signs the user out locally.
            if (resp.code == 401) {
                authToken = null
                saveCachedUser(null)
                lastReachable = false
            }
            Result.failure(Exception(errMsg))
        }
    }
} catch (e: Exception) {
    // Thrown errors, such as network failures, mark the server as unreachable.
    lastReachable = false
    Result.failure(e)
}
