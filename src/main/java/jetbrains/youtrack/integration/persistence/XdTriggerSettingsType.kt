/*
 * Singleton entity type whose creation seeds trigger settings with a Quartz-style cron running
 * every ten minutes.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.singleton.XdSingletonEntityType

open class XdTriggerSettingsType<XD : XdTriggerSettings>(name: String) : XdSingletonEntityType<XD>(name, LegacyStoreContainer) {
    override fun XD.initSingleton() {
        cronExpression = "0 0/10 * * * ?"
    }
}
