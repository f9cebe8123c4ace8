/*
 * Signs out through the graph's auth, ignoring any exception the call throws.
 */
package com.rentaro.app.ui.clips

import com.rentaro.app.AppGraph

/**
 * runCatching also catches coroutine cancellation, so this returns normally even then.
 */
internal suspend fun signOutQuietly(graph: AppGraph) { runCatching { graph.auth.signOut() } }
