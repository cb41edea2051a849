/*
 * The queue whose logs post to /openlog/business.
 */
package com.taptap.sdk.openlog.internal.log.business

import com.taptap.sdk.openlog.internal.log.TapLogQueue

internal object TapLogBusinessQueue : TapLogQueue("business")
