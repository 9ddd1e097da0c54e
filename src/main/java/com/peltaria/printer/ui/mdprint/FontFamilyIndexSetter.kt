/*
 * Passes the selected font index to viewModel.setFontFamilyIndex, so the view model can be handed
 * out as a plain (Int) -> Unit callback.
 */
package com.peltaria.printer.ui.mdprint

/**
 * 字体选择回调：把选中的字体序号交给 viewModel.setFontFamilyIndex(i)。
 */
class FontFamilyIndexSetter(private val viewModel: MarkdownPrintViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.setFontFamilyIndex(index)
    }
}
