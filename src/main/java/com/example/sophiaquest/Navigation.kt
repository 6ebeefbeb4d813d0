package com.example.sophiaquest

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.example.sophiaquest.data.SophiaQuestDatabase
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.space.theme.SophiaQuestTheme as SpaceTheme
import com.example.sophiaquest.space.ui.home.HomeScreen
import com.example.sophiaquest.space.ui.lessons.DayNightScreen
import com.example.sophiaquest.space.ui.lessons.MoonPhasesScreen
import com.example.sophiaquest.space.ui.lessons.OrbitsScreen
import com.example.sophiaquest.space.ui.rocket.RocketScreen
import com.example.sophiaquest.space.ui.sandbox.SandboxScreen
import com.example.sophiaquest.space.ui.settings.GrownUpSettingsScreen
import com.example.sophiaquest.space.ui.sky.SkyViewScreen
import com.example.sophiaquest.space.ui.spike.SensorSpikeScreen
import com.example.sophiaquest.ui.kid.DragonNookScreen
import com.example.sophiaquest.ui.kid.DragonSkyScreen
import com.example.sophiaquest.ui.kid.HubScreen
import com.example.sophiaquest.ui.kid.JarsScreen
import com.example.sophiaquest.ui.kid.TodayScreen
import com.example.sophiaquest.ui.kid.ToothbrushingScreen
import com.example.sophiaquest.ui.kid.literacy.LiteracyHubScreen
import com.example.sophiaquest.ui.kid.literacy.MeetTheWordScreen
import com.example.sophiaquest.ui.kid.literacy.PaActivityScreen
import com.example.sophiaquest.ui.kid.literacy.PaActivityViewModel
import com.example.sophiaquest.ui.kid.literacy.SightWordPracticeScreen
import com.example.sophiaquest.ui.parent.OnboardingScreen
import com.example.sophiaquest.ui.parent.ParentDashboardScreen
import com.example.sophiaquest.ui.parent.ParentPhonemeRecorderScreen
import com.example.sophiaquest.ui.parent.SettingsScreen
import com.example.sophiaquest.ui.parent.TaskManagerScreen
import com.example.sophiaquest.utils.Narrator

/**
 * App-level navigation using Navigation 3.
 *
 * The back stack is a state-holding list of typed [androidx.navigation3.runtime.NavKey]
 * objects. Each screen is registered as an `entry<Route> { ... }` block on [entryProvider].
 */
@Composable
fun MainNavigation(narrator: Narrator) {
    val context = LocalContext.current
    // The database and repository are remembered so each recomposition reuses the same instances
    // instead of building new ones.
    val db = remember { SophiaQuestDatabase.getDatabase(context) }
    // A single repository instance is shared by every entry below, so all screens read and write
    // through the same DAO.
    val repository = remember { SophiaQuestRepository(db.sophiaQuestDao(), db) }
    
    // The initial value is null, so nothing shows until the stored setting is first emitted.
    // Only the exact string "true" leaves onboarding; a missing key falls back to "false", and any
    // other stored value also keeps onboarding on screen.
    val onboardingCompleted by repository.getSettingFlow("onboarding_completed", "false").collectAsState(initial = null)
    
    if (onboardingCompleted == null) return
    if (onboardingCompleted != "true") {
        OnboardingScreen(
            repository = repository,
            modifier = Modifier.safeDrawingPadding()
        )
    } else {
        // Starts with KidHub as root; safeNavigate adds typed NavKey entries,
        // and NavDisplay renders the top of the stack.
        val backStack = rememberNavBackStack(KidHub)

        // Observe the Dragon layer so that navigation to Sky/Nook while the layer is
        // off is a no-op.
        val dragonEnabledState = repository.isDragonLayerEnabled().collectAsState(initial = null)
        // Observe the Money layer so that navigation to KidJars while the layer
        // is off is a no-op — same guard pattern as Dragon.
        val moneyEnabledState = repository.isMoneyLayerEnabled().collectAsState(initial = null)
        // Same guard pattern for the Space module — SpaceHome is gated behind
        // the "space" module toggle, so navigating to it while the module is off
        // is a no-op.
        val spaceEnabledState = repository.isModuleEnabled(moduleId = "space").collectAsState(initial = null)

        // Route navigation through a single guard — disabled routes are no-ops
        // rather than empty stubs. Routes without a guard always navigate.
        val safeNavigate: (NavKey) -> Unit = { route ->
            when (route) {
                is KidJars -> if (moneyEnabledState.value == true) backStack.add(route)
                is KidDragonNook, is KidDragonSky ->
                    if (dragonEnabledState.value == true) backStack.add(route)
                is SpaceHome -> if (spaceEnabledState.value == true) backStack.add(route)
                else -> backStack.add(route)
            }
        }

        val provider = entryProvider {
            // --- Kid half ---
            entry<KidHub> {
                // KidHub is the root entry given to rememberNavBackStack, so it is the screen
                // shown when every later entry has been popped.
                HubScreen(
                    onNavigate = safeNavigate,
                    repository = repository,
                    modifier = Modifier.safeDrawingPadding(),
                )
            }

            // Literacy hub landing page.
            entry<KidLiteracyHub> {
                // Back pops exactly one entry, returning to whatever pushed the literacy hub.
                LiteracyHubScreen(
                    onNavigate = safeNavigate,
                    onBack = { backStack.removeLastOrNull() },
                    modifier = Modifier.safeDrawingPadding(),
                )
            }
            // Navigation out of TodayScreen is routed through safeNavigate, so gated routes
            // requested from here are dropped while their layer is off.
            entry<KidToday> {
                TodayScreen(
                    onNavigate = safeNavigate,
                    repository = repository,
                    modifier = Modifier.safeDrawingPadding(),
                )
            }

            // --- Parent half ---
            entry<ParentDashboard> {
                // Parent screens have no guard in safeNavigate and always navigate.
                ParentDashboardScreen(
                    onNavigate = safeNavigate,
                    repository = repository,
                    modifier = Modifier.safeDrawingPadding(),
                )
            }

            // --- Money layer Kid screen ---
            // When the layer is disabled, the entry pops itself back using a
            // LaunchedEffect — no empty stub renders under the layer-off state.
            entry<KidJars> {
                // This re-checks the flag at render time, not only in safeNavigate. An entry
                // pushed while the layer was on leaves if the layer is later turned off.
                if (moneyEnabledState.value == true) {
                    JarsScreen(
                        onNavigate = safeNavigate,
                        repository = repository,
                        modifier = Modifier.safeDrawingPadding(),
                    )
                } else {
                    // LaunchedEffect(Unit) runs once while this entry stays composed, and
                    // removeLastOrNull pops whatever is on top of the stack. The flag is null
                    // before its first emission, so an entry restored on the stack waits for it.
                    if (moneyEnabledState.value == false) LaunchedEffect(Unit) { backStack.removeLastOrNull() }
                    Box(modifier = Modifier.fillMaxSize())
                }
            }

            // --- Dragon layer Kid screens ---
            // Each is registered but gated inside its entry via the layer flag.
            // When disabled, the entry pops itself back off the stack using a
            // LaunchedEffect.
            entry<KidDragonNook> {
                // This is the same render-time check as KidJars. safeNavigate blocks new pushes,
                // and this branch removes an entry that is already on the stack.
                if (dragonEnabledState.value == true) {
                    DragonNookScreen(
                        onNavigate = safeNavigate,
                        repository = repository,
                        modifier = Modifier.safeDrawingPadding(),
                    )
                } else {
                    // Keyed on Unit, the effect fires once per composition of this entry, so it
                    // pops at most one entry each time the entry is composed while the layer is
                    // off.
                    if (dragonEnabledState.value == false) LaunchedEffect(Unit) {
                        backStack.removeLastOrNull()
                    }
                    // Render an empty placeholder so nothing flashes while the
                    // LaunchedEffect pops the entry.
                    Box(modifier = Modifier.fillMaxSize())
                }
            }
            entry<KidDragonSky> {
                if (dragonEnabledState.value == true) {
                    DragonSkyScreen(
                        onNavigate = safeNavigate,
                        onBack = { backStack.removeLastOrNull() },
                        repository = repository,
                        modifier = Modifier.safeDrawingPadding(),
                    )
                } else {
                    // This is the same one-shot pop as KidDragonNook. The Box below keeps the
                    // frame blank until the pop lands.
                    if (dragonEnabledState.value == false) LaunchedEffect(Unit) {
                        backStack.removeLastOrNull()
                    }
                    Box(modifier = Modifier.fillMaxSize())
                }
            }

            // --- Literacy detail screens ---
            entry<KidMeetTheWord> { route ->
                MeetTheWordScreen(
                    wordId = route.wordId,
                    onBack = { backStack.removeLastOrNull() },
                    narrator = narrator,
                )
            }
            // SightWordPracticeScreen is given the shared narrator but not the repository.
            entry<KidSightWordPractice> {
                SightWordPracticeScreen(
                    onBack = { backStack.removeLastOrNull() },
                    narrator = narrator,
                )
            }
            // KidPaActivity is the only entry that builds its own ViewModel rather than taking the
            // shared repository.
            entry<KidPaActivity> {
                // Build PaActivityViewModel through a factory over the database
                // and the application.
                val localContext = LocalContext.current
                // This database is remembered within this entry's composition, separately from the
                // outer `db`.
                val db = remember {
                    SophiaQuestDatabase.getDatabase(localContext)
                }
                // applicationContext on Android is the Application, so this cast holds for any
                // Context that LocalContext returns.
                val app = localContext.applicationContext as Application
                // viewModel() returns the existing instance for its owner when one exists, so the
                // factory runs only when no PaActivityViewModel is stored yet.
                val paViewModel: PaActivityViewModel =
                    viewModel(
                        factory = object : ViewModelProvider.Factory {
                            // The factory ignores modelClass and always builds a
                            // PaActivityViewModel. The unchecked cast holds only because
                            // viewModel() here requests exactly that type.
                            @Suppress("UNCHECKED_CAST")
                            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                                PaActivityViewModel(app, db) as T
                        },
                    )
                PaActivityScreen(
                    onBack = { backStack.removeLastOrNull() },
                    viewModel = paViewModel,
                )
            }

            // --- Task detail screens registered at top level ---
            entry<KidToothbrushing> { route ->
                ToothbrushingScreen(
                    taskId = route.taskId,
                    onBack = { backStack.removeLastOrNull() },
                    repository = repository,
                    modifier = Modifier.safeDrawingPadding(),
                )
            }

            // --- Parent secondary screens ---
            entry<ParentTaskManager> {
                // Routes requested from the task manager still pass through safeNavigate's guards.
                TaskManagerScreen(
                    onNavigate = safeNavigate,
                    repository = repository,
                    modifier = Modifier.safeDrawingPadding(),
                )
            }
            // Pushes from the settings screen take effect only for routes that are not gated or
            // whose flag is currently true.
            entry<ParentSettings> {
                SettingsScreen(
                    onNavigate = safeNavigate,
                    repository = repository,
                    modifier = Modifier.safeDrawingPadding(),
                )
            }
            // The phoneme recorder receives neither the repository nor the narrator; back only
            // pops it.
            entry<ParentPhonemeRecorder> {
                ParentPhonemeRecorderScreen(
                    onBack = { backStack.removeLastOrNull() },
                    modifier = Modifier.safeDrawingPadding(),
                )
            }

            // --- Space module ---
            // Rendered off the live `space` module flag. When disabled, the entry
            // pops itself back using a LaunchedEffect — the no-flash guard pattern
            // matching the Dragon/Money layer entries above.
            spaceEntry<SpaceHome> {
                // The flag is read through .value at composition time, so turning the module on or
                // off recomposes this entry into the matching branch.
                if (spaceEnabledState.value == true) {
                    // The lambda forwards to safeNavigate, so keys pushed from the Space home pass
                    // through the same layer and module guards.
                    HomeScreen(
                        onNavigate = { key -> safeNavigate(key) },
                        onExit = { backStack.removeLastOrNull() },
                        narrator = narrator,
                        repository = repository,
                        modifier = Modifier.safeDrawingPadding(),
                    )
                } else {
                    // This is the same one-shot pop guard as the Dragon and Money entries. It is
                    // driven by the `space` module flag, which also starts at null.
                    if (spaceEnabledState.value == false) LaunchedEffect(Unit) { backStack.removeLastOrNull() }
                    Box(modifier = Modifier.fillMaxSize())
                }
            }
            // Idea Box sandbox.
            spaceEntry<SpaceSandbox> {
                // Space screens other than SpaceHome are not gated, so they stay reachable by
                // direct push even while the `space` module is off.
                SandboxScreen(
                    onBack = { backStack.removeLastOrNull() },
                    narrator = narrator,
                    settings = repository,
                    modifier = Modifier.safeDrawingPadding(),
                )
            }
            // Orbits lesson.
            spaceEntry<SpaceOrbits> {
                OrbitsScreen(
                    onBack = { backStack.removeLastOrNull() },
                    narrator = narrator,
                    settings = repository,
                    modifier = Modifier.safeDrawingPadding(),
                )
            }
            // Day & Night lesson.
            spaceEntry<SpaceDayNight> {
                DayNightScreen(
                    onBack = { backStack.removeLastOrNull() },
                    narrator = narrator,
                    settings = repository,
                    modifier = Modifier.safeDrawingPadding(),
                )
            }
            // Moon Phases lesson.
            spaceEntry<SpaceMoonPhases> {
                MoonPhasesScreen(
                    onBack = { backStack.removeLastOrNull() },
                    narrator = narrator,
                    settings = repository,
                    modifier = Modifier.safeDrawingPadding(),
                )
            }
            // Rocket lesson.
            spaceEntry<SpaceRocket> {
                RocketScreen(
                    onBack = { backStack.removeLastOrNull() },
                    narrator = narrator,
                    settings = repository,
                    modifier = Modifier.safeDrawingPadding(),
                )
            }
            // Sky View.
            spaceEntry<SpaceSkyView> {
                SkyViewScreen(
                    onExit = { backStack.removeLastOrNull() },
                    narrator = narrator,
                    repository = repository,
                    modifier = Modifier.safeDrawingPadding(),
                )
            }
            // Grown-up Space settings; back pops the entry, and it can jump
            // straight to the sensor spike screen.
            spaceEntry<SpaceGrownUpSettings> {
                // Exit pops only this entry and returns to whichever screen pushed the settings.
                GrownUpSettingsScreen(
                    onExit = { backStack.removeLastOrNull() },
                    onJumpToSensorSpike = { safeNavigate(SpaceSensorSpike) },
                    narrator = narrator,
                    repository = repository,
                    modifier = Modifier.safeDrawingPadding(),
                )
            }
            // Sensor Accuracy Spike — reached from the grown-up settings screen.
            spaceEntry<SpaceSensorSpike> {
                // This screen takes only exit and modifier; back pops it to the grown-up settings
                // screen that pushed it.
                SensorSpikeScreen(
                    onBack = { backStack.removeLastOrNull() },
                    modifier = Modifier.safeDrawingPadding(),
                )
            }
        }

        // System back pops the top entry. removeLastOrNull returns null instead of throwing when
        // the stack is empty.
        NavDisplay(
            backStack = backStack,
            onBack = { backStack.removeLastOrNull() },
            entryProvider = provider,
        )
    }
}

/** A Space entry: its screen stands on the Space package's night-sky theme, its background painted. */
private inline fun <reified K : NavKey> EntryProviderScope<NavKey>.spaceEntry(noinline content: @Composable (K) -> Unit) =
    entry<K> { key -> SpaceTheme { Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { content(key) } } }

/**
 * Reusable placeholder scaffold for screens that aren't built yet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaceholderScreen(title: String, description: String, onBack: () -> Unit) {
    // Scaffold's padding values are applied below, so the content sits under the top bar rather
    // than behind it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The auto-mirrored arrow flips in right-to-left layouts.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(paddingValues)
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // Children are spaced 12.dp apart and centred horizontally inside the centred Box.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The heading is the same for every placeholder; only the title and description
                // vary.
                Text(
                    text = "🚧 Under Construction 🚧",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                // The description is drawn at 70% alpha of onBackground so it reads as secondary
                // to the heading.
                Text(
                    text = description,
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
