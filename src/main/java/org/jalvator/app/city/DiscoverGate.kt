/*
 * Shows a full-screen column with a heading, an explanatory body text and one button. The screen
 * keeps no state: tapping the button only calls the caller's onGoToProfile, so any navigation is
 * left to the caller.
 */
package org.jalvator.app.city

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.jalvator.app.R

/**
 * Ekran blokujący Discover — kieruje użytkownika do uzupełnienia profilu.
 */
@Composable
fun DiscoverGate(onGoToProfile: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, then fillMaxSize and 16 dp of padding, so the
    // padding sits inside whatever size or offset the caller set.
    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // All three texts come from string resources, so they follow the device locale.
        Text(
            text = stringResource(R.string.tab_matching),
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = stringResource(R.string.onboarding_body),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Each tap calls onGoToProfile again, with no guard against repeated taps.
        Button(onClick = onGoToProfile) {
            Text(stringResource(R.string.onboarding_cta))
        }
    }
}
