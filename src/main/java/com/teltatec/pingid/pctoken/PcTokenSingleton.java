/*
 * Holds, through one enum constant, the desktop app's shared service objects and its UI state.
 * init builds the objects in dependency order: configuration and platform tools first, then the
 * three preference stores, the preference manager over them, the environment helper, the device
 * helper (which starts its hardware thread), the resource manager and two rate limiters. clear
 * shuts services down and nulls them, so those getters return null until init runs again. None of
 * the fields is volatile or synchronized.
 */
package com.teltatec.pingid.pctoken;

import com.teltatec.pingid.AppPreferences;
import com.teltatec.pingid.Configuration;
import com.teltatec.pingid.DeviceHelper;
import com.teltatec.pingid.EnvironmentProxyHelper;
import com.teltatec.pingid.PlatformTools;
import com.teltatec.pingid.PreferenceManager;
import com.teltatec.pingid.RequestRateLimiter;
import com.teltatec.pingid.ResourceManager;
import com.teltatec.pingid.communication.CommunicationManager;
import com.teltatec.pingid.pctoken.controllers.BaseController;
import com.teltatec.pingid.pctoken.controllers.HomeController;
import com.teltatec.pingid.pctoken.controllers.SettingsController;

import javafx.application.HostServices;
import javafx.stage.Stage;

/**
 * The JVM creates INSTANCE once, when the enum class is initialized.
 */
public enum PcTokenSingleton {
    INSTANCE;
    private PlatformTools platformTools;
    private PreferenceManager preferenceManager;
    private EnvironmentProxyHelper environmentProxyHelper;
    private DeviceHelper deviceHelper;
    private Configuration configuration;
    private ResourceManager resourceManager;
    private AppPreferences appUserPreferences;
    private AppPreferences appSystemPreferences;
    private ProxyPreferences proxyPreferences;
    /**
     * Set false by init and true by clear.
     */
    private boolean appClosed = false;
    /**
     * Neither init nor clear resets this, and the same holds for isUpdateInProgress,
     * currentController, currentScreenNumbers and mainAppInstance.
     */
    private boolean isPinUnlocked = false;
    private Stage currentStage = null;
    private BaseController currentController = null;
    private HostServices hostServices = null;
    private boolean isUpdateInProgress = false;
    private RequestRateLimiter homeControllerRequestRateLimiter;
    private RequestRateLimiter settingControllerRequestRateLimiter;

    private String currentProfile;

    private MainApp mainAppInstance;
    private Integer currentScreenNumbers;

    /**
     * Only the two-argument init writes this. The one-argument init leaves whatever value was
     * there before.
     */
    private boolean isFileSystemValue = false;

    /**
     * Uses the Java Preferences backend. Only the user store gets the profile; the system and
     * proxy stores are shared across profiles.
     */
    public void init(String profile) {
        configuration = new PcTokenConfiguration();
        platformTools = new PcTokenPlatformTools();
        appUserPreferences = new PcTokenPreferences(configuration, PreferenceRole.USER, profile);
        appSystemPreferences = new PcTokenPreferences(configuration, PreferenceRole.SYSTEM, null);
        proxyPreferences = new ProxyPreferences(configuration, PreferenceRole.SYSTEM);
        // The stores and platform tools must exist before this line, since the manager is built
        // over them.
        preferenceManager = new PreferenceManager(appUserPreferences, appSystemPreferences, proxyPreferences, platformTools);
        environmentProxyHelper = new PcTokenEnvironmentProxyHelper();
        // Each init creates a new device helper and so starts a new hardware-info thread.
        deviceHelper = new PcTokenDeviceHelper(preferenceManager, environmentProxyHelper, platformTools, configuration);
        resourceManager = new ResourceManager();
        appClosed = false;
        currentStage = null;
        homeControllerRequestRateLimiter = new RequestRateLimiter(HomeController.class.getName());
        settingControllerRequestRateLimiter = new RequestRateLimiter(SettingsController.class.getName());
        currentProfile  = profile;
    }

    /**
     * Same as the one-argument init, except isFileSystem picks FilePreferences or Java Preferences
     * for all three stores and is remembered.
     */
    public void init(boolean isFileSystem, String profile) {
        isFileSystemValue = isFileSystem;
        configuration = new PcTokenConfiguration();
        platformTools = new PcTokenPlatformTools();
        appUserPreferences = new PcTokenPreferences(configuration, PreferenceRole.USER, isFileSystem, profile);
        appSystemPreferences = new PcTokenPreferences(configuration, PreferenceRole.SYSTEM, isFileSystem, null);
        proxyPreferences = new ProxyPreferences(configuration, PreferenceRole.SYSTEM, isFileSystem);
        preferenceManager = new PreferenceManager(appUserPreferences, appSystemPreferences, proxyPreferences, platformTools);
        environmentProxyHelper = new PcTokenEnvironmentProxyHelper();
        deviceHelper = new PcTokenDeviceHelper(preferenceManager, environmentProxyHelper, platformTools, configuration);
        resourceManager = new ResourceManager();
        appClosed = false;
        currentStage = null;
        homeControllerRequestRateLimiter = new RequestRateLimiter(HomeController.class.getName());
        settingControllerRequestRateLimiter = new RequestRateLimiter(SettingsController.class.getName());
        currentProfile = profile;
    }

    /**
     * Needs init since the last clear: calling it with resourceManager already null throws
     * NullPointerException. Shutdown runs before the references are dropped.
     */
    public void clear() {
        this.appClosed = true;
        this.currentStage = null;
        // Only the stage and host services are reset among the UI fields; mainAppInstance and the
        // current controller remain.
        this.hostServices = null;
        resourceManager.shutdown();
        CommunicationManager.clear();
        platformTools = null;
        appUserPreferences = null;
        appSystemPreferences = null;
        proxyPreferences = null;
        preferenceManager = null;
        environmentProxyHelper = null;
        deviceHelper = null;
        configuration = null;
        resourceManager = null;
        homeControllerRequestRateLimiter = null;
        settingControllerRequestRateLimiter = null;
        currentProfile = null;
    }

    public AppPreferences getAppUserPreferences() {
        return appUserPreferences;
    }

    public AppPreferences getAppSystemPreferences() {
        return appSystemPreferences;
    }

    public PlatformTools getPlatformTools() {
        return platformTools;
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public EnvironmentProxyHelper getEnvironmentProxyHelper() {
        return environmentProxyHelper;
    }

    public DeviceHelper getDeviceHelper() {
        return deviceHelper;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public boolean isAppClosed() {
        return appClosed;
    }

    public Stage getCurrentStage() {
        return currentStage;
    }

    public void setCurrentStage(Stage currentStage) {
        this.currentStage = currentStage;
    }

    public String getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(String currentProfile) {
        this.currentProfile = currentProfile;
    }

    public Integer getCurrentScreenNumbers() {
        return currentScreenNumbers;
    }

    public void setCurrentScreenNumbers(Integer currentScreenNumbers) {
        this.currentScreenNumbers = currentScreenNumbers;
    }

    public BaseController getCurrentController() {
        return currentController;
    }

    public void setCurrentController(BaseController currentController) {
        this.currentController = currentController;
    }

    public HostServices getHostServices() {
        return hostServices;
    }

    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    public boolean isIsUpdateInProgress() {
        return isUpdateInProgress;
    }

    public void setIsUpdateInProgress(boolean isUpdateInProgress) {
        this.isUpdateInProgress = isUpdateInProgress;
    }

    public boolean isPinUnlocked() {
        return isPinUnlocked;
    }

    public void setIsPinUnlocked(boolean isPinUnlocked) {
        this.isPinUnlocked = isPinUnlocked;
    }

    public boolean isFileSystemValue() {
        return isFileSystemValue;
    }

    public RequestRateLimiter getHomeControllerRequestRateLimiter() {
        return homeControllerRequestRateLimiter;
    }

    public RequestRateLimiter getSettingsControllerRequestRateLimiter() {
        return settingControllerRequestRateLimiter;
    }

    public ProxyPreferences getProxyPreferences() {
        return proxyPreferences;
    }

    /**
     * Kept across clear, so it stays valid when init runs again.
     */
    public void saveMainAppInstance(MainApp mainApp) {
        this.mainAppInstance = mainApp;
    }

    public MainApp getMainAppInstance() {
        return mainAppInstance;
    }
}
