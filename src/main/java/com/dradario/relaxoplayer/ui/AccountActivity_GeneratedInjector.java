/*
 * Contract for injecting dependencies into an AccountActivity instance.
 */
package com.dradario.relaxoplayer.ui;

public interface AccountActivity_GeneratedInjector {
    void injectAccountActivity(AccountActivity accountActivity);
}
