package com.norlenix.android.ui.screens

/** Entry list order; the sort menu lists these in declaration order. */
enum class SortMode { NAME_ASC, NAME_DESC, CHANGED_DESC, CHANGED_ASC }
