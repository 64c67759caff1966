/*
 * Gives a project a query over every change processor whose project link points to that project.
 */
@file:JvmName("XdVcsChangeProcessorKt")

package jetbrains.youtrack.integration.persistence

import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter

val XdProject.vcsChangesProcessors: XdQuery<XdVcsChangeProcessor>
    get() = XdVcsChangeProcessor.all().filter { it.project eq this@vcsChangesProcessors }
