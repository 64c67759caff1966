/*
 * Fetches the processor wrapper collection and the undefined-user entity from the Spring context
 * by bean name, casting the result on every call.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getChangesProcessorAwareCollection(): ChangesProcessorAwareCollection {
    return ServiceLocator.getBean("changesProcessorAwareCollection") as ChangesProcessorAwareCollection
}

val undefinedUserEntity: Entity get() {
    return ServiceLocator.getBean("undefinedUser") as Entity
}
