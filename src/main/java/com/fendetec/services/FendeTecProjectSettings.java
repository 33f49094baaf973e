package com.fendetec.services;

import com.fendetec.engine.WMCAEngine;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-project overrides for FENDETEC settings.
 * When overriding is enabled, the values here replace the corresponding
 * app-level settings for this specific project only.
 * File: fendetec-project.xml
 */
@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(
    name    = "BackD00rProjectSettings",
    storages = @Storage(value = "fendetec-project.xml", roamingType = RoamingType.DISABLED)
)
public final class FendeTecProjectSettings
        implements PersistentStateComponent<FendeTecProjectSettings.State> {

    /**
     * The platform serialises these public fields into fendetec-project.xml. The defaults apply
     * until a saved state is loaded.
     */
    public static final class State {
        /** When true, use the values below instead of app-level settings. */
        public boolean overrideEnabled        = false;
        public double  wmcaAlpha               = 0.55;
        public double  wmcaBeta                = 0.65;
        public double  wmcaW1                  = 0.15;
        public double  wmcaW2                  = 0.10;
        /** Project-level confidence threshold. */
        public double  confidenceThreshold     = 0.40;
    }

    private State state = new State();

    @Override
    public @Nullable State getState() { return state; }

    /**
     * The loaded object replaces the whole state, not individual fields.
     */
    @Override
    public void loadState(@NotNull State s) { this.state = s; }

    public State getSettings() { return state; }

    /** Resolves effective WMCA weights — project-level if overriding, else app-level. */
    public WMCAEngine.WMCAWeights effectiveWeights() {
        // When overrideEnabled is false, every project-level value is ignored, even if it has been
        // edited.
        if (state.overrideEnabled) {
            return new WMCAEngine.WMCAWeights(
                    state.wmcaAlpha, state.wmcaBeta, state.wmcaW1, state.wmcaW2);
        }
        return FendeTecAppSettings.getInstance().toWMCAWeights();
    }

    /** Resolves effective confidence threshold. */
    public double effectiveConfidenceThreshold() {
        return state.overrideEnabled
                ? state.confidenceThreshold
                : FendeTecAppSettings.getInstance().getSettings().confidenceThreshold;
    }

    public static FendeTecProjectSettings getInstance(Project project) {
        return project.getService(FendeTecProjectSettings.class);
    }
}
