package jetbrains.youtrack.integration.gaprest

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Beans are looked up by name, and the cast throws if a bean has another type.
 */
fun getChangesProcessorAwareCollection(): ChangesProcessorAwareCollection {
    val name = "changesProcessorAwareCollection"
    val bean = ServiceLocator.getBean(name)
    return bean as ChangesProcessorAwareCollection
}

val undefinedUserEntity: Entity get() {
    val name = "undefinedUser"
    val bean = ServiceLocator.getBean(name)
    return bean as Entity
}
