/*
 * Emits one dropdown item per entry of REPORT_CATEGORY_IDS, in list order, writing into the
 * category and expanded state it shares with ReportDialogFieldContent.
 */
package org.jalvator.app.moderation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReportDialogMenuItemsContent(
    private val category: MutableState<String>,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        REPORT_CATEGORY_IDS.forEach { id ->
            DropdownMenuItem(
                text = { ReportDialogCategoryText(id) },
                onClick = {
                    category.value = id
                    expanded.value = false
                },
            )
        }
    }
}
