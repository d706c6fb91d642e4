/*
 * Drawable ids of the design system's icons.
 */
package com.vellazo.core.designsystem.icon

object LucraIcons {
    val closeIcon = android.R.drawable.ic_menu_close_clear_cancel
}
