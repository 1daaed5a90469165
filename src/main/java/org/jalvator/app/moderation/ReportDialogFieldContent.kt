/*
 * Shows a report-category picker as an exposed dropdown: a read-only outlined text field anchors a
 * menu whose items come from ReportDialogMenuItemsContent. The category and expanded state holders
 * come from the caller and are shared with the menu items, so a pick or a dismissal writes
 * straight back to them and triggers recomposition.
 */
package org.jalvator.app.moderation

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

@OptIn(ExperimentalMaterial3Api::class)
internal class ReportDialogFieldContent(
    private val category: MutableState<String>,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        // The state holds a category id; reportCategoryLabelRes turns it into a string resource
        // id, so the field shows localized text.
        val textValue = stringResource(reportCategoryLabelRes(category.value))
        OutlinedTextField(
            value = textValue,
            // Read-only field; the value only changes through the menu below.
            onValueChange = { },
            readOnly = true,
            label = { ReportDialogFieldLabel() },
            trailingIcon = { ReportDialogTrailingIcon(expanded) },
            modifier = with(scope) { Modifier.menuAnchor() },
        )
        scope.ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            content = { ReportDialogMenuItemsContent(category, expanded)(this) },
        )
    }
}
