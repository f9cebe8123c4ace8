package com.rentaro.app.ui.paywall

/**
 * Resultado del intent de pago.
 *
 * @param type tipo de resultado.
 * @param orderId order_id asociado al pago (nullable).
 * @param alreadyUnlocked true si el pago ya estaba desbloqueado.
 */
data class PaymentResult(
    val type: String,
    val orderId: String?,
    val alreadyUnlocked: Boolean = false
)
