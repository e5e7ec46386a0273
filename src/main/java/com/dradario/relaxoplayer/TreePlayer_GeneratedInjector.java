/*
 * Lets the singleton component inject dependencies into a TreePlayer instance through its one
 * method.
 */
package com.dradario.relaxoplayer;

public interface TreePlayer_GeneratedInjector {
    void injectTreePlayer(TreePlayer treePlayer);
}
