/*
 * Holds app-wide settings: lazily built keys, a base URL read from a system property, and mutable
 * app and menu configuration, where the menu starts from the copy cached in MPreferences.
 */
package com.alletia.mobappi.helpers

import com.alletia.mobappi.datamanager.responses.AppConfiguration
import com.alletia.mobappi.datamanager.responses.MenuConfiguration

// app identification
val FLURRY_KEY by lazy { "YOUR_FLURRY_KEY" }
val AIRLAUNCH_TOKEN by lazy { "YOUR_AIRLAUNCH_TOKEN" }

// server urls
val URL_BASE: String by lazy { System.getProperty("mobappi.url_base", "") }

// app configuration
var appConfig: AppConfiguration = AppConfiguration()

var menuConfig: MenuConfiguration = MPreferences.cachedMenuConfiguration
