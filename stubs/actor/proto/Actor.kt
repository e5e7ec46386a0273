// Stand-in for the Kotlin Proto.Actor library (package actor.proto, not served by any registry):
// actors, their context and behaviours, lifecycle messages, spawning, sending and requests.
// Each actor has its own mailbox, handled one message at a time by a coroutine on a thread pool
// that grows as needed, so a handler that blocks on another actor's answer blocks only itself.
package actor.proto

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException

interface Actor {
    suspend fun Context.receive(msg: Any)
}

/** What an actor sees while it handles one message. */
interface Context {
    val message: Any
    val self: Protos.PID
    /** Answers the sender of the current message, when it was a request. */
    fun respond(msg: Any)
    fun send(target: Protos.PID, msg: Any)
}

/** The actor's current message handler; [become] may be called from any thread. */
class Behavior {
    @Volatile
    private var current: (suspend Context.(Any) -> Unit)? = null

    fun become(receive: suspend Context.(Any) -> Unit) {
        current = receive
    }

    suspend fun receive(context: Context, msg: Any) {
        current?.invoke(context, msg)
    }
}

object Started
object Stopping
object Stopped
object Restarting
class Failure(val reason: Throwable)

class Props(internal val producer: () -> Actor)

fun fromProducer(producer: () -> Actor): Props = Props(producer)

fun spawn(props: Props): Protos.PID = spawnNamed(props, "$" + ProcessRegistry.nextId.incrementAndGet())

internal fun spawnNamed(props: Props, id: String): Protos.PID {
    val pid = Protos.PID(id)
    ActorProcess(pid, props).also { ProcessRegistry.processes[pid.id] = it }.start()
    return pid
}

internal fun sendTo(target: Protos.PID, msg: Any, sender: Protos.PID? = null) {
    ProcessRegistry.processes[target.id]?.post(Envelope(msg, null, sender))
}

fun Protos.PID.send(msg: Any) = sendTo(this, msg)

/** Stops the actor: it gets Stopping, then Stopped, and handles nothing after. */
fun Protos.PID.stop() {
    ProcessRegistry.processes[id]?.stop()
}

/**
 * Sends [msg] to [target] and waits for its answer; throws TimeoutCancellationException when none
 * comes within [timeout] (also when the actor is gone or ignores the message).
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> requestAwait(target: Protos.PID, msg: Any, timeout: Duration = Duration.ofMillis(5000)): T {
    val reply = CompletableDeferred<Any?>()
    ProcessRegistry.processes[target.id]?.post(Envelope(msg, reply))
    return withTimeout(timeout.toMillis()) { reply.await() } as T
}

internal class Envelope(val message: Any, val reply: CompletableDeferred<Any?>?, val sender: Protos.PID? = null)

internal object ProcessRegistry {
    val nextId = AtomicLong()
    val processes = ConcurrentHashMap<String, ActorProcess>()
    private val threads = Executors.newCachedThreadPool { r ->
        Thread(r, "actor-proto").apply { isDaemon = true }
    }
    val scope = CoroutineScope(SupervisorJob() + threads.asCoroutineDispatcher())
}

internal class ActorProcess(private val pid: Protos.PID, private val props: Props) : Context {
    private val mailbox = Channel<Envelope>(Channel.UNLIMITED)
    private val system = Channel<Any>(Channel.UNLIMITED)
    private var actor: Actor = props.producer()
    private var current: Envelope = Envelope(Started, null)

    override val message: Any get() = current.message
    override val self: Protos.PID get() = pid
    override fun respond(msg: Any) {
        current.reply?.complete(msg)
        current.sender?.let { sendTo(it, msg) }
    }
    override fun send(target: Protos.PID, msg: Any) = sendTo(target, msg)

    fun post(envelope: Envelope) {
        mailbox.trySend(envelope)
    }

    fun stop() {
        system.trySend(Stopping)
    }

    fun start() {
        ProcessRegistry.scope.launch {
            deliver(Envelope(Started, null))
            while (true) {
                val next: Any = system.tryReceive().getOrNull() ?: select {
                    system.onReceive { it }
                    mailbox.onReceive { it }
                }
                if (next === Stopping) break
                deliver(next as Envelope)
            }
            deliver(Envelope(Stopping, null))
            ProcessRegistry.processes.remove(pid.id)
            mailbox.close()
            deliver(Envelope(Stopped, null))
        }
    }

    // One message at a time; a handler that throws gets the actor restarted from its Props.
    private suspend fun deliver(envelope: Envelope) {
        current = envelope
        try {
            with(actor) { receive(envelope.message) }
        } catch (e: Throwable) {
            // a request of the handler's own that timed out is a failure like any other
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            val failure = Failure(e)
            for (notice in listOf(failure, Restarting)) {
                current = Envelope(notice, null)
                runCatching { with(actor) { receive(notice) } }
            }
            actor = props.producer()
            current = Envelope(Started, null)
            runCatching { with(actor) { receive(Started) } }
        }
    }
}
