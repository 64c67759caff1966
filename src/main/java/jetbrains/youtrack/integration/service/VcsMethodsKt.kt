/*
 * Gives XdIssue a findChange extension that hands its entity and version to VcsMethods.findChange.
 */
@file:JvmName("VcsMethodsKt")

package jetbrains.youtrack.integration.service

import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.VcsMethods
import jetbrains.youtrack.persistent.XdIssue

fun XdIssue.findChange(version: String?): CommonChangeDTO? {
    return VcsMethods.findChange(entity, version)
}
