/*
 * Holds one named block of per-variant settings. Simple flags and the filter are set directly,
 * while each option group is a nested object that the DSL hands to a Gradle Action to configure in
 * place. The Instantiator constructor builds the defaults, the copy constructor builds a separate
 * object with fresh option instances, and the getters expose the result. VariantConfigurationUtil
 * picks which configuration applies to a variant by testing variantFilter, then copies it and
 * builds an exclusion manager from its exclude options, and VerificationUtil checks it.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class VariantConfiguration implements Serializable {

    /**
     * Set only by the constructors; VerificationUtil puts it at the start of every error message
     * for this configuration.
     */
    private String name;

    private boolean enabled;

    /**
     * Regex searched for in variant names; null means the configuration applies to every variant.
     */
    private String variantFilter;

    private StartOptions autoStart;

    private UserActionOptions userActions;

    private WebRequestOptions webRequests;

    private HybridOptions hybridWebView;

    private boolean crashReporting;

    private LifecycleOptions lifecycle;

    private boolean locationMonitoring;

    private boolean userOptIn;

    private ExcludeOptions exclude;

    private AgentBehaviorOptions agentBehavior;

    private DebugOptions debug;

    /**
     * Defaults are enabled, no filter, crash reporting on, and location monitoring and user opt-in
     * off. UserActionOptions, WebRequestOptions, LifecycleOptions and ExcludeOptions also receive
     * the instantiator, which WebRequestOptions uses to build its sensors.
     */
    public VariantConfiguration(String name, Instantiator instantiator) {
        this(name, true, null, instantiator.newInstance(StartOptions.class), instantiator.newInstance(UserActionOptions.class, instantiator), instantiator.newInstance(WebRequestOptions.class, instantiator), instantiator.newInstance(HybridOptions.class), true, instantiator.newInstance(LifecycleOptions.class, instantiator), false, false, instantiator.newInstance(ExcludeOptions.class, instantiator), instantiator.newInstance(AgentBehaviorOptions.class), instantiator.newInstance(DebugOptions.class));
    }

    // deep copy constructor
    VariantConfiguration(VariantConfiguration other) {
        // Each option group is rebuilt through its own copy constructor, so a DSL action run on
        // the copy's group changes the copy's object, not the original's; the name and filter
        // strings are shared, and strings are immutable.
        this(other.name, other.enabled, other.variantFilter, new StartOptions(other.autoStart), new UserActionOptions(other.userActions), new WebRequestOptions(other.webRequests), new HybridOptions(other.hybridWebView), other.crashReporting, new LifecycleOptions(other.lifecycle), other.locationMonitoring, other.userOptIn, new ExcludeOptions(other.exclude), new AgentBehaviorOptions(other.agentBehavior), new DebugOptions(other.debug));
    }

    /**
     * Fourteen positional arguments, several of them adjacent booleans; a swapped pair still
     * compiles, so keep the order aligned with the field list.
     */
    VariantConfiguration(String name, boolean enabled, String variantFilter, StartOptions autoStart, UserActionOptions userActions, WebRequestOptions webRequests, HybridOptions hybridWebView, boolean crashReporting, LifecycleOptions lifecycle, boolean locationMonitoring, boolean userOptIn, ExcludeOptions exclude, AgentBehaviorOptions agentBehavior, DebugOptions debug) {
        this.name = name;
        this.enabled = enabled;
        this.variantFilter = variantFilter;
        this.autoStart = autoStart;
        this.userActions = userActions;
        this.webRequests = webRequests;
        this.hybridWebView = hybridWebView;
        this.crashReporting = crashReporting;
        this.lifecycle = lifecycle;
        this.locationMonitoring = locationMonitoring;
        this.userOptIn = userOptIn;
        this.exclude = exclude;
        this.agentBehavior = agentBehavior;
        this.debug = debug;
    }

    public String getName() {
        return name;
    }

    // DSL part

    public void enabled(boolean enabled) {
        // When false, verifyVariantConfiguration returns at once and skips every other check for
        // this configuration.
        this.enabled = enabled;
    }

    public void variantFilter(String variantFilter) {
        this.variantFilter = variantFilter;
    }

    /**
     * The action mutates the existing StartOptions rather than replacing it, so repeated autoStart
     * blocks accumulate; every Action-based method below works the same way.
     */
    public void autoStart(Action<? super StartOptions> action) {
        action.execute(autoStart);
    }

    public void userActions(Action<? super UserActionOptions> action) {
        action.execute(userActions);
    }

    public void webRequests(Action<? super WebRequestOptions> action) {
        action.execute(webRequests);
    }

    public void hybridWebView(Action<? super HybridOptions> action) {
        action.execute(hybridWebView);
    }

    public void crashReporting(boolean crashReporting) {
        this.crashReporting = crashReporting;
    }

    public void lifecycle(Action<? super LifecycleOptions> action) {
        action.execute(lifecycle);
    }

    public void locationMonitoring(boolean locationMonitoring) {
        this.locationMonitoring = locationMonitoring;
    }

    public void userOptIn(boolean userOptIn) {
        this.userOptIn = userOptIn;
    }

    public void exclude(Action<? super ExcludeOptions> action) {
        action.execute(exclude);
    }

    public void agentBehavior(Action<? super AgentBehaviorOptions> action) {
        action.execute(agentBehavior);
    }

    public void debug(Action<? super DebugOptions> action) {
        action.execute(debug);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getVariantFilter() {
        return variantFilter;
    }

    /**
     * Returns the live nested object, not a copy, so changes made through it alter this
     * configuration.
     */
    public StartOptions getAutoStart() {
        return autoStart;
    }

    public UserActionOptions getUserActions() {
        return userActions;
    }

    public WebRequestOptions getWebRequests() {
        return webRequests;
    }

    public HybridOptions getHybridWebView() {
        return hybridWebView;
    }

    public boolean isCrashReporting() {
        return crashReporting;
    }

    public LifecycleOptions getLifecycle() {
        return lifecycle;
    }

    public boolean isLocationMonitoring() {
        return locationMonitoring;
    }

    public boolean isUserOptIn() {
        return userOptIn;
    }

    public ExcludeOptions getExclude() {
        return exclude;
    }

    public AgentBehaviorOptions getAgentBehavior() {
        return agentBehavior;
    }

    public DebugOptions getDebug() {
        return debug;
    }

    /**
     * Compares every field including nested options; hashCode below uses only the name, which no
     * setter changes, since the nested options define none.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VariantConfiguration)) return false;
        VariantConfiguration that = (VariantConfiguration) o;
        // Nested option groups are compared with their own equals; Objects.equals also treats two
        // null references as equal, so two configurations that both lack a variantFilter match on
        // that field.
        return enabled == that.enabled && crashReporting == that.crashReporting && locationMonitoring == that.locationMonitoring && userOptIn == that.userOptIn && Objects.equals(name, that.name) && Objects.equals(variantFilter, that.variantFilter) && Objects.equals(autoStart, that.autoStart) && Objects.equals(userActions, that.userActions) && Objects.equals(webRequests, that.webRequests) && Objects.equals(hybridWebView, that.hybridWebView) && Objects.equals(lifecycle, that.lifecycle) && Objects.equals(exclude, that.exclude) && Objects.equals(agentBehavior, that.agentBehavior) && Objects.equals(debug, that.debug);
    }

    @Override
    public int hashCode() {
        // Configurations with the same name land in the same hash bucket even when other fields
        // differ, and equals then tells them apart.
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "VariantConfiguration{" +
                "name='" + name + '\'' +
                ", enabled=" + enabled +
                ", variantFilter='" + variantFilter + '\'' +
                ", autoStart=" + autoStart +
                ", userActions=" + userActions +
                ", webRequests=" + webRequests +
                ", hybridWebView=" + hybridWebView +
                ", crashReporting=" + crashReporting +
                ", lifecycle=" + lifecycle +
                ", locationMonitoring=" + locationMonitoring +
                ", userOptIn=" + userOptIn +
                ", exclude=" + exclude +
                ", agentBehavior=" + agentBehavior +
                ", debug=" + debug +
                '}';
    }
}
