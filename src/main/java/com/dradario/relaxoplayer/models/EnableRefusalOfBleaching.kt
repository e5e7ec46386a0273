package com.dradario.relaxoplayer.models

/**
 * refusalEnabled is always true, so instances carry no differing setting.
 */
class EnableRefusalOfBleaching {

    val refusalEnabled: Boolean = true

}
