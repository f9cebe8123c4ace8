/*
 * Enum with four states, YES, NO, BEFORE and UNKNOWN, declared in that order.
 */
package com.rentaro.core.plan

enum class Plan4k {
    YES,
    NO,
    BEFORE,
    UNKNOWN,
}
