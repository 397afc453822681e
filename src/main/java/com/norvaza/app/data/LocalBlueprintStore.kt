/*
 * Keeps an offline copy of the user's folders (projects) and drawing records as Gson JSON in a
 * private SharedPreferences file, and copies imported blueprints and photos into app-private
 * directories. Each list is read whole, changed in memory and written whole through saveProjects
 * or saveLocalDrawings, so every mutating method does a full read-modify-write. Negative ids mark
 * local folders and drawings, positive ids mark cloud ones. getProjects ensures a local folder
 * exists. The two merge methods fold a cloud list into the stored state, tagging each drawing as
 * cloud only, synced with a cached file, modified offline or local only.
 */
package com.norvaza.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Context is used only for filesDir, SharedPreferences and the content resolver.
 */
class LocalBlueprintStore(
    private val context: Context
) {

    /**
     * MODE_PRIVATE limits the file to this app; both lists and the author name live in this one
     * file.
     */
    private val prefs = context.getSharedPreferences(
        "blueprint_local_store",
        Context.MODE_PRIVATE
    )

    private val gson = Gson()

    /**
     * The directory is created when the store is constructed, and mkdirs simply returns false when
     * it already exists.
     */
    val blueprintsDir = File(context.filesDir, "blueprints").apply {
        mkdirs()
    }

    val photosDir = File(context.filesDir, "photos").apply {
        mkdirs()
    }

    /**
     * Stored data is found only through these exact keys, so renaming one leaves earlier data
     * unread under the old key.
     */
    companion object {
        private const val KEY_PROJECTS =
            "local_projects_v2"

        private const val KEY_LOCAL_AUTHOR_NAME =
            "local_author_name_v1"

        private const val KEY_DRAWINGS =
            "saved_drawings_v1"
    }

    /**
     * The getter falls back to "Me" when nothing is stored or the stored text is blank, and the
     * setter stores "Me" for blank input, so the value read is never blank.
     */
    var localAuthorName: String
        get() = prefs.getString(
            KEY_LOCAL_AUTHOR_NAME,
            "Me"
        )
            ?.ifBlank { "Me" }
            ?: "Me"

        set(value) {
            val clean = value
                .trim()
                .ifBlank { "Me" }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following read already sees the new name.
            prefs.edit()
                .putString(
                    KEY_LOCAL_AUTHOR_NAME,
                    clean
                )
                .apply()
        }

    /**
     * Returns the stored folders, first inserting and saving a default local folder when no
     * negative id is present.
     */
    fun getProjects(): List<Project> {
        val json = prefs.getString(
            KEY_PROJECTS,
            null
        )

        // Unparseable JSON is treated like no data, so the default folder is then created and
        // saved over the unreadable text.
        val storedProjects = if (json.isNullOrBlank()) {
            emptyList()
        } else {
            try {
                val type = object :
                    TypeToken<List<Project>>() {}.type

                gson.fromJson<List<Project>>(
                    json,
                    type
                )
                    ?: emptyList()
            } catch (
                _: Exception
            ) {
                emptyList()
            }
        }

        /*
         * Local folders use negative IDs.
         * Cloud folders use positive IDs.
         */
        val existingLocalProjects =
            storedProjects.filter {
                it.id < 0
            }

        // Once any local folder exists the list is returned as stored, with no write.
        if (
            existingLocalProjects.isNotEmpty()
        ) {
            return storedProjects
        }

        val defaultLocalProject =
            Project(
                id = -1,
                name = "My Local Blueprints",
                description = "Stored offline on this device",
                createdAt = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm",
                    Locale.UK
                ).format(Date())
            )

        // Only positive ids survive the migration, so a stored folder with id 0 is dropped; stored
        // [5, 7] becomes [-1, 5, 7] and is saved.
        val migratedProjects =
            listOf(defaultLocalProject) +
                    storedProjects.filter {
                        it.id > 0
                    }

        saveProjects(migratedProjects)

        return migratedProjects
    }

    fun saveProjects(
        list: List<Project>
    ) {
        prefs.edit()
            .putString(
                KEY_PROJECTS,
                gson.toJson(list)
            )
            .apply()
    }

    fun createLocalProject(name: String, description: String = ""): Project {
        val projects = getProjects().toMutableList()

        /*
         * Local folders use negative IDs so they never collide with cloud IDs.
         */
        val nextLocalId = (projects.filter { it.id < 0 }.minOfOrNull { it.id } ?: 0) - 1
        // The new id is one below the smallest local id: with locals -1 and -3 it is -4, and a
        // blank name then becomes "Local Folder 4".
        val project = Project(
            id = nextLocalId,
            name = name.trim().ifBlank { "Local Folder ${-nextLocalId}" },
            description = description.trim(),
            createdAt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(Date())
        )

        projects.add(project)
        saveProjects(projects)
        return project
    }

    /*
     * Renames a folder and updates the folder name stored on its drawings.
     */
    fun renameLocalProject(
        projectId: Int,
        newName: String,
        newDescription: String? = null
    ): List<Project> {
        val cleanName = newName.trim()
        // A blank name changes nothing and just returns the current folders.
        if (cleanName.isBlank()) return getProjects()

        // An unknown projectId leaves every folder unchanged, but the list is still saved.
        val updatedProjects = getProjects().map { project ->
            if (project.id == projectId) {
                project.copy(
                    name = cleanName,
                    description = newDescription?.trim() ?: project.description
                )
            } else {
                project
            }
        }
        saveProjects(updatedProjects)

        // Writing back getLocalDrawings also persists its filter, so records whose files have
        // vanished are removed from storage here.
        val updatedLocalDrawings = getLocalDrawings().map { drawing ->
            if (drawing.projectId == projectId) drawing.copy(projectName = cleanName) else drawing
        }
        saveLocalDrawings(updatedLocalDrawings)

        return updatedProjects
    }

    /**
     * Returns the saved folders and drawings, either deleting the folder's drawings and files or
     * moving them to a fallback folder.
     */
    fun deleteLocalProject(
        projectId: Int,
        deleteContainedDrawings: Boolean
    ): Pair<List<Project>, List<DrawingRecord>> {
        val projects = getProjects().toMutableList()
        val localProjects = projects.filter { it.id < 0 }
        // The last local folder cannot be deleted; both lists come back unchanged.
        if (projectId < 0 && localProjects.size <= 1) {
            return projects to getLocalDrawings()
        }

        projects.removeAll { it.id == projectId }
        // getProjects always holds a local folder and the last one is never removed above, so the
        // fallback here is the first remaining local folder.
        val fallback = projects.firstOrNull { it.id < 0 } ?: projects.first()
        saveProjects(projects)

        val drawings = getLocalDrawings().toMutableList()
        val updatedDrawings = if (deleteContainedDrawings) {
            // File deletions that fail are ignored by runCatching, and the records are dropped
            // from the list either way.
            drawings.filter { it.projectId == projectId }.forEach { record ->
                record.localFilePath?.let { runCatching { File(it).delete() } }
            }
            drawings.filter { it.projectId != projectId }
        } else {
            drawings.map { drawing ->
                if (drawing.projectId == projectId) {
                    // Moved drawings take both the fallback's id and its name so the stored folder
                    // name stays consistent.
                    drawing.copy(projectId = fallback.id, projectName = fallback.name)
                } else {
                    drawing
                }
            }
        }
        saveLocalDrawings(updatedDrawings)
        return projects to updatedDrawings
    }

    /**
     * Local folders are kept and placed first, and every stored positive folder is replaced by the
     * given cloud list; for example local [-1] plus cloud [4, 9] saves [-1, 4, 9].
     */
    fun mergeCloudAndLocalProjects(
        cloudProjects: List<Project>
    ): List<Project> {
        val localOnlyProjects =
            getProjects().filter {
                it.id < 0
            }

        val merged =
            localOnlyProjects +
                    cloudProjects

        saveProjects(merged)

        return merged
    }

    /**
     * A missing key or unparseable JSON both yield an empty list.
     */
    fun getLocalDrawings(): List<DrawingRecord> {
        val json =
            prefs.getString(
                KEY_DRAWINGS,
                null
            ) ?: return emptyList()

        return try {
            val type =
                object :
                    TypeToken<List<DrawingRecord>>() {}
                    .type

            val list =
                gson.fromJson<List<DrawingRecord>>(
                    json,
                    type
                ) ?: emptyList()

            // CLOUD_ONLY records are kept without a file; any other record is kept only while its
            // localFilePath exists, so a LOCAL_ONLY record whose file was deleted is hidden and is
            // lost on the next save.
            list.filter { drawing ->
                drawing.syncState ==
                        StorageSyncState.CLOUD_ONLY ||
                        drawing.localFilePath?.let {
                            File(it).exists()
                        } == true
            }
        } catch (
            _: Exception
        ) {
            emptyList()
        }
    }

    fun saveLocalDrawings(
        list: List<DrawingRecord>
    ) {
        // Annotated paths that are inline data: URIs, which can carry a whole encoded image, are
        // stored as null to keep the preferences entry small; other paths are kept.
        val lightweightList =
            list.map { drawing ->
                if (
                    drawing.annotatedPath
                        ?.startsWith("data:") == true
                ) {
                    drawing.copy(
                        annotatedPath = null
                    )
                } else {
                    drawing
                }
            }

        prefs.edit()
            .putString(
                KEY_DRAWINGS,
                gson.toJson(lightweightList)
            )
            .apply()
    }

    /**
     * Copies the picked document into blueprintsDir on the IO dispatcher, records it as LOCAL_ONLY
     * in the current folder and wraps any failure in Result.failure.
     */
    suspend fun importLocalUriToPhone(
        uri: Uri,
        customName: String?,
        projectId: Int,
        projectName: String?,
        authorName: String?
    ): Result<DrawingRecord> =
        withContext(
            Dispatchers.IO
        ) {
            try {
                // When the provider gives no display name, a timestamped .pdf name is used
                // instead.
                val displayName =
                    queryDisplayName(uri)
                        ?: "blueprint_${System.currentTimeMillis()}.pdf"

                // The text after the last dot becomes the lowercase extension, defaulting to pdf:
                // "Plan.V2.PNG" gives "png" and "plan" gives "pdf".
                val extension =
                    displayName
                        .substringAfterLast(
                            '.',
                            "pdf"
                        )
                        .lowercase()

                // A non-blank custom name is used as given; otherwise the display name minus its
                // extension has each run of underscores or hyphens replaced by one space, so
                // "site_plan--rev.pdf" becomes "site plan rev".
                val cleanName =
                    customName
                        ?.takeIf {
                            it.isNotBlank()
                        }
                        ?: displayName
                            .substringBeforeLast('.')
                            .replace(Regex("[_\\-]+"), " ")

                // The localId is also the base of the stored file name.
                val localId =
                    "bp_${System.currentTimeMillis()}"

                val destination =
                    File(
                        blueprintsDir,
                        "$localId.$extension"
                    )

                // A null input stream becomes an exception, which the catch below turns into a
                // failed Result.
                context.contentResolver
                    .openInputStream(uri)
                    ?.use { input ->
                        FileOutputStream(destination).use { output ->
                            input.copyTo(output)
                        }
                    }
                    ?: throw Exception(
                        "Unable to read selected file"
                    )

                val createdAt =
                    SimpleDateFormat(
                        "yyyy-MM-dd HH:mm",
                        Locale.UK
                    ).format(Date())

                // The id is the negated last six digits of the current time, so it falls in
                // -999,999..0 and stays apart from positive cloud ids; millis ending 123456 give
                // -123456.
                val drawing =
                    DrawingRecord(
                        id = -(System.currentTimeMillis() % 1_000_000).toInt(),
                        localId = localId,
                        projectId = projectId,
                        projectName = projectName,
                        name = cleanName,
                        originalPath = destination.name,
                        annotatedPath = null,
                        null,
                        null,
                        1,
                        updatedByName = authorName,
                        updatedAt = createdAt,
                        localFilePath = destination.absolutePath,
                        syncState = StorageSyncState.LOCAL_ONLY
                    )

                // The record is saved before success is returned, so callers can read it back
                // through getLocalDrawings.
                upsertLocalDrawing(drawing)

                Result.success(drawing)
            } catch (
                error: Exception
            ) {
                Result.failure(error)
            }
        }

    /**
     * Replaces the record that shares a positive id or the same localId, or inserts the record at
     * the front of the list when none matches.
     */
    fun upsertLocalDrawing(
        record: DrawingRecord
    ) {
        val list =
            getLocalDrawings().toMutableList()

        // A non-positive id never matches by id, so local records are matched only by localId.
        val index =
            list.indexOfFirst {
                (
                        record.id > 0 &&
                                it.id == record.id
                        ) ||
                        it.localId == record.localId
            }

        if (index >= 0) {
            list[index] = record
        } else {
            list.add(
                0,
                record
            )
        }

        saveLocalDrawings(list)
    }

    /**
     * Returns null, without saving, when the new name is blank or no record has the localId.
     */
    fun renameDrawing(
        localId: String,
        newName: String
    ): DrawingRecord? {
        val clean = newName.trim()
        if (clean.isBlank()) return null

        val list = getLocalDrawings().toMutableList()
        val idx = list.indexOfFirst { it.localId == localId }
        if (idx < 0) return null

        val updated = list[idx].copy(name = clean)
        list[idx] = updated
        saveLocalDrawings(list)
        return updated
    }

    /**
     * The target folder's id and name are copied onto the record as given; the folder list is
     * neither read nor checked.
     */
    fun moveDrawingToProject(
        localId: String,
        targetProject: Project
    ): DrawingRecord? {
        val list = getLocalDrawings().toMutableList()
        val idx = list.indexOfFirst { it.localId == localId }
        if (idx < 0) return null

        val updated = list[idx].copy(
            projectId = targetProject.id,
            projectName = targetProject.name
        )
        list[idx] = updated
        saveLocalDrawings(list)
        return updated
    }

    /**
     * Deletes the file first, ignoring failures, then removes every record matched the same way as
     * in upsertLocalDrawing.
     */
    fun deleteLocalDrawing(
        record: DrawingRecord
    ) {
        record.localFilePath?.let {
            runCatching {
                File(it).delete()
            }
        }

        val list =
            getLocalDrawings().toMutableList()

        list.removeAll {
            (
                    record.id > 0 &&
                            it.id == record.id
                    ) ||
                    it.localId == record.localId
        }

        saveLocalDrawings(list)
    }

    /**
     * Deletes only the local file and keeps the record as CLOUD_ONLY, which lets getLocalDrawings
     * keep showing it without a file.
     */
    fun removeLocalCacheOnly(
        record: DrawingRecord
    ): DrawingRecord {
        val updated =
            record.copy(
                localFilePath = null,
                syncState =
                    StorageSyncState.CLOUD_ONLY
            )

        record.localFilePath?.let {
            runCatching {
                File(it).delete()
            }
        }

        upsertLocalDrawing(updated)

        return updated
    }

    /**
     * Copies the image on the caller's thread into photosDir under a timestamped .jpg name and
     * returns the new file.
     */
    fun copyPhotoUriToLocalStorage(
        uri: Uri
    ): File? {
        val destination =
            File(
                photosDir,
                "photo_${System.currentTimeMillis()}.jpg"
            )

        // Any exception during the copy, or no stream to copy from, yields null.
        return try {
            context.contentResolver
                .openInputStream(uri)
                ?.use { input ->
                    FileOutputStream(destination).use { output ->
                        input.copyTo(output)
                    }
                } ?: return null

            destination
        } catch (
            _: Exception
        ) {
            null
        }
    }

    /**
     * Builds and saves a new drawing list: cloud drawings first, each paired with any usable local
     * copy, then the local-only drawings that still have files.
     */
    fun mergeCloudAndLocalDrawings(
        cloudDrawings: List<DrawingRecord>
    ): List<DrawingRecord> {
        val localDrawings =
            getLocalDrawings().toMutableList()

        // Only positive ids can pair a local record with a cloud drawing.
        val localByCloudId =
            localDrawings
                .filter {
                    it.id > 0
                }
                .associateBy {
                    it.id
                }

        // A LOCAL_ONLY record whose positive id the cloud lists is merged by the cloud branch.
        val localOnlyDrawings =
            localDrawings.filter {
                // && binds tighter than ||, so a record counts as local only when its id is not
                // positive, or when it is LOCAL_ONLY and the cloud list lacks its id; a
                // SYNCED_CLOUD record with id 12 absent from the cloud list matches neither and is
                // dropped.
                it.id <= 0 ||
                        it.syncState ==
                        StorageSyncState.LOCAL_ONLY &&
                        cloudDrawings.none { cloud -> cloud.id == it.id }
            }

        val merged =
            mutableListOf<DrawingRecord>()

        cloudDrawings.forEach { cloudDrawing ->
            val existingLocal =
                localByCloudId[
                        cloudDrawing.id
                ]

            // Pairing needs both a local record with the same id and an existing cached file;
            // otherwise the cloud drawing is stored as cloud only.
            if (
                existingLocal != null &&
                existingLocal.localFilePath
                    ?.let {
                        File(it).exists()
                    } == true
            ) {
                // Offline edits keep the local record's content and its earlier base annotations,
                // taking only the folder name and role from the cloud.
                val isModifiedOffline = existingLocal.syncState == StorageSyncState.MODIFIED_OFFLINE

                if (isModifiedOffline) {
                    // Keep the user's offline edits intact.
                    merged += existingLocal.copy(
                        projectName =
                            cloudDrawing.projectName
                                ?: existingLocal.projectName,

                        myRole =
                            cloudDrawing.myRole,

                        baseCloudAnnotationsData =
                            existingLocal.baseCloudAnnotationsData
                    )
                } else {
                    // Cloud drawing with a valid local cached file.
                    merged += cloudDrawing.copy(
                        localId =
                            existingLocal.localId,

                        localFilePath =
                            existingLocal.localFilePath,

                        syncState =
                            StorageSyncState.SYNCED_CLOUD,

                        baseCloudAnnotationsData =
                            cloudDrawing.annotationsData
                    )
                }
            } else {
                // With no usable local copy, the record gets the localId "cloud_<id>" and no file,
                // so the id 42 gives "cloud_42".
                merged += cloudDrawing.copy(
                    localId =
                        "cloud_${cloudDrawing.id}",

                    localFilePath =
                        null,

                    syncState =
                        StorageSyncState.CLOUD_ONLY,

                    baseCloudAnnotationsData =
                        cloudDrawing.annotationsData
                )
            }
        }

        // Local-only drawings are added after all cloud drawings and only while their files exist.
        localOnlyDrawings.forEach { local ->
            if (
                local.localFilePath
                    ?.let {
                        File(it).exists()
                    } == true
            ) {
                merged += local
            }
        }

        // The merged list replaces the whole stored list, so any record left out of it is removed
        // from storage.
        saveLocalDrawings(
            merged
        )

        return merged
    }

    /**
     * Returns null when the query throws, returns no cursor or finds no row, and the cursor is
     * closed by use.
     */
    private fun queryDisplayName(
        uri: Uri
    ): String? =
        try {
            context.contentResolver
                .query(
                    uri,
                    arrayOf(
                        OpenableColumns.DISPLAY_NAME
                    ),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    if (
                        cursor.moveToFirst()
                    ) {
                        cursor.getString(0)
                    } else {
                        null
                    }
                }
        } catch (
            _: Exception
        ) {
            null
        }
}
