/*
 * Answers whether a font name is user-imported by asking viewModel.isImportedFont, and fits
 * anywhere a (String) -> Boolean is expected.
 */
package com.peltaria.printer.ui.mdprint

/**
 * 判断字体是否为用户导入：转给 viewModel.isImportedFont(name)。
 */
class ImportedFontChecker(private val viewModel: MarkdownPrintViewModel) : (String) -> Boolean {
    override fun invoke(name: String): Boolean = viewModel.isImportedFont(name)
}
