/*
 * Collects invokeUsrDegradedSet with the given level, suspending until that flow ends.
 */
package com.dradario.relaxoplayer

import kotlinx.coroutines.flow.collect

class SetServiceDegradedAction(private val viewModel: MainViewModel, private val level: Int) {

    suspend fun run() {
        viewModel.getUserUseCase.invokeUsrDegradedSet(level).collect()
    }
}
