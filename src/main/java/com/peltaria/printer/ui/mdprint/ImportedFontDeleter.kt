/*
 * Forwards a font name to viewModel.deleteImportedFont, and fits wherever a (String) -> Unit
 * callback is expected.
 */
package com.peltaria.printer.ui.mdprint

/** 导入字体删除回调：转给 viewModel.deleteImportedFont(name)。 */
class ImportedFontDeleter(private val viewModel: MarkdownPrintViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.deleteImportedFont(name)
    }
}
