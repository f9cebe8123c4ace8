package com.rentaro.app.ui.paywall

/**
 * Contexto que disparó el paywall.
 *
 *  - [WATERMARK]: export con watermark
 *  - [MINUTES]: límite de minutos alcanzado
 *  - [EXPORT_MINUTES]: límite de minutos de export alcanzado
 */
enum class PaywallContext { WATERMARK, MINUTES, EXPORT_MINUTES }
