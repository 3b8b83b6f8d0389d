// Stand-in for the host IDE's project id.
package com.intellij.platform.project

import com.intellij.openapi.project.Project

data class ProjectId(val name: String)

fun Project.projectId(): ProjectId = ProjectId(name)
