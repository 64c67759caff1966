// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.youtrack.api.l10n

import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.springframework.configuration.runtime.ServiceLocator

val localizer: Localizer get() = ServiceLocator.getBean("localizer") as Localizer
