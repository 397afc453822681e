/*
 * Subclassing TypeToken keeps the List<Project> element type available to Gson at runtime.
 */
package com.norvaza.app.data

import com.norvaza.app.model.Project
import com.google.gson.reflect.TypeToken

internal class WorkspaceProjectType : TypeToken<List<Project>>()
