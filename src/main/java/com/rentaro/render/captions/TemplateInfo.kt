/*
 * Data holder pairing a template id with its name and section.
 */
package com.rentaro.render.captions

data class TemplateInfo(val id: String, val name: String, val section: String)
