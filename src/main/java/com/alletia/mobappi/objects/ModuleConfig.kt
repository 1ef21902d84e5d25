/*
 * Module flag read by Gson, where the JSON field strId fills id; by default it is inactive with an
 * empty id.
 */
package com.alletia.mobappi.objects

import com.google.gson.annotations.SerializedName

class ModuleConfig {
    var isActive: Boolean = false
    @SerializedName("strId")
    var id: String = ""

    override fun toString(): String {
        return "ModuleConfig(isActive=$isActive, id='$id')"
    }

}
