/*
 * Asks actor pids[1] to logo-match mats.element[1], then suspends until its untyped reply arrives.
 */
package com.dradario.relaxoplayer.actors

import actor.proto.Protos
import actor.proto.java.Actors
import com.dradario.relaxoplayer.models.ForceCheckLogoMatch
import java.time.Duration
import kotlin.jvm.internal.Ref
import org.bytedeco.opencv.opencv_core.Mat

/**
 * Throws if mats.element is null or either array has fewer than two elements; waits at most 3250
 * ms.
 */
suspend fun askFinalAnswerGroup2(pids: Array<Protos.PID>, mats: Ref.ObjectRef<Array<Mat>>): Any = Actors.requestAwait(pids[1], ForceCheckLogoMatch(mats.element!![1]), Duration.ofMillis(3250L))
