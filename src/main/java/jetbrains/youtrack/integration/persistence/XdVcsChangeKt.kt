/*
 * Adds an issue extension that loads every VCS change whose issue link points at that issue.
 */
@file:JvmName("XdVcsChangeKt")

package jetbrains.youtrack.integration.persistence

import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

val XdIssue.vcsChanges: Iterable<XdVcsChange>
    get() = XdVcsChange.query(XdVcsChange::issue eq this).toList()
