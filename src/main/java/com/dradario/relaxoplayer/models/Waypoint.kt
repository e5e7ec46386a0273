/*
 * Holds three list fields, each created empty per instance and filled by callers in place.
 */
package com.dradario.relaxoplayer.models

class Waypoint (token: Any? = null) {
    val programmes: MutableList<WaypointProgramme> = mutableListOf()
    val names: MutableList<String> = mutableListOf()
    val extras: MutableList<Any> = mutableListOf()
}
