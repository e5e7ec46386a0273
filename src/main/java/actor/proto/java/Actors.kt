package actor.proto.java

import actor.proto.Props
import actor.proto.Protos

import java.time.Duration
import java.util.concurrent.CompletableFuture

object Actors {
/**
 * Kotlin calls these as Actors.send(...) and so on, Java calls the static Actors.send(...);
 * every function here only forwards to Actors__APIKt.
 */
public fun done(): CompletableFuture<Void> = Actors__APIKt.done()

public fun fromFunc(f: (Context) -> CompletableFuture<*>): Props = Actors__APIKt.fromFunc(f)

public fun fromProducer(p: () -> Actor): Props = Actors__APIKt.fromProducer(p)

public fun request(pid: Protos.PID, message: Any, sender: Protos.PID) {
    Actors__APIKt.request(pid, message, sender)
}

public fun <T> requestAwait(pid: Protos.PID, message: Any, timeout: Duration): CompletableFuture<T> = Actors__APIKt.requestAwait(pid, message, timeout)

/** Called without a type argument, the answer comes as Any?. */
@JvmName("requestAwaitAny")
public fun requestAwait(pid: Protos.PID, message: Any, timeout: Duration): CompletableFuture<Any?> = Actors__APIKt.requestAwait(pid, message, timeout)

@JvmStatic
public fun send(pid: Protos.PID, message: Any) {
    Actors__APIKt.send(pid, message)
}

public fun spawn(props: Props): Protos.PID = Actors__APIKt.spawn(props)

public fun spawnNamed(props: Props, id: String): Protos.PID = Actors__APIKt.spawnNamed(props, id)

public fun spawnPrefix(props: Props, prefix: String): Protos.PID = Actors__APIKt.spawnPrefix(props, prefix)
}
