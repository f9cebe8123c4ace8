/*
 * One help entry: id, title, category, search keywords and body blocks.
 */
package com.rentaro.app.ui.help

data class HelpTopic(
    val id: String,
    val title: String,
    val category: HelpCategory,
    val keywords: List<String>,
    val blocks: List<HelpBlock>,
)
