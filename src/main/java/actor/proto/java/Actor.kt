/*
 * Defines the actor contract: receive handles each Context and returns a future.
 */
package actor.proto.java

import java.util.concurrent.CompletableFuture

public interface Actor {
    public fun receive(context: Context): CompletableFuture<*>
}
