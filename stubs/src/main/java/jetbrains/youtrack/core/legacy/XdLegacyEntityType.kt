// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// The entity type of a class whose behaviour lives in a legacy persistent class: the type's name
// is that class's name less "Impl".
package jetbrains.youtrack.core.legacy

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.teamsys.dnq.runtime.queries.EnumConst
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.store.container.StoreContainer
import kotlinx.dnq.toXd
import java.lang.reflect.ParameterizedType

object LegacyStoreContainer : StoreContainer

abstract class XdLegacyEntityType<MPS : BasePersistentClassImpl, XD : XdEntity> : XdEntityType<XD>() {
    private val mpsClass: Class<*>
        get() = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>

    override val entityType: String get() = mpsClass.simpleName.removeSuffix("Impl")

    @get:JvmName("mpsTypeProperty")
    val mpsType: MPS get() = DnqUtils.getPersistentClassInstance(null, entityType)

    fun getMpsType(): MPS = mpsType

    fun EnumConst.toXd(): XD = get().toXd()
}
