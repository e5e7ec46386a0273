/*
 * Contract for injecting dependencies into a RegisterActivity instance.
 */
package com.dradario.relaxoplayer.ui;

public interface RegisterActivity_GeneratedInjector {
    void injectRegisterActivity(RegisterActivity registerActivity);
}
