/*
 * The queue whose logs post to /openlog/technology.
 */
package com.taptap.sdk.openlog.internal.log.technology

import com.taptap.sdk.openlog.internal.log.TapLogQueue

internal object TapLogTechnologyQueue : TapLogQueue("technology")
