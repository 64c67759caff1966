/*
 * Base persistent type for scheduled trigger settings, holding a required cron expression that is
 * validated before every flush, so a malformed schedule is not written.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.charisma.persistent.CronValidator
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

abstract class XdTriggerSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdTriggerSettings>("TriggerSettings", LegacyStoreContainer)

    var cronExpression by xdRequiredStringProp()

    /**
     * Resolved from the service locator on each access; the cast throws if the bean has another
     * type.
     */
    private val cronValidator: CronValidator
        get() = ServiceLocator.getBean("cronValidator") as CronValidator

    override fun beforeFlush() {
        // A throw here aborts the flush.
        cronValidator.assertValidCronExpression(cronExpression)
    }
}
