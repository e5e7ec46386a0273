/*
 * Collects invokeUsrDegradedSetAbility for one service name to completion and ignores its emitted
 * values.
 */
package com.dradario.relaxoplayer

import kotlinx.coroutines.flow.collect

class SetServiceAbilityAction(private val viewModel: MainViewModel, private val serviceName: String) {

    suspend fun run() {
        viewModel.getUserUseCase.invokeUsrDegradedSetAbility(serviceName).collect()
    }
}
