package com.esri.responder.tennineone.architecture.dependencyInjection

import androidx.room.Room
import com.esri.responder.tennineone.architecture.database.FileRepo
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.impl.room.AppDatabase
import com.esri.responder.tennineone.architecture.database.impl.room.ResponderDatabaseMediatorImpl
import com.esri.responder.tennineone.architecture.database.impl.room.ResponderSessionInfoRepositoryImpl
import com.esri.responder.tennineone.architecture.database.impl.room.SessionDatabase
import com.esri.responder.tennineone.feature.bluetooth.goTenna.GoTennaListener
import com.esri.responder.tennineone.architecture.network.missionServer.impl.GotennaP2PServer
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator
import com.esri.responder.tennineone.feature.bluetooth.smartButton.BackgroundFlic2ButtonStateListener
import org.koin.android.ext.koin.androidContext
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import org.koin.core.qualifier.named
import com.esri.responder.tennineone.architecture.network.arcgis.OAuthManger
import com.esri.responder.tennineone.architecture.network.arcgis.PortalNetworkMediator
import com.esri.responder.tennineone.architecture.network.arcgis.impl.PortalNetworkImpl
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.architecture.network.responderNetwork.impl.ResponderFileTransferImpl
import com.esri.responder.tennineone.architecture.network.responderNetwork.impl.ResponderNetworkImpl
import org.koin.dsl.ModuleDeclaration
import com.esri.responder.tennineone.architecture.network.missionServer.impl.MissionServer
import com.esri.responder.tennineone.architecture.network.missionServer.impl.BackgroundAggregateServer
import com.esri.responder.tennineone.architecture.network.missionServer.impl.AggregateServer
import com.esri.responder.tennineone.architecture.network.backgroundService.ResponderServiceReceiver

/**
 * Every definition of the app, under the qualifier its users request: `named(Screen.X.name)` for
 * the MVI triples, the infrastructure types by type or by the name their users ask for.
 */
val responderAppModuleDeclaration: ModuleDeclaration = {
    // App start: coordinator, MVI infrastructure, splash
    single(definition = SharedPreferencesRepositoryDefinition)
    single(definition = PortalUrlRepositoryFactory)
    factory(named(Screen.SPLASH.name), definition = SplashIntentDefinition)
    factory(named(Screen.SPLASH.name), definition = SplashModelDefinition)
    // the synchronizing dialog MainCoordinator shows
    factory(named(Screen.SYNCHRONIZING.name), definition = synchronizingIntentDefinition)
    factory(named(Screen.SYNCHRONIZING.name), definition = synchronizingModelDefinition)
    factory(named(Screen.SYNCHRONIZING.name), definition = synchronizingViewDefinition)

    // Database layer
    single { Room.databaseBuilder(androidContext(), AppDatabase::class.java, "responder_database").build() }
    single { Room.databaseBuilder(androidContext(), SessionDatabase::class.java, "responder_session_database").build() }
    single<ResponderDatabaseMediator> { ResponderDatabaseMediatorImpl(get()) }
    single<ResponderSessionInfoRepository> { ResponderSessionInfoRepositoryImpl(get()) }
    single { FileRepo(androidContext()) }

    // Sign-in
    factory<OAuthManger>(definition = OAuthMangerProvider)
    factory(named(Screen.PORTAL_LOGIN.name), definition = PortalLoginModelDefinition)
    factory(named(Screen.PORTAL_LOGIN.name), definition = portalLoginIntentDefinition)

    // Portal data
    single<ResponderFileTransferMediator> { ResponderFileTransferImpl(get(), get()) }
    single<PortalNetworkMediator> { PortalNetworkImpl(get(), get()) }
    single<ResponderNetworkMediator> { ResponderNetworkImpl(get(), get(), lazy { get<AggregateServerMediator>() }) }

    // Mission server client
    single<MissionServerMediator>(named("MissionServer")) { MissionServer(get(), get(), get(), get(), get()) }
    // The in-service implementation; the UI talks to it through the background proxy below.
    single { AggregateServer(get(), get(named("MissionServer")), get(named("P2PServer"))) }
    single { ResponderServiceReceiver() }
    single<AggregateServerMediator> { BackgroundAggregateServer(get()) }

    // Mesh radio and smart button
    single<BluetoothMediator>(named("Flic2")) { BackgroundFlic2ButtonStateListener(androidContext()) }
    single<BluetoothMediator>(named("GoTenna")) { GoTennaListener(get()) }
    single<MissionServerMediator>(named("P2PServer")) { GotennaP2PServer(get(), get(), get(named("GoTenna"))) }
    factory(named(Screen.SETTINGS_BLUETOOTH_CONNECT.name), definition = BluetoothConnectIntentDefinition)
    factory(named(Screen.SETTINGS_BLUETOOTH_CONNECT.name), definition = BluetoothConnectModelDefinition)
    factory(named(Screen.SETTINGS_GOTENNA.name), definition = GoTennaSettingsIntentDefinition)
    factory(named(Screen.SETTINGS_GOTENNA.name), definition = GoTennaSettingsModelDefinition)
    factory(named(Screen.SENSOR_REPORT_FORM_LIST.name), definition = SensorReportFormListIntentDefinition)
    factory(named(Screen.SENSOR_REPORT_FORM_LIST.name), definition = SensorReportFormListModelDefinition)
    factory(named(Screen.SENSOR_REPORT_FORM_LIST.name), definition = SensorReportFormListFragmentDefinition)

    // Common views and utilities

    // Screens: mission list and mission overview
    factory(named(Screen.MISSION_LIST.name), definition = MissionListIntentDefinition)
    factory(named(Screen.MISSION_LIST.name), definition = MissionListModelDefinition)
    factory(named(Screen.MISSION_OVERVIEW.name), definition = MissionOverViewContainerIntentDefinition)
    factory(named(Screen.MISSION_OVERVIEW.name), definition = MissionOverviewContainerModelDefinition)
    factory(named(Screen.MISSION_DETAILS.name), definition = MissionDetailsIntentFactory)
    factory(named(Screen.MISSION_DETAILS.name), definition = MissionDetailsModelFactory)
    factory(named(Screen.MISSION_DETAILS.name), definition = MissionDetailsViewFactory)
    factory(named(Screen.MISSION_MEMBERS_AND_TEAMS.name), definition = MembersAndTeamsIntentFactory)
    factory(named(Screen.MISSION_MEMBERS_AND_TEAMS.name), definition = MembersAndTeamsModelFactory)
    factory(named(Screen.MISSION_MEMBERS_AND_TEAMS.name), definition = MembersAndTeamsViewFactory)
    factory(named(Screen.MISSION_MATERIALS.name), definition = MaterialsIntentProvider)
    factory(named(Screen.MISSION_MATERIALS.name), definition = MaterialsModelProvider)
    factory(named(Screen.MISSION_MATERIALS.name), definition = MaterialsViewProvider)
    factory(named(Screen.MISSION_MAP_AREAS.name), definition = MapAreasIntentFactory)
    factory(named(Screen.MISSION_MAP_AREAS.name), definition = MapAreasModelFactory)
    factory(named(Screen.MISSION_MAP_AREAS.name), definition = MapAreasViewFactory)
    factory(named(Screen.MEMBER_DETAILS.name), definition = MemberDetailsIntentDefinition)
    factory(named(Screen.MEMBER_DETAILS.name), definition = MemberDetailsModelDefinition)
    factory(named(Screen.MEMBER_DETAILS.name), definition = MemberDetailsViewDefinition)
    factory(named(Screen.TEAMS_AND_MEMBERS_SELECT.name), definition = TeamsAndMembersSelectIntentProvider)
    factory(named(Screen.TEAMS_AND_MEMBERS_SELECT.name), definition = TeamsAndMembersSelectModelFactory)
    factory(named(Screen.TEAMS_AND_MEMBERS_SELECT.name), definition = TeamsAndMembersSelectViewFactory)

    // Screens: messages
    factory(named(Screen.MISSION_MESSAGES.name), definition = MessageFeedIntentProvider)
    factory(named(Screen.MISSION_MESSAGES.name), definition = MessageFeedModelProvider)
    factory(named(Screen.MISSION_MESSAGES.name), definition = MessageFeedViewProvider)
    factory(named(Screen.CHAT_DETAILS.name), definition = ChatDetailsIntentDefinition)
    factory(named(Screen.CHAT_DETAILS.name), definition = ChatDetailsModelDefinition)
    factory(named(Screen.CHAT_DETAILS.name), definition = ChatDetailsViewProvider)
    factory(named(Screen.CHAT_CONVERSATION.name), definition = ChatConversationIntentDefinition)
    factory(named(Screen.CHAT_CONVERSATION.name), definition = ChatConversationModelDefinition)
    factory(named(Screen.CHAT_CONVERSATION.name), definition = ChatConversationViewDefinition)

    // Screens: mission map and its tools
    factory(named(Screen.MISSION_MAP.name), definition = MissionMapContainerIntentProvider)
    factory(named(Screen.MISSION_MAP.name), definition = MissionMapContainerModelProvider)
    factory(named(Screen.BASEMAP_SELECT.name), definition = BasemapSelectIntentDefinition)
    factory(named(Screen.BASEMAP_SELECT.name), definition = BasemapSelectModelDefinition)
    factory(named(Screen.BASEMAP_SELECT.name), definition = BasemapSelectDialogDefinition)
    factory(named(Screen.LAYERS_TOOL.name), definition = LayersToolIntentDefinition)
    factory(named(Screen.LAYERS_TOOL.name), definition = LayersToolModelDefinition)
    factory(named(Screen.LAYERS_TOOL.name), definition = LayersToolViewDefinition)
    factory(named(Screen.LAYERS.name), definition = LayersIntentDefinition)
    factory(named(Screen.LAYERS.name), definition = LayersModelDefinition)
    factory(named(Screen.LAYERS.name), definition = LayersViewDefinition)
    factory(named(Screen.LEGEND.name), definition = LegendIntentDefinition)
    factory(named(Screen.LEGEND.name), definition = LegendModelDefinition)
    factory(named(Screen.LEGEND.name), definition = LegendViewDefinition)
    factory(named(Screen.MEASURE.name), definition = MeasureIntentDefinition)
    factory(named(Screen.MEASURE.name), definition = MeasureModelDefinition)
    factory(named(Screen.MEASURE.name), definition = MeasureFragmentDefinition)
    factory(named(Screen.MAP_ELEMENT_DETAILS.name), definition = mapElementDetailsIntentDefinition)
    factory(named(Screen.MAP_ELEMENT_DETAILS.name), definition = mapElementDetailsModelDefinition)
    factory(named(Screen.MAP_ELEMENT_DETAILS.name), definition = mapElementDetailsViewDefinition)
    factory(named(Screen.MULTI_ITEM_DETAILS.name), definition = MultiItemDetailsIntentProvider)
    factory(named(Screen.MULTI_ITEM_DETAILS.name), definition = MultiItemDetailsModelProvider)
    factory(named(Screen.MULTI_ITEM_DETAILS.name), definition = MultiItemDetailsFragmentProvider)
    factory(named(Screen.SKETCH_DETAILS.name), definition = SketchDetailsIntentDefinition)
    factory(named(Screen.SKETCH_DETAILS.name), definition = SketchDetailsModelDefinition)
    factory(named(Screen.SKETCH_DETAILS.name), definition = SketchDetailsViewDefinition)
    factory(named(Screen.CREATE_GEOMESSAGE.name), definition = CreateGeomessageIntentDefinition)
    factory(named(Screen.CREATE_GEOMESSAGE.name), definition = CreateGeomessageModelDefinition)
    factory(named(Screen.CREATE_GEOMESSAGE.name), definition = CreateGeomessageFragmentDefinition)

    // Screens: reports and tasks
    factory(named(Screen.REPORT_FORM.name), definition = ReportFormIntentProvider)
    factory(named(Screen.REPORT_FORM.name), definition = ReportFormModelProvider)
    factory(named(Screen.REPORT_FORM.name), definition = ReportFormFragmentProvider)
    factory(named(Screen.REPORT_FORM_LIST.name), definition = ReportFormListTabIntentDefinition)
    factory(named(Screen.REPORT_FORM_LIST.name), definition = ReportFormListTabModelDefinition)
    factory(named(Screen.REPORT_FORM_LIST.name), definition = ReportFormListTabViewDefinition)
    factory(named(Screen.MISSION_REPORT_FORM_LIST.name), definition = MissionReportFormListIntentDefinition)
    factory(named(Screen.MISSION_REPORT_FORM_LIST.name), definition = MissionReportFormListModelDefinition)
    factory(named(Screen.MISSION_REPORT_FORM_LIST.name), definition = MissionReportFormListViewDefinition)
    factory(named(Screen.REPORT_DETAILS.name), definition = reportDetailsIntentDefinition)
    factory(named(Screen.REPORT_DETAILS.name), definition = reportDetailsModelDefinition)
    factory(named(Screen.REPORT_DETAILS.name), definition = ReportDetailsFragmentProvider)
    factory(named(Screen.TASK_LIST.name), definition = TaskListIntentDefinition)
    factory(named(Screen.TASK_LIST.name), definition = TaskListModelDefinition)
    factory(named(Screen.TASK_LIST.name), definition = TaskListViewDefinition)

    // Screens: settings, about, QR code, sync status, placeholder
    factory(named(Screen.SETTINGS_OVERVIEW.name), definition = SettingsIntentDefinition)
    factory(named(Screen.SETTINGS_OVERVIEW.name), definition = settingsModelDefinition)
    factory(named(Screen.SETTINGS_ABOUT.name), definition = AboutIntentDefinition)
    factory(named(Screen.SETTINGS_ABOUT.name), definition = AboutModelDefinition)
    factory(named(Screen.SETTINGS_QR_CODE.name), definition = QRCodeIntentDefinition)
    factory(named(Screen.SETTINGS_QR_CODE.name), definition = QRCodeModelDefinition)
    factory(named(Screen.SYNC_COMPLETE.name), definition = syncCompleteIntentDefinition)
    factory(named(Screen.SYNC_COMPLETE.name), definition = syncCompleteModelDefinition)
    factory(named(Screen.SYNC_COMPLETE.name), definition = syncCompleteViewDefinition)
    factory(named(Screen.PLACEHOLDER.name), definition = PlaceholderIntentDefinition)
    factory(named(Screen.PLACEHOLDER.name), definition = PlaceholderModelDefinition)
}
