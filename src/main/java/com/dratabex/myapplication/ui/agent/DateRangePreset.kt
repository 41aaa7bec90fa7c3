package com.dratabex.myapplication.ui.agent

/**
 * Preset date-range options.
 */
enum class DateRangePreset { TODAY, THIS_WEEK, THIS_MONTH, ALL_TIME, CUSTOM }
