/*
 * Bundles a navigation route with the title and icon shown for it.
 */
package com.dratabex.myapplication.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(val route: String, val title: String, val icon: ImageVector)
