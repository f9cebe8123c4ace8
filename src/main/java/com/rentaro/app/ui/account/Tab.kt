/*
 * Lists the account tabs, each pairing a string id with a visible label and an icon name.
 */
package com.rentaro.app.ui.account

internal enum class Tab(val id: String, val label: String, val icon: String) {
    OVERVIEW("overview", "Overview", "LayoutGrid"),
    PLANS("plans", "Plans & Upgrades", "Zap"),
    PAYMENT("payment", "Payment Methods", "CreditCard"),
    HISTORY("history", "Billing History", "ReceiptText");
}
