/*
 * Injection contract through which the Hilt component fills a PlayerActivity's dependencies.
 */
package com.dradario.relaxoplayer;

public interface PlayerActivity_GeneratedInjector {
    void injectActivity(PlayerActivity playerActivity);
}
