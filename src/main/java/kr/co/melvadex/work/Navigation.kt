/*
 * Builds the root screen. It creates two view models on the hosting store owner, one holding the
 * repository and one shared marking view model. When the user is logged out, it shows only the
 * login screen. When logged in, it runs a Navigation 3 back stack with a five-tab bottom bar. Deep
 * links from DeepLinkManager.pendingRoute are pushed onto that stack, and the contract shown on
 * screen is reported back to DeepLinkManager. A global marker stop control stays available in both
 * branches, and the marking view model is told when the app stops for a reason other than a
 * configuration change.
 */
package kr.co.melvadex.work

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings as SettingsIcon
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import kr.co.melvadex.work.data.DeepLinkManager
import kr.co.melvadex.work.data.isSameProjectDestination
import kr.co.melvadex.work.data.serial.AndroidTijSerialTransport
import kr.co.melvadex.work.ui.contacts.ContactsScreen
import kr.co.melvadex.work.ui.contract.BomDetailScreen
import kr.co.melvadex.work.ui.contract.ContractContextScreen
import kr.co.melvadex.work.ui.login.LoginScreen
import kr.co.melvadex.work.ui.main.MainScreen
import kr.co.melvadex.work.ui.marking.MarkerStopControl
import kr.co.melvadex.work.ui.marking.MaterialMarkingScreen
import kr.co.melvadex.work.ui.marking.MaterialMarkingViewModel
import kr.co.melvadex.work.ui.marking.shouldShowGlobalMarkerStopControl
import kr.co.melvadex.work.ui.project.ProjectSearchScreen
import kr.co.melvadex.work.ui.settings.SettingsScreen

@Composable
fun MainNavigation() {
    // The application context is captured because both initializers keep it inside view models,
    // which can outlive the current activity.
    val context = LocalContext.current.applicationContext
    val appRepositoryViewModel: AppRepositoryViewModel = viewModel(
        factory = viewModelFactory {
            initializer { AppRepositoryViewModel(context) }
        }
    )
    val repository = appRepositoryViewModel.repository
    // The fixed key keeps a single marking view model per store owner, so the initializer runs
    // once. The same instance backs the marking screen and both stop controls.
    val markingViewModel: MaterialMarkingViewModel = viewModel(
        key = "shared-marking",
        factory = viewModelFactory {
            initializer {
                // The "marking_device" preferences persist the stop_required flag across launches.
                // commit writes it synchronously each time the view model reports a change.
                val preferences = context.getSharedPreferences("marking_device", Context.MODE_PRIVATE)
                MaterialMarkingViewModel(
                    repository = repository,
                    serialTransport = AndroidTijSerialTransport(context),
                    initialStopRequired = preferences.getBoolean("stop_required", false),
                    persistStopRequired = { required ->
                        preferences.edit().putBoolean("stop_required", required).commit()
                    }
                )
            }
        }
    )
    val markingState by markingViewModel.uiState.collectAsStateWithLifecycle()
    val marker = markingState.marker
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on both the owner and the view model, so the observer is re-registered
    // if either changes. onDispose removes the old observer so it cannot fire twice.
    DisposableEffect(lifecycleOwner, markingViewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // If the owner is not an Activity, every ON_STOP is treated as the app becoming
                // unavailable. If it is an Activity, a stop caused by a rotation or other
                // configuration change is skipped.
                val activity = lifecycleOwner as? Activity
                if (activity == null || !activity.isChangingConfigurations) {
                    markingViewModel.onAppUnavailable()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val isLoggedIn by repository.isLoggedIn.collectAsStateWithLifecycle()
    val pendingRoute by DeepLinkManager.pendingRoute.collectAsStateWithLifecycle()
    
    // The logged-out branch has no back stack. It still overlays the stop control so a running
    // marker can be stopped. It passes false where the logged-in branch passes whether the marking
    // tab is current.
    if (!isLoggedIn) {
        // 로그인 화면 - 독립적으로 처리
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            LoginScreen(repository, modifier = Modifier.safeDrawingPadding())
            if (marker.shouldShowGlobalMarkerStopControl(false)) {
                MarkerStopControl(
                    marker = marker,
                    onStop = markingViewModel::stopPrinting,
                    onConnect = markingViewModel::connectOrDisconnectMarker,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .navigationBarsPadding()
                        .padding(16.dp),
                )
            }
        }
    } else {
        // 로그인 후 메인 화면 전용 네비게이션
        val backStack = rememberNavBackStack(Main)
        
        // 대기 중인 딥링크 경로 처리
        LaunchedEffect(pendingRoute) {
            // This reads the flow's live value instead of the collected state, so a route is not
            // pushed if login has already dropped by the time the coroutine runs.
            if (!repository.isLoggedIn.value) return@LaunchedEffect

            val route = pendingRoute
            if (route != null) {
                // Example: with [Main, ContractContextRoute(A)] and a route for the same project,
                // nothing is pushed. With a route for another project, A is replaced, giving
                // [Main, route]. If the top entry is not a ContractContextRoute, the route is
                // appended.
                val current = backStack.lastOrNull() as? ContractContextRoute
                if (current == null || !current.isSameProjectDestination(route)) {
                    if (current != null) backStack.removeLastOrNull()
                    backStack.add(route)
                }
                // This is called whether or not the stack changed, including when the route
                // matched the screen already showing.
                DeepLinkManager.navigated(route)
            }
        }

        // Falls back to Main if the stack is ever emptied, so the tab logic and the context report
        // still have a route to test.
        val currentRoute = backStack.lastOrNull() ?: Main
        
        // 현재 화면의 계약 컨텍스트를 DeepLinkManager에 알림
        LaunchedEffect(currentRoute, pendingRoute) {
            // Reporting is skipped while a deep link is pending, so the screen about to be
            // replaced is not announced. The effect reruns once pendingRoute changes.
            if (pendingRoute != null) return@LaunchedEffect

            // A BOM detail screen reports only its contract as context. Tab screens and any other
            // route report null.
            val resourceContext = when (currentRoute) {
                is ContractContextRoute -> currentRoute
                is BomDetailRoute -> ContractContextRoute(contractId = currentRoute.contractId)
                else -> null
            }
            DeepLinkManager.show(resourceContext)
        }
        
        // Only the five tab destinations show the bottom bar. Contract and BOM detail screens hide
        // it.
        val shouldShowBottomBar = currentRoute is Main || 
                                currentRoute is ProjectSearch || 
                                currentRoute is MaterialMarking ||
                                currentRoute is Contacts ||
                                currentRoute is Settings

        Scaffold(
            bottomBar = {
                if (shouldShowBottomBar) {
                    val backgroundColor = if (isSystemInDarkTheme()) Color(0xFF1E1B4B) else Color.White
                    NavigationBar(
                        containerColor = backgroundColor,
                        tonalElevation = 8.dp
                    ) {
                        // The Main tab pops every entry above the first one, which
                        // rememberNavBackStack created as Main.
                        NavigationBarItem(
                            selected = currentRoute is Main,
                            onClick = { 
                                if (currentRoute !is Main) {
                                    while (backStack.size > 1) { backStack.removeLastOrNull() }
                                }
                            },
                            icon = { Icon(Icons.Filled.Home, contentDescription = "메인 화면") },
                            label = { Text("메인") }
                        )
                        // Each other tab pops to the first entry and then pushes itself, so
                        // switching tabs never piles entries up. For example, [Main,
                        // ProjectSearch, ContractContextRoute] becomes [Main, Contacts] when
                        // Contacts is tapped, and back then returns to Main.
                        NavigationBarItem(
                            selected = currentRoute is ProjectSearch,
                            onClick = { 
                                if (currentRoute !is ProjectSearch) {
                                    while (backStack.size > 1) { backStack.removeLastOrNull() }
                                    backStack.add(ProjectSearch)
                                }
                            },
                            icon = { Icon(Icons.Filled.Search, contentDescription = "데이터 검색") },
                            label = { Text("검색") }
                        )
                        NavigationBarItem(
                            selected = currentRoute is MaterialMarking,
                            onClick = { 
                                if (currentRoute !is MaterialMarking) {
                                    while (backStack.size > 1) { backStack.removeLastOrNull() }
                                    backStack.add(MaterialMarking)
                                }
                            },
                            icon = { Icon(Icons.Filled.SettingsIcon, contentDescription = "재료마킹/TIJ") },
                            label = { Text("설비제어") }
                        )
                        NavigationBarItem(
                            selected = currentRoute is Contacts,
                            onClick = { 
                                if (currentRoute !is Contacts) {
                                    while (backStack.size > 1) { backStack.removeLastOrNull() }
                                    backStack.add(Contacts)
                                }
                            },
                            icon = { Icon(Icons.Filled.Person, contentDescription = "담당자 화면") },
                            label = { Text("담당자") }
                        )
                        NavigationBarItem(
                            selected = currentRoute is Settings,
                            onClick = { 
                                if (currentRoute !is Settings) {
                                    while (backStack.size > 1) { backStack.removeLastOrNull() }
                                    backStack.add(Settings)
                                }
                            },
                            icon = { Icon(Icons.Filled.AccountBox, contentDescription = "설정 화면") },
                            label = { Text("설정") }
                        )
                    }
                }
            },
            floatingActionButton = {
                if (marker.shouldShowGlobalMarkerStopControl(currentRoute is MaterialMarking)) {
                    // No alignment modifier is passed here because Scaffold positions the floating
                    // action button itself.
                    MarkerStopControl(
                        marker = marker,
                        onStop = markingViewModel::stopPrinting,
                        onConnect = markingViewModel::connectOrDisconnectMarker,
                    )
                }
            }
        ) { innerPadding ->
            val entryProvider = entryProvider<NavKey> {
                // Main and ProjectSearch receive a callback that pushes whatever key they hand
                // back, such as a contract context route.
                entry<Main> {
                    MainScreen(repository = repository, onNavigate = { navKey -> backStack.add(navKey) }, modifier = Modifier.padding(16.dp))
                }
                entry<ProjectSearch> {
                    ProjectSearchScreen(repository = repository, onNavigate = { navKey -> backStack.add(navKey) }, modifier = Modifier.padding(16.dp))
                }
                entry<Contacts> {
                    ContactsScreen(repository = repository, modifier = Modifier.padding(16.dp))
                }
                // The marking screen gets the shared view model, so its state matches the global
                // stop control. It uses no padding, unlike the other tabs.
                entry<MaterialMarking> { MaterialMarkingScreen(markingViewModel, Modifier) }
                entry<Settings> {
                    SettingsScreen(repository = repository, modifier = Modifier.padding(16.dp))
                }
                // Back pops one entry. Opening a BOM pushes a BomDetailRoute, and its contractId
                // is what the context report derives for that screen.
                entry<ContractContextRoute> { route ->
                    ContractContextScreen(
                        route = route,
                        repository = repository,
                        onBack = { backStack.removeLastOrNull() },
                        onOpenBom = { contractId, bomId, label ->
                            backStack.add(BomDetailRoute(contractId, bomId, label))
                        },
                        modifier = Modifier,
                    )
                }
                entry<BomDetailRoute> { route ->
                    BomDetailScreen(route = route, repository = repository, onBackClick = { backStack.removeLastOrNull() }, modifier = Modifier)
                }
            }
            // consumeWindowInsets follows the Scaffold padding so nested screens do not apply the
            // bar insets a second time. System back pops the top entry.
            NavDisplay(
                backStack = backStack,
                modifier = Modifier
                    .padding(innerPadding)
                    .consumeWindowInsets(innerPadding),
                onBack = { backStack.removeLastOrNull() },
                entryProvider = entryProvider
            )
        }
    }
}
