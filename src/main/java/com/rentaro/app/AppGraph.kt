/*
 * Builds the app's shared services once from the Application. Most of them take the single
 * AuthRepository, so it is created first. Initializers run top to bottom, so each field may only
 * use fields declared above it.
 */
package com.rentaro.app

import android.app.Application
import com.rentaro.app.data.account.AccountRepository
import com.rentaro.app.data.account.CreditsStore
import com.rentaro.app.data.account.ExportMeter
import com.rentaro.app.data.auth.AuthRepository
import com.rentaro.app.data.clips.ClipsStore
import com.rentaro.app.data.corrections.CorrectionsStore
import com.rentaro.app.data.feedback.LeavingStore
import com.rentaro.app.data.matte.CloudMatte
import com.rentaro.app.data.onboarding.OnboardingStore
import com.rentaro.app.data.payments.Payments
import com.rentaro.app.data.projects.ProjectStore
import com.rentaro.media.stt.RentaroTranscriber
import com.rentaro.media.stt.CaptionRealigner
import com.rentaro.media.stt.Transcriber

class AppGraph(app: Application) {
    val auth = AuthRepository(app)
    val account = AccountRepository(auth, app)
    val projects = ProjectStore(app)
    /**
     * The access token is passed as a lambda rather than a value, so the transcriber can read the
     * current token when it calls instead of one fixed at construction.
     */
    val transcriber: Transcriber = RentaroTranscriber(app) { auth.accessToken() }
    val realigner = CaptionRealigner(app) { auth.accessToken() }
    val matte = CloudMatte(app, auth)
    val credits = CreditsStore(auth, app)
    val exportMeter = ExportMeter(auth)
    /**
     * Payments is given a callback that refreshes the credits store.
     */
    val payments = Payments(app, auth) { credits.refresh() }
    val clips = ClipsStore(app, auth)
    val corrections = CorrectionsStore(app)
    val onboarding = OnboardingStore(app, auth)
    val leaving = LeavingStore(app, auth)
}
