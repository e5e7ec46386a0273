/*
 * Names a detection's reason: INFRACTION, QUICKTEST or TUMOR.
 */
package com.dradario.relaxoplayer.models

enum class DetectionReason { INFRACTION, QUICKTEST, TUMOR }
