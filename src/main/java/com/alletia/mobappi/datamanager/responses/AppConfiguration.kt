/*
 * Mutable configuration response with app switches and two ModuleConfig settings, each field
 * preset to a default.
 */
package com.alletia.mobappi.datamanager.responses

import com.alletia.mobappi.objects.ModuleConfig

class AppConfiguration : BaseResponse() {

    /**
     * Starts as true, unlike the other flags, which start false.
     */
    var appEnabled: Boolean = true
    var statusVisible: Boolean = false
    var smodRateReminder: Boolean = false
    var smodSocialSharing: Boolean = false
    var smodStats: Boolean = false
    /**
     * Each instance gets its own fresh default ModuleConfig.
     */
    var flurry = ModuleConfig()
    var googleAnalytics = ModuleConfig()
    var movingtracksEnabled: Boolean = false

    /**
     * Labels itself ConfigResponse and appends the base result and message text.
     */
    override fun toString(): String {
        return "ConfigResponse(" +
                "appEnabled=$appEnabled, " +
                "statusVisible=$statusVisible, " +
                "smodRateReminder=$smodRateReminder, " +
                "smodSocialSharing=$smodSocialSharing, " +
                "smodStats=$smodStats, " +
                "flurry=$flurry, " +
                "googleAnalytics=$googleAnalytics, " +
                "movingtracksEnabled=$movingtracksEnabled" +
                ") ${super.toString()}"
    }
}
