package com.rentaro.app.ui.account

import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Scrolls the notices into view when there is one to show.
 */
internal suspend fun bringNoticesIntoView(anyNotice: Boolean, notices: BringIntoViewRequester) {
    // With no notice, no scroll is requested and the position stays.
    if (anyNotice) notices.bringIntoView()
}
