/*
 * Builds a full-screen authentication page shell that the caller fills through the content lambda.
 * A Canvas paints a radial amber glow over the SW.login background. Above it, a scrollable column
 * kept inside the system-bar and keyboard insets centers a logo row and the caller's content. A
 * circular mail button is declared last, so it draws over the form, and tapping it passes the
 * current context to mail.
 */
package com.rentaro.app.ui.auth

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.common.LogoMark
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface

/**
 * content runs inside a ColumnScope whose width is capped at 400dp, so a child using fillMaxWidth
 * stretches to that cap rather than to the screen.
 */
@Composable
internal fun AuthPage(content: @Composable ColumnScope.() -> Unit) {
    val context = LocalContext.current
    Box(Modifier.fillMaxSize().background(SW.login), contentAlignment = Alignment.TopStart) {
        // Soft amber glow behind the form
        Canvas(Modifier.fillMaxSize()) {
            // The glow is centered horizontally and placed a third of the way down, above the
            // vertically centered form; on a 1080x2400 px canvas it sits at (540, 800).
            val center = Offset(size.width / 2f, size.height / 3f)
            // The gradient and the circle share this radius of 380dp in pixels, so the gradient
            // fades to Transparent exactly at the circle's edge and leaves no visible rim.
            val radius = 300.dp.toPx() + 80.dp.toPx()
            drawCircle(
                Brush.radialGradient(
                    0f to W.brandAmber.a(0.075f),
                    0.35f to W.brandAmber.a(0.05f),
                    0.62f to W.brandAmber.a(0.018f),
                    1f to Color.Transparent,
                    center = center,
                    radius = radius,
                ),
                radius = radius,
                center = center,
            )
        }
        // maxHeight here is measured after the insets are removed; using it as the Column's
        // minimum height lets Arrangement.Center center a short form, while verticalScroll keeps a
        // tall form reachable when the keyboard shrinks the space.
        BoxWithConstraints(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            Column(
                Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = maxHeight)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // On a 360dp-wide screen, the 16dp padding on each side leaves a 328dp form, while
                // wider screens stay at 400dp.
                Column(Modifier.widthIn(max = 400.dp).fillMaxWidth()) {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 40.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LogoMark(38.dp)
                        T("Rentaro", 20f, W.white, Wt.bold, tracking = Track.tight)
                    }
                    content()
                }
            }
        }
        // Floating mail button in the bottom-end corner
        val mail = remember(context) { { mail(context) } }
        // Modifier order sets the layout: the insets and the 16dp padding come before size, so the
        // 50dp circle sits clear of the navigation bar, and shadow comes before surface, so the
        // shadow draws beneath the translucent fill.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(16.dp)
                .size(50.dp)
                .shadow(16.dp, CircleShape, ambientColor = W.black(0.5f), spotColor = W.black(0.5f))
                .surface(W.menu.a(0.95f), W.white(0.1f), CircleShape)
                .press(pressScale = 0.94f, shape = CircleShape, onClick = mail),
            contentAlignment = Alignment.Center,
        ) {
            // The 36dp amber disc leaves a 7dp ring of the menu surface around it, since (50 - 36)
            // / 2 = 7.
            Box(Modifier.size(36.dp).surface(W.amber500, null, CircleShape), contentAlignment = Alignment.Center) {
                Lucide("Mail", 16.dp, W.black, stroke = 2.4f)
            }
        }
    }
}
