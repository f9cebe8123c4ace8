/*
 * Renders a coupon entry that switches between an applied-code chip, an open code field with an
 * Apply button, and a collapsed "Have a code?" link, plus a payment-received dialog that steps
 * from ASK to FIXING and ends in FIXED or ERROR. The coupon view reads the payments coupon and
 * couponError flows and keeps local state for the open flag, the typed code, a checking flag and a
 * carried note. The applyTyped coroutine writes that local state, and the composable redraws from
 * it. The dialog's single step state is written only by its buttons and by fixPayment, which runs
 * the optional ensure call before recheck.
 */
package com.rentaro.app.ui.paywall

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.rentaro.app.AppGraph
import com.rentaro.app.data.payments.Payments.CouponResult
import com.rentaro.app.ui.common.CenterModal
import com.rentaro.app.ui.common.FormField
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.common.RingSpinner
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.common.TA
import com.rentaro.app.ui.common.swallowClicks
import com.rentaro.app.ui.design.FixedFontScale
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.pill
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.r16
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The coupon field rendered under the price.
 *
 * • [center] centres the "Have a code?" link and the error line.
 * • [disabled] dims the applied chip's × and stops it responding, and blocks
 *   applying a typed code.
 * • [account] swaps the zinc tones for the account-screen palette.
 */
@Composable
fun CouponField(
    graph: AppGraph,
    modifier: Modifier = Modifier,
    center: Boolean = true,
    disabled: Boolean = false,
    account: Boolean = false,
) {
    // No code field on the Play store build.
    if (graph.payments.store.play) return

    // Coroutines launched through applyTyped belong to this composition and are cancelled when the
    // field leaves it.
    val scope = rememberCoroutineScope()
    // Only checked against null below: the chip's data comes from liveCoupon(), and this flow
    // decides whether that data is shown at all.
    val appliedCoupon by graph.payments.coupon.collectAsState()
    // False shows the link, and true shows the code field; only a successful apply or the field
    // leaving composition sets it back to false.
    val open = remember { mutableStateOf(false) }
    // Holds the typed text, already uppercased and cut to 20 characters by onChange.
    val code = remember { mutableStateOf("") }
    // True for the whole time applyTyped waits on applyCoupon; it disables Apply and shows the
    // spinner.
    val checking = remember { mutableStateOf(false) }
    // Error text published by payments; shown only when no carried note is set and no coupon is
    // held.
    val couponError by graph.payments.couponError.collectAsState()
    // The carry note is held in local state, apart from couponError, and is
    // cleared on the next apply or remove.
    val carriedMessage = remember { mutableStateOf<String?>(null) }

    // Releases the held coupon when the field leaves composition.
    DisposableEffect(Unit) { onDispose { graph.payments.releaseCoupon() } }

    // Read once per recomposition, so errorText always reflects the latest carried note.
    val carried = carriedMessage.value
    // A carried note wins over couponError: with carried "We'll check X…" and couponError
    // "Expired", the line shows the carried note.
    val errorText = carried ?: couponError

    // Applied only to the chip's × box; the Apply button computes its own alpha from canApply's
    // conditions.
    val dim = if (disabled) 0.5f else 1f
    // The account screen uses its own zinc tones.
    val w = W
    val faint = if (account) w.zinc500Site else w.zinc500
    val legal = if (account) w.zinc600Site else w.zinc600

    // The chip shows only while a coupon is held and liveCoupon() still returns it.
    val coupon = graph.payments.liveCoupon().takeIf { appliedCoupon != null }

    // The center flag also sets TextAlign on the error line, so the link and the error line stay
    // aligned the same way.
    Column(
        modifier.fillMaxWidth(),
        horizontalAlignment = if (center) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        // Branch order matters: a held coupon shows the chip even while open is still true, so
        // removing that coupon brings back the open field rather than the link.
        when {
            // Emerald pill with the code text and a remove ×, padded 10dp × 4dp.
            coupon != null -> Row(
                Modifier.surface(
                    bg = SW.emerald400.a(0.08f),
                    border = SW.emerald400.a(0.3f),
                    shape = pill,
                ).padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // "CODE · N% off · until <expiry>" then the ×.
                val text = buildAnnotatedString {
                    // The code itself is set in the mono font, the same face the input field uses.
                    withStyle(SpanStyle(fontFamily = Fonts.geistMono)) { append(coupon.code) }
                    // percentOff is inserted as-is, so 15 reads " · 15% off".
                    append(" · ${coupon.percentOff}% off")
                    // The expiry tail is dimmed to 70% emerald and normal weight, so it reads as
                    // secondary to the bold code and discount.
                    withStyle(
                        SpanStyle(
                            color = SW.emerald300.a(0.7f),
                            fontWeight = Wt.normal,
                        ),
                    ) { append(" · until ${untilLabel(coupon.expiresAt)}") }
                }
                // The whole annotated string is drawn at 11sp semibold; the spans above override
                // colour and weight only where they apply.
                TA(
                    text,
                    size = 11f,
                    color = SW.emerald300,
                    weight = Wt.semibold,
                )
                // When disabled, press is turned off and the box is drawn at 0.5 alpha, so the ×
                // still shows but does nothing.
                Box(
                    modifier = Modifier.graphicsLayer { alpha = dim }.press(enabled = !disabled) {
                        // The carried note is cleared before removal, so once the chip disappears
                        // the error line falls back to couponError alone.
                        carriedMessage.value = null
                        graph.payments.removeCoupon()
                    },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A 12dp emerald "X" icon; the box around it is the tap target.
                    Lucide("X", 12.dp, SW.emerald300)
                }
            }
            // Shown after the link is tapped, and kept while applyTyped runs or after a Refused or
            // Carried result.
            open.value -> Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Code field + Apply.
                val focus = remember { FocusRequester() }
                // Focus the field as soon as it opens; a refused focus
                // request is ignored.
                LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
                // Example: code "  " is blank, so canApply is false; code "ABC" while checking is
                // also false.
                val canApply = code.value.isNotBlank() && !checking.value && !disabled
                // onChange uppercases and truncates, so typing "abc12" stores "ABC12", and a
                // 25-character paste keeps its first 20 characters.
                FormField(
                    value = code.value,
                    onChange = { code.value = it.uppercase().take(20) },
                    placeholder = "Code",
                    modifier = Modifier.weight(1f).focusRequester(focus),
                    padV = 8.dp,
                    padEnd = 12.dp,
                    imeAction = ImeAction.Go,
                    onDone = {
                        if (code.value.isNotBlank() && !checking.value && !disabled) {
                            // The keyboard Go action repeats the canApply test inline and then
                            // takes the same apply path as the button.
                            scope.applyTyped(graph, checking, code, carriedMessage, open)
                        }
                    },
                    size = 13f,
                    mono = true,
                    radius = 8.dp,
                    focusBorder = W.amber400.a(0.5f),
                    bg = w.white(0.04f),
                    border = w.white(0.12f),
                    placeholderColor = legal,
                    tracking = Track.wide,
                )
                // The Apply button: the same applyTyped call as the keyboard action, gated by
                // canApply through press(enabled).
                Row(
                    Modifier.graphicsLayer {
                        // The alpha repeats canApply's three conditions: 1 when applying is
                        // possible, 0.5 otherwise.
                        alpha = if (code.value.isNotBlank() && !checking.value && !disabled) 1f else 0.5f
                    }.surface(
                        bg = w.white(0.06f),
                        border = w.white(0.12f),
                        shape = r8,
                    ).press(enabled = canApply, shape = r8) {
                        // Both triggers share applyTyped, so clearing, collapsing and the
                        // carried-note rules are the same whichever one is used.
                        scope.applyTyped(graph, checking, code, carriedMessage, open)
                    }.padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner sits to the left of the label and keeps the button's 6dp
                    // spacing.
                    if (checking.value) {
                        // A muted ring while the code is being checked.
                        RingSpinner(14.dp, w.white(0.2f), w.zinc200)
                    }
                    // The label stays visible during checking; only the spinner is added.
                    T("Apply", 12f, w.zinc200, weight = Wt.semibold)
                }
            }
            else -> {
                // Only the underline span is applied; colour comes from the faint tone picked for
                // the account or default palette.
                val link = buildAnnotatedString {
                    withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { append("Have a code?") }
                }
                // The link has no disabled check, so the field can open while disabled, but Apply
                // stays blocked there.
                TA(
                    link,
                    size = 11f,
                    color = faint,
                    modifier = Modifier.press { open.value = true },
                )
            }
        }
        // The error sits bare under the link/field and is hidden while a
        // coupon is held.
        val shownError = if (coupon != null) null else errorText
        // shownError is null while a coupon is held, so a stale error never appears under the
        // chip.
        if (shownError != null) {
            // The top gap is 6dp under the open field and 4dp under the link; without center the
            // alignment is left at the default.
            T(
                shownError,
                11f,
                w.red300,
                modifier = Modifier.padding(top = if (open.value) 6.dp else 4.dp),
                align = if (center) TextAlign.Center else null,
            )
        }
    }
}

// ── The "check your payment" dialog ─────────────────────────────────────
//
// Shown after a payment: asks whether the watermark is still visible and,
// if it is, runs `ensure` (when given) and then `recheck`.


@Composable
fun PaymentReceivedDialog(
    open: Boolean,
    onClose: () -> Unit,
    // Optional step run before `recheck`; false or a failure ends in ERROR.
    ensure: (suspend () -> Boolean)? = null,
    // Re-reads the entitlement; completing without a failure ends in FIXED.
    recheck: suspend () -> Boolean,
) {
    // The whole dialog, scrim included, is composed inside FixedFontScale.
    FixedFontScale {
    // fixPayment launches in this scope, so an in-flight ensure or recheck is cancelled if the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Starts at ASK. Nothing here sets it back to ASK, so it keeps its last value across changes
    // to open while this composable stays composed.
    val step = remember { mutableStateOf(ReceivedStep.ASK) }

    // Passive dismiss closes the dialog except while a fix is running.
    val black = W.black(0.25f)
    // The lambda reads step.value when it is called rather than when it is remembered, so a tap on
    // the scrim during FIXING is ignored even though the lambda was built earlier.
    val dismiss = remember(onClose) { { if (step.value != ReceivedStep.FIXING) onClose() } }
    // Passes the open flag, a scrim of black at 25% alpha, and the dismiss guard; the other
    // arguments belong to CenterModal.
    CenterModal(open, black, dismiss, 10000f, 0.93f, 20, true) {
        // Sits at the bottom-center and scrolls within 92% of the height.
        BoxWithConstraints(
            Modifier.fillMaxSize().navigationBarsPadding().padding(16.dp),
            Alignment.BottomCenter,
        ) {
            // The card is capped at 384dp wide and 92% of the available height, so a 700dp box
            // gives at most 644dp; swallowClicks is the last modifier on the card.
            val card = Modifier
                .widthIn(max = 384.dp)
                .fillMaxWidth()
                .heightIn(max = maxHeight * 0.92f)
                .shadow(24.dp, r16)
                .surface(
                    bg = W.paywallCard,
                    border = W.white(0.08f),
                    shape = r16,
                )
                .swallowClicks()

            // The content column is drawn first and the 1dp accent rule after it, so the rule
            // paints over the top edge.
            Box(card, contentAlignment = Alignment.TopStart) {
                // Scrolls only when a step's content exceeds the card's height cap; the 24dp
                // padding sits inside the scroll.
                Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp)) {
                    // Each step replaces the whole card body; no content is shared between steps.
                    when (step.value) {
                        // ── 1. Confirm ──────────────────────────────────
                        ReceivedStep.ASK -> {
                            // Header row: a shield tile beside the title, with 4dp below before
                            // the body text.
                            Row(
                                Modifier.padding(bottom = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The tile uses the CTA colour at 24/255 alpha (about 9%) for its
                                // fill and 48/255 (about 19%) for its border.
                                Box(
                                    Modifier.surface(
                                        bg = SW.paywallCta.copy(alpha = 24f / 255f),
                                        border = SW.paywallCta.copy(alpha = 48f / 255f),
                                        shape = r12,
                                    ).padding(8.dp),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    Lucide("ShieldCheck", 16.dp, SW.paywallCta)
                                }
                                T("Payment received", 15f, W.white, weight = Wt.bold)
                            }
                            // Only the closing question is white semibold, which sets it apart
                            // from the zinc explanation before it.
                            val body = buildAnnotatedString {
                                append(
                                    "Your payment went through. This video is now yours to export " +
                                        "without the watermark. Quick check: ",
                                )
                                withStyle(SpanStyle(color = W.white, fontWeight = Wt.semibold)) {
                                    append("do you still see the Reelmark watermark on your preview?")
                                }
                            }
                            TA(
                                body,
                                size = 12f,
                                color = W.zinc400,
                                modifier = Modifier.padding(top = 8.dp, bottom = 20.dp),
                                leading = 1.625f,
                            )
                            // The primary button shrinks to 0.97 scale while pressed and starts
                            // the fix.
                            val yes = Modifier.fillMaxWidth().surface(
                                bg = SW.paywallCta,
                                border = null,
                                shape = r12,
                            ).press(shape = r12, pressScale = 0.97f) {
                                // Moves to FIXING at once; the outcome arrives later from the
                                // launched coroutine.
                                scope.fixPayment(step, ensure, recheck)
                            }.padding(12.dp)
                            Box(yes, contentAlignment = Alignment.Center) {
                                T("Yes, still watermarked", 14f, W.black, weight = Wt.bold)
                            }
                            // "No" closes without changing step, so the step stays ASK.
                            QuietButton("No, it's gone", onClose)
                            T(
                                "If it's still there we'll fix it instantly, no need to pay again.",
                                10f,
                                W.zinc600,
                                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                                align = TextAlign.Center,
                            )
                        }

                        // ── 2. Ensure + re-read ─────────────────────────
                        ReceivedStep.FIXING -> Column(
                            Modifier.fillMaxWidth().padding(vertical = 24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // FIXING has no buttons and the dismiss guard blocks the scrim, so
                            // only fixPayment's result moves the dialog on.
                            LoaderSpin(28.dp, SW.paywallCta)
                            T("Removing your watermark…", 13f, W.white, weight = Wt.semibold)
                            T("One second: applying your unlock.", 11f, W.zinc500)
                        }

                        // ── 3. The export is clean → done ───────────────
                        ReceivedStep.FIXED -> Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Success is reached only when ensure passed, or was absent, and
                            // recheck did not throw.
                            Lucide("CheckCircle2", 36.dp, SW.green400Hex)
                            T("Sorted: watermark removed", 15f, W.white, weight = Wt.bold)
                            val done = buildAnnotatedString {
                                append("Your preview is clean now. Just hit ")
                                withStyle(SpanStyle(color = W.white, fontWeight = Wt.semibold)) {
                                    append("Export")
                                }
                                append(" again to download this video without the watermark.")
                            }
                            TA(
                                done,
                                size = 12f,
                                color = W.zinc400,
                                modifier = Modifier.padding(bottom = 12.dp),
                                leading = 1.625f,
                                align = TextAlign.Center,
                            )
                            // "Got it" only closes; the step stays FIXED.
                            val got = Modifier.fillMaxWidth().surface(
                                bg = SW.paywallCta,
                                border = null,
                                shape = r12,
                            ).press(shape = r12, pressScale = 0.97f) { onClose() }
                                .padding(12.dp)
                            Box(got, contentAlignment = Alignment.Center) {
                                T("Got it", 14f, W.black, weight = Wt.bold)
                            }
                        }

                        // ── 4. Failure → retry or close ─────────────────
                        ReceivedStep.ERROR -> Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Lucide("RefreshCw", 32.dp, W.zinc300)
                            T("Almost there", 15f, W.white, weight = Wt.bold)
                            T(
                                "Your payment is safe. We couldn't auto-apply it just now. Try " +
                                    "again, then export again; if it's still watermarked, " +
                                    "message us and we'll sort it in minutes.",
                                12f,
                                W.zinc400,
                                modifier = Modifier.padding(bottom = 12.dp),
                                leading = 1.625f,
                                align = TextAlign.Center,
                            )
                            // Retry reruns the whole sequence from the start, ensure included, and
                            // passes through FIXING again.
                            val retry = Modifier.fillMaxWidth().surface(
                                bg = SW.paywallCta,
                                border = null,
                                shape = r12,
                            ).press(shape = r12, pressScale = 0.97f) {
                                scope.fixPayment(step, ensure, recheck)
                            }.padding(12.dp)
                            Row(
                                retry,
                                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Lucide("RefreshCw", 16.dp, W.black)
                                T("Try again", 14f, W.black, weight = Wt.bold)
                            }
                            // Closes from ERROR and leaves the step as ERROR.
                            QuietButton("Close", onClose)
                        }
                    }
                }
                // Accent rule along the top edge of the card.
                androidx.compose.foundation.layout.Box(
                    Modifier.fillMaxWidth().height(1.dp).background(
                        Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                SW.paywallCta.copy(alpha = 112f / 255f),
                                Color.Transparent,
                            ),
                        ),
                    ),
                )
            }
        }
    }
    }
}

/** Secondary card action, the muted "No, it's gone" / "Close" button. */
@Composable
private fun QuietButton(label: String, onClick: () -> Unit) {
    // The 10dp top padding is outside the surface, so it acts as the gap below the button above;
    // the 10dp inner padding sits inside the press area.
    val modifier = Modifier.fillMaxWidth().padding(top = 10.dp).surface(
        bg = W.white(0.02f),
        border = W.white(0.08f),
        shape = r12,
    ).press(shape = r12, onClick = onClick).padding(10.dp)
    Box(modifier, contentAlignment = Alignment.Center) {
        T(label, 12f, W.zinc400, weight = Wt.semibold)
    }
}

/**
 * Applies the typed code. On Applied the field is cleared and collapsed; a
 * Carried result leaves its note, anything else clears it.
 */
private fun CoroutineScope.applyTyped(
    graph: AppGraph,
    checking: MutableState<Boolean>,
    code: MutableState<String>,
    carried: MutableState<String?>,
    open: MutableState<Boolean>,
) = launch {
    // Set inside the launched coroutine, so Apply disables once the coroutine starts running.
    checking.value = true
    // Suspends until payments answers; the result is one of Applied, Refused or Carried, the three
    // cases message() handles.
    val result = graph.payments.applyCoupon(code.value)
    // Only Carried sets a note. Applied and Refused both clear it, so the error line falls back to
    // couponError.
    carried.value = if (result is CouponResult.Carried) result.message() else null
    // Only Applied empties and collapses the field; after Refused or Carried the typed code stays
    // open for editing.
    if (result is CouponResult.Applied) {
        code.value = ""
        open.value = false
    }
    // Re-enables Apply and hides the spinner once the result has been written to the other states.
    checking.value = false
}

/** The note shown for a coupon result; null when applied. */
private fun CouponResult.message(): String? = when (this) {
    is CouponResult.Applied -> null
    is CouponResult.Refused -> message
    is CouponResult.Carried -> "We'll check $code on reelmark.example when you pay."
}

/** Runs [ensure] (when given) and then [recheck]; any failure ends in ERROR. */
private fun CoroutineScope.fixPayment(
    step: MutableState<ReceivedStep>,
    ensure: (suspend () -> Boolean)?,
    recheck: suspend () -> Boolean,
) {
    // Set before launching, so the spinner and the dismiss block take effect on the same tap
    // rather than after dispatch.
    step.value = ReceivedStep.FIXING
    launch {
        // Without an ensure step this goes straight to the re-read.
        val underWater = ensure?.let { runCatching { it() }.getOrDefault(false) } ?: true
        // underWater is false when ensure returns false or throws (getOrDefault(false)), and true
        // when no ensure is given; false skips recheck entirely.
        if (!underWater) {
            step.value = ReceivedStep.ERROR
            return@launch
        }
        // Only whether recheck throws is used, not its Boolean result, so a recheck returning
        // false still ends in FIXED.
        val rechecked = runCatching { recheck() }
        // Example: ensure is null and recheck returns normally, so the step ends FIXED; if recheck
        // throws, it ends ERROR.
        step.value = if (rechecked.isSuccess) ReceivedStep.FIXED else ReceivedStep.ERROR
    }
}
