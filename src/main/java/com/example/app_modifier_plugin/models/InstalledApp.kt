package com.example.app_modifier_plugin.models

/**
 * An app installed on the device, found by its package name.
 */
data class InstalledApp(val packageName: String)
