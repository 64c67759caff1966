// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.youtrack.refactoring

import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList
import mu.KotlinLogging

/** A database migration, applied once: markApplied records its name in the metadata. */
abstract class XdRefactoring {
    open val name: String get() = javaClass.simpleName
    private var meta: XdApplicationMetaData? = null

    open fun shouldApply(meta: XdApplicationMetaData) = !ApplicationMetaDataImpl.isApplied(name, meta.entity)

    abstract fun apply(meta: XdApplicationMetaData)

    fun run(meta: XdApplicationMetaData) {
        this.meta = meta
        apply(meta)
    }

    fun markApplied() {
        val entity = meta!!.entity
        DnqUtils.getPersistentClassInstance<ApplicationMetaDataImpl>(entity, "ApplicationMetaData").saveAsAppliedRefactoring(name, entity)
    }
}

private val logger = KotlinLogging.logger {}

/** Runs the action over the query's entities in batches, flushing and logging after each. */
fun <T : XdEntity> XdQuery<T>.processInBatches(message: String, batchSize: Int, action: (T) -> Unit) {
    var done = 0
    toList().chunked(batchSize).forEach { batch ->
        batch.forEach(action)
        done += batch.size
        DnqUtils.getCurrentTransientSession().flush()
        logger.info { String.format(message, done) }
    }
}
