package com.rentaro.core.plan

/**
 * One factual clock line ("Renews May 26", "Expires May 26", "Resets in 21 days").
 */
enum class CountdownKind { RENEWS, ACCESS, ALLOWANCE }
