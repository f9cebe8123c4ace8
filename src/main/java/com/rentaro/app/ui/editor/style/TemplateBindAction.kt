package com.rentaro.app.ui.editor.style

/** Applies the tapped template to the bound style. */
internal class TemplateBindAction(private val bind: StyleBind, private val tpl: TemplateCatalogue.Tpl) : () -> Unit {
    /**
     * Passes only the template id on to the bind.
     */
    override fun invoke() = bind.template(tpl.id)

}
