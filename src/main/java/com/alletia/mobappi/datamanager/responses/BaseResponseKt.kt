@file:JvmName("BaseResponseKt")

package com.alletia.mobappi.datamanager.responses

import com.alletia.mobappi.R
import com.alletia.mobappi.objects.MobappiApplication

/**
 * Also works on a null response, falling back to the default error text.
 */
val BaseResponse?.safeMessage: String
    get() = this?.message ?: MobappiApplication.app.getString(R.string.ws_error_message_default)
