/*
 * The SDK's dependency graph, provided to composables by whoever hosts them.
 */
package com.vellazo.di

import androidx.compose.runtime.staticCompositionLocalOf

val localSdkDependencies = staticCompositionLocalOf<Any?> { null }
