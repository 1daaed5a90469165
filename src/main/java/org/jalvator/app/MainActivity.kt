/*
 * Composes the app's top-level flow. On first composition it checks server reachability off the
 * main thread and chooses one startup route: loading, offline, registration or the tabbed shell.
 * The identity mnemonic is read or created again on each route change, and the server URL once;
 * both are passed to each shell screen. While the route is SHELL, a lifecycle-bound effect runs
 * shellSession only when the activity is resumed. The selected tab and the open chat peer are kept
 * across recreation, but the route is not, so it starts at LOADING again and rechecks the server.
 */
package org.jalvator.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jalvator.app.city.ChatScreen
import org.jalvator.app.city.ConversationList
import org.jalvator.app.city.MatchingScreen
import org.jalvator.app.config.ServerConfig
import org.jalvator.app.identity.IdentityStore
import org.jalvator.app.moderation.ModerationScreen
import org.jalvator.app.net.ForegroundActivityReporter
import org.jalvator.app.net.ServerClient
import org.jalvator.app.profile.OnboardingStore
import org.jalvator.app.profile.ProfileScreen
import org.jalvator.app.settings.AppSettings
import org.jalvator.app.settings.AppThemeMode
import org.jalvator.app.settings.LocaleHelper
import org.jalvator.app.settings.SettingsScreen
import org.jalvator.app.ui.JalvatorTheme
import org.jalvator.app.ui.TabIcons

@Composable
fun JalvatorApp(
	activity: ComponentActivity,
	onThemeChanged: (AppThemeMode) -> Unit = {}
) {
	val identityStore = remember { IdentityStore(activity) }
	// Plain remember, not rememberSaveable, so after activity recreation the route starts at
	// LOADING and the reachability check runs again.
	var route by remember { mutableStateOf(StartupRoute.LOADING) }
	// With no stored identity, create() is called and its result becomes the mnemonic. Keyed on
	// route, so an identity registered again after an erase replaces the erased one.
	val mnemonic = remember(route) {
		if (identityStore.hasIdentity()) identityStore.currentMnemonic() else identityStore.create()
	}
	val serverUrl = remember { ServerConfig.read(activity) }
	val onboardingStore = remember { OnboardingStore(activity) }
	val settings = remember { AppSettings(activity) }
	// Stores the ordinal as an Int so it can be saved, and maps it back through
	// ShellTab.entries[tab]; reordering the enum changes which tab a saved index restores.
	var tab by rememberSaveable { mutableIntStateOf(ShellTab.MATCHING.ordinal) }
	var chatPeer by rememberSaveable { mutableStateOf<String?>(null) }
	val scope = rememberCoroutineScope()

	// The reachability probe runs on Dispatchers.IO so the network call does not block the main
	// thread the composition runs on.
	suspend fun checkConnection(): Boolean = withContext(Dispatchers.IO) {
		ServerClient.isReachable(serverUrl)
	}

	// Reachability is tested first, so an unreachable server gives OFFLINE even when onboarding is
	// done. For example, reachable=true with isComplete() false gives REGISTRATION.
	fun resolveRoute(reachable: Boolean): StartupRoute =
		if (!reachable) {
			StartupRoute.OFFLINE
		} else if (onboardingStore.isComplete()) {
			StartupRoute.SHELL
		} else {
			StartupRoute.REGISTRATION
		}

	// The Unit key makes this check run once, when JalvatorApp enters the composition.
	LaunchedEffect(Unit) {
		route = resolveRoute(checkConnection())
	}

	// Runs the shell session only while the activity is resumed.
	LaunchedEffect(route, mnemonic, serverUrl) {
		// Because route is a key, leaving SHELL cancels this effect and the repeatOnLifecycle loop
		// inside it. That loop starts shellSession on each resume and cancels it on pause.
		if (route == StartupRoute.SHELL) {
			activity.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
				shellSession(serverUrl, mnemonic)
			}
		}
	}

	when (route) {
		StartupRoute.LOADING -> LoadingScreen()
		// Setting LOADING first shows the loading screen while the retry check runs in a scope
		// tied to this composition.
		StartupRoute.OFFLINE -> OfflineScreen(onRetry = {
			route = StartupRoute.LOADING
			scope.launch {
				route = resolveRoute(checkConnection())
			}
		})
		// After profile creation the shell opens on the profile tab instead of matching.
		StartupRoute.REGISTRATION -> RegistrationScreen(activity) {
			route = StartupRoute.SHELL
			tab = ShellTab.PROFILE.ordinal
		}
		StartupRoute.SHELL -> Scaffold(
			bottomBar = {
				NavigationBar {
					ShellTab.entries.forEach { item ->
						NavigationBarItem(
							selected = tab == item.ordinal,
							onClick = { tab = item.ordinal },
							icon = { ShellTabIcon(item) },
							label = { Text(shellTabLabel(item)) }
						)
					}
				}
			}
		) { padding ->
			Column(Modifier.fillMaxSize().padding(padding)) {
				// tab always holds an ordinal taken from ShellTab.entries, so the index stays
				// within range.
				when (ShellTab.entries[tab]) {
					ShellTab.MATCHING -> MatchingScreen(
						activity = activity,
						mnemonic = mnemonic,
						defaultServerUrl = serverUrl,
						onOpenMessages = { tab = ShellTab.MESSAGES.ordinal },
						onGoToProfile = { tab = ShellTab.PROFILE.ordinal }
					)
					ShellTab.MESSAGES -> {
						// Copying the delegated state into a local val lets the null check
						// smart-cast peer to String.
						val peer = chatPeer
						if (peer == null) {
							ConversationList(
								activity = activity,
								mnemonic = mnemonic,
								defaultServerUrl = serverUrl,
								onOpenChat = { chatPeer = it }
							)
						} else {
							ChatScreen(
								context = activity,
								mnemonic = mnemonic,
								serverUrl = serverUrl,
								peer = peer,
								onBack = { chatPeer = null }
							)
						}
					}
					ShellTab.MODERATION -> ModerationScreen(activity, mnemonic, serverUrl)
					// The no-op callback means profile creation inside the shell changes no route;
					// only RegistrationScreen uses it to move on.
					ShellTab.PROFILE -> ProfileScreen(activity, onProfileCreated = {})
					// Erasing the identity returns to REGISTRATION and resets the tab and the open
					// chat, so the next shell starts on matching.
					ShellTab.SETTINGS -> SettingsScreen(
						context = activity,
						settings = settings,
						onOpenModeration = { tab = ShellTab.MODERATION.ordinal },
						onLanguageChanged = { LocaleHelper.apply(activity, it) },
						onThemeChanged = onThemeChanged,
						onAccountDeleted = {
							route = StartupRoute.REGISTRATION
							tab = ShellTab.MATCHING.ordinal
							chatPeer = null
						}
					)
				}
			}
		}
	}
}

@Composable
private fun LoadingScreen() {
	Column(
		Modifier.fillMaxSize().padding(24.dp),
		verticalArrangement = Arrangement.Center,
		horizontalAlignment = Alignment.CenterHorizontally
	) {
		Image(
			painterResource(R.drawable.ic_launcher_foreground),
			stringResource(R.string.app_name),
			Modifier.size(120.dp)
		)
		Spacer(Modifier.height(16.dp))
		Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
	}
}

@Composable
private fun RegistrationScreen(activity: ComponentActivity, onCreated: () -> Unit) {
	// Registration reuses ProfileScreen and forwards its creation callback, which moves the route
	// to SHELL.
	ProfileScreen(activity, onProfileCreated = { onCreated() })
}

@Composable
private fun OfflineScreen(onRetry: () -> Unit) {
	Column(
		Modifier.fillMaxSize().padding(24.dp),
		verticalArrangement = Arrangement.Center,
		horizontalAlignment = Alignment.CenterHorizontally
	) {
		Text(
			"No server connection",
			style = MaterialTheme.typography.headlineMedium
		)
		Spacer(Modifier.height(12.dp))
		Text(
			"The app is locked until the server is reachable.",
			style = MaterialTheme.typography.bodyMedium
		)
		Spacer(Modifier.height(16.dp))
		// The button calls onRetry directly; the caller sets the route and starts a new check.
		Button(onRetry) { Text(stringResource(R.string.retry_connection)) }
	}
}

/**
 * The launcher activity. It applies the saved language, then shows JalvatorApp inside
 * JalvatorTheme using the saved theme mode. SettingsScreen already saves a new theme before it
 * calls onThemeChanged, so this only updates the state that JalvatorTheme reads.
 */
class MainActivity : ComponentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val settings = AppSettings(this)
		LocaleHelper.apply(this, settings.language())
		val themeMode = mutableStateOf(settings.theme())
		setContent {
			JalvatorTheme(mode = themeMode.value) {
				JalvatorApp(this@MainActivity, onThemeChanged = { themeMode.value = it })
			}
		}
	}
}

/** The top-level screens JalvatorApp can show. */
enum class StartupRoute { LOADING, OFFLINE, REGISTRATION, SHELL }

/**
 * The shell's tabs in bottom-bar order. JalvatorApp saves the selected tab by ordinal, so
 * reordering the entries changes which tab a saved index restores.
 */
enum class ShellTab { MATCHING, MESSAGES, MODERATION, PROFILE, SETTINGS }

@Composable
fun shellTabLabel(tab: ShellTab): String = stringResource(
	when (tab) {
		ShellTab.MATCHING -> R.string.tab_matching
		ShellTab.MESSAGES -> R.string.tab_messages
		ShellTab.MODERATION -> R.string.tab_moderation
		ShellTab.PROFILE -> R.string.tab_profile
		ShellTab.SETTINGS -> R.string.tab_settings
	}
)

/** The tab's icon; the label under it already names the tab, so the icon has no description. */
@Composable
fun ShellTabIcon(tab: ShellTab) {
	Icon(
		when (tab) {
			ShellTab.MATCHING -> TabIcons.Matching
			ShellTab.MESSAGES -> TabIcons.Messages
			ShellTab.MODERATION -> TabIcons.Moderation
			ShellTab.PROFILE -> TabIcons.Profile
			ShellTab.SETTINGS -> TabIcons.Settings
		},
		contentDescription = null
	)
}

/**
 * Work done while the shell is in the foreground: tells the server this client is active, at
 * once and then every ForegroundActivityReporter interval (5 minutes), until JalvatorApp cancels
 * it on pause. The signed request runs on Dispatchers.IO; a failed report (an IOException,
 * HttpException included) is skipped by the reporter and retried after the interval.
 */
suspend fun shellSession(serverUrl: String, mnemonic: String) {
	ForegroundActivityReporter.run(report = {
		withContext(Dispatchers.IO) {
			ServerClient.reportForegroundActivity(serverUrl, mnemonic)
		}
	})
}
