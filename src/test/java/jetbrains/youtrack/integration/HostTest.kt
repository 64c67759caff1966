package jetbrains.youtrack.integration

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.host.Example
import jetbrains.youtrack.host.Host
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlinx.dnq.toXd
import org.junit.jupiter.api.BeforeEach
import java.io.File

/** Starts the host with the example's data: users lead and alice, project PRJ, a server on a fresh repository. */
abstract class HostTest {
    lateinit var repo: File
    lateinit var data: Map<String, Entity>

    @BeforeEach
    fun start() {
        repo = Example.makeRepository()
        Host.start()
        data = Example.setUp(repo.path)
    }

    operator fun get(name: String) = data.getValue(name)

    fun <T> tx(user: Entity? = this["lead"], body: () -> T): T = Host.call(user) { body() }

    fun process() = tx { this["server"].toXd<XdVcsServer>().process() }

    fun commit(message: String, email: String = "alice@example.com") = Example.commit(repo, "Alice", email, message)
}
