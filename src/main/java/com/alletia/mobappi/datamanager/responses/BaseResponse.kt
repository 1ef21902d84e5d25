package com.alletia.mobappi.datamanager.responses

import com.google.gson.annotations.SerializedName

open class BaseResponse {

    // RESULT : "OK" or "KO"
    open var result = "KO"

    @SerializedName("strMsg")
    open var message: String? = null

    /**
     * Anything but exactly "OK", including the default "KO", counts as failure.
     */
    fun isOk() = "OK" == result

    override fun toString(): String {
        return "BaseResponse(result='$result', message=$message)"
    }
}
