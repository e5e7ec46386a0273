// Stand-in for the Kotlin Proto.Actor library (package actor.proto, not served by any registry):
// the generated Protos messages that the project names, an actor's address (PID) and the
// Terminated notice.
package actor.proto

object Protos {
    /** An actor's address; [id] is unique within this process. */
    class PID(@JvmField val id: String) {
        override fun equals(other: Any?) = other is PID && other.id == id
        override fun hashCode() = id.hashCode()
        override fun toString() = "PID($id)"
    }

    /** Tells a watcher that the actor at [whoOrBuilder] has stopped. */
    class Terminated(val whoOrBuilder: PID)
}

typealias Terminated = Protos.Terminated
