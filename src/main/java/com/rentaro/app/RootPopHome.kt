package com.rentaro.app

import androidx.navigation.NavHostController
import com.rentaro.app.data.projects.ProjectStore

/**
 * Pops the back stack back to the home route once a shared video is held.
 */
internal fun popHomeIfShared(sharedNow: ProjectStore.Staged?, nav: NavHostController) {
    sharedNow?.let {
        // inclusive = false keeps home on the stack; null input pops nothing.
        nav.popBackStack("home", inclusive = false)
    }
}
