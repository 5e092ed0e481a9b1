package com.norlenix.android.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Đặc tả một phím của pad số: một chữ số hoặc một biểu tượng. */
internal data class KeypadButtonDef(
    val digit: Int?,
    val icon: ImageVector? = null,
)
