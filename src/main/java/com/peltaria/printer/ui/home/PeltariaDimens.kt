package com.peltaria.printer.ui.home

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 首页与弹窗共用的间距与圆角。 */
object PeltariaLayout {
    val PADDING_CARD = 20.dp
    val PADDING_SECTION = 16.dp
    val PADDING_CONTENT = 12.dp
    val RADIUS_CARD = 12.dp
}

/** 首页与弹窗共用的字号。 */
object PeltariaTypography {
    val TITLE_SM = 18.sp
    val BODY = 15.sp
    val BODY_SM = 13.sp
    val CAPTION = 12.sp
}
