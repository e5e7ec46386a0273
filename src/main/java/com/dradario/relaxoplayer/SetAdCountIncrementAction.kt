/*
 * Collects invokeUsrAdCountIncrement to completion and discards any emitted values.
 */
package com.dradario.relaxoplayer

import kotlinx.coroutines.flow.collect

class SetAdCountIncrementAction(private val viewModel: MainViewModel) {

    suspend fun run() {
        viewModel.getUserUseCase.invokeUsrAdCountIncrement().collect()
    }
}
