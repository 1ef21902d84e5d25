/*
 * Base of service replies; result starts as "KO", so isOk holds only for an explicit "OK".
 */
package com.alletia.mobappi.datamanager.responses

import com.alletia.mobappi.R
import com.alletia.mobappi.objects.MobappiApplication
import com.google.gson.annotations.SerializedName

open class BaseResponse {

    // RESULT : "OK" or "KO"
    open var result = "KO"

    @SerializedName("strMsg")
    open var message: String? = null

    fun isOk() = "OK" == result

    override fun toString(): String {
        return "BaseResponse(result='$result', message=$message)"
    }
}

/**
 * Falls back to a default string resource when the response or its message is null.
 */
val BaseResponse?.safeMessage: String
    get() = this?.message ?: MobappiApplication.app.getString(R.string.ws_error_message_default)
