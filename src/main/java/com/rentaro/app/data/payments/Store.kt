package com.rentaro.app.data.payments

import android.net.Uri

import com.rentaro.core.plan.BuyerRegion

/**
 * The buying rail's seam: billing, region and store prompts go through one
 * interface, with an implementation per rail (e.g. [DirectStore]).
 */
interface Store {
    /** Whether this rail is the Play store. */
    val play: Boolean
    /** Unlock wording for the given region, or null where there is none. */
    fun confirmedWords(region: BuyerRegion): String
    /** The card trust line for the given region. */
    fun trustLine(region: BuyerRegion): String
    /** The kept region, or null where none is known. */
    fun keptRegion(): BuyerRegion
    /** Loads the buyer's region. */
    suspend fun loadRegion(): BuyerRegion?
    /** Checks the order against the server. */
    suspend fun ensureClean(orderId: String, projectRef: String?): Boolean
    /** Changes the current subscription's plan. */
    suspend fun changePlan(target: String, billing: String): Payments.PlanChange
    /** The card note for `current`, or null where the rail has none. */
    suspend fun cardNote(current: String?): String?
    /** The site page for a product and code. */
    fun sitePage(product: String, code: String?): Uri?
}
