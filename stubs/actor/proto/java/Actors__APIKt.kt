// Stand-in for the Kotlin Proto.Actor library's Java API (package actor.proto.java, not served by
// any registry): what the project's Actors facade forwards to, over the actor.proto stand-in.
package actor.proto.java

import actor.proto.Props
import actor.proto.Protos
import actor.proto.send
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future
import java.time.Duration
import java.util.concurrent.CompletableFuture

/** A Java-API actor handles the same context as a Kotlin one. */
typealias Context = actor.proto.Context

object Actors__APIKt {
    fun done(): CompletableFuture<Void> = CompletableFuture.completedFuture(null)

    fun fromFunc(f: (Context) -> CompletableFuture<*>): Props = fromProducer { object : Actor {
        override fun receive(context: Context) = f(context)
    } }

    fun fromProducer(p: () -> Actor): Props = actor.proto.fromProducer {
        val javaActor = p()
        object : actor.proto.Actor {
            override suspend fun Context.receive(msg: Any) {
                javaActor.receive(this).await()
            }
        }
    }

    fun request(pid: Protos.PID, message: Any, sender: Protos.PID) {
        actor.proto.sendTo(pid, message, sender)
    }

    /** Completes with the answer, or exceptionally with TimeoutCancellationException. */
    fun <T> requestAwait(pid: Protos.PID, message: Any, timeout: Duration): CompletableFuture<T> =
        actor.proto.ProcessRegistry.scope.future { actor.proto.requestAwait<T>(pid, message, timeout) }

    fun send(pid: Protos.PID, message: Any) = pid.send(message)

    fun spawn(props: Props): Protos.PID = actor.proto.spawn(props)

    fun spawnNamed(props: Props, id: String): Protos.PID = actor.proto.spawnNamed(props, id)

    fun spawnPrefix(props: Props, prefix: String): Protos.PID =
        actor.proto.spawnNamed(props, prefix + actor.proto.ProcessRegistry.nextId.incrementAndGet())
}
