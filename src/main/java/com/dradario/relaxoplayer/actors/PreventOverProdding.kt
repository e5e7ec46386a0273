/*
 * Field-less class; an instance carries nothing beyond its type.
 */
package com.dradario.relaxoplayer.actors

class PreventOverProdding
