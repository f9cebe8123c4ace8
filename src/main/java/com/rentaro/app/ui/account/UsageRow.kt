/*
 * Renders one usage entry in a column, where the fraction and the refill timestamp decide whether
 * the lower lines appear.
 */
package com.rentaro.app.ui.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.common.ProgressBar
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt


// Label and value on one line, then an optional usage bar and its refill date.
@Composable
internal fun UsageRow(label: String, value: String, pct: Float?, resetsMs: Long?) {
    Column {
        Row(Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
            // Weight 1f gives the label all the width the value leaves over, which pushes the
            // value to the right edge.
            T(label, 12f, W.Zinc400, modifier = Modifier.weight(1f))
            T(value, 12f, W.White, Wt.Semibold)
        }
        if (pct != null) {
            ProgressBar(pct)
            // A refill time with a null pct is never shown, since this check sits inside the pct
            // null check.
            if (resetsMs != null) {
                T(
                    "refills ${fmtDate(resetsMs)}", 10f, Z600,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
        }
    }
}
