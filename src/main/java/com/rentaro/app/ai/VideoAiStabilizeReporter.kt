package com.rentaro.app.ai

// Progress hook for the stabilize frame scan.
internal fun stabilizeReporter(ai: VideoAi): (Float) -> Unit = ai::on
