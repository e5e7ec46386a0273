package com.dradario.relaxoplayer.models

/**
 * enabled is always true, so instances carry no differing setting.
 */
class EnableRefusalOfBleaching {

    val enabled: Boolean = true

}
