package com.fendetec.services;

import com.fendetec.engine.WMCAEngine;
import com.fendetec.inference.MoEInferenceClient;
import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * FendeTecAppSettings — application-level persistent settings.
 *
 * <p>Stored in {@code fendetec.xml}.
 * Accessible via {@link FendeTecAppSettings#getInstance()}.
 */
@Service(Service.Level.APP)
@com.intellij.openapi.components.State(name = "BackD00RSettings", storages = @Storage("fendetec.xml"))
public final class FendeTecAppSettings implements PersistentStateComponent<FendeTecAppSettings.State> {

    // ── Inner state class (serialized by IntelliJ) ────────────────────────

    public static final class State {

        // ── Inference backend ─────────────────────────────────────────────

        /** Selected inference mode, stored as an {@link InferenceMode} name. */
        public String inferenceMode = InferenceMode.LOCAL_ONNX.name();

        /** Path to the local model directory. */
        public String modelDirPath = "";

        /** HTTP inference endpoint URL. */
        public String moeEndpointUrl = "";

        /**
         * API key for the inference endpoint as earlier versions stored it in this file; loadState
         * moves it into the password safe (see {@link FendeTecAppSettings#getApiKey()}).
         */
        public String moeApiKey = "";

        /** Inference call timeout in seconds. */
        public int moeTimeoutSeconds = 10;

        /** Top-K results. */
        public int moeTopK = 3;

        /** Minimum confidence threshold. */
        public double confidenceThreshold = 0.40;

        // ── WMCA weights ──────────────────────────────────────────────────

        /** α weight. */
        public double wmcaAlpha = 0.55;

        /** β weight. */
        public double wmcaBeta = 0.65;

        /** w1 weight. */
        public double wmcaW1 = 0.15;

        /** w2 weight. */
        public double wmcaW2 = 0.10;

        // ── Scoring parameters ────────────────────────────────────────────

        /** Analysis window in days. */
        public int analysisWindowDays = 180;

        /** Maximum number of candidates shown. */
        public int maxCandidatesShown = 10;

        /** Whether to show the Top-3 summary. */
        public boolean showTop3Summary = true;

        /** Enable the virtual refactoring simulation. */
        public boolean enableVirtualRefactor = true;

        /** Enable git mining. */
        public boolean enableGitMining = true;

        // ── Thresholds ────────────────────────────────────────────────────

        /** Minimum WMC threshold. */
        public int minWMCThreshold = 5;

        /** Minimum CBO threshold. */
        public int minCBOThreshold = 2;

        /**
         * Parses and returns the configured inference mode enum.
         *
         * @return {@link InferenceMode#LOCAL_ONNX} when the stored value is missing or invalid.
         */
        public InferenceMode getInferenceMode() {
            // valueOf throws for null or for any name that no longer matches a constant. The broad
            // catch means a settings file with an unknown mode still loads.
            try {
                return InferenceMode.valueOf(inferenceMode);
            } catch (Exception e) {
                // Falls back to local mode without changing the stored string, so the unknown name
                // is saved again as it is.
                return InferenceMode.LOCAL_ONNX;
            }
        }
    }

    /**
     * These defaults apply until loadState runs, and they remain in place when no stored settings
     * exist.
     */
    private State state = new State();

    /** The password-safe entry that holds the endpoint's API key. */
    private static final CredentialAttributes API_KEY =
            new CredentialAttributes("FENDETEC MoE endpoint API key");

    // ── PersistentStateComponent ──────────────────────────────────────────

    @Override
    public @Nullable State getState() { return state; }

    /**
     * This replaces the object rather than copying into it. A State obtained earlier from
     * getSettings keeps the old values and no longer persists.
     */
    @Override
    public void loadState(@NotNull State s) {
        this.state = s;
        if (!s.moeApiKey.isEmpty()) { setApiKey(s.moeApiKey); s.moeApiKey = ""; }
    }

    // ── Accessor ──────────────────────────────────────────────────────────

    public State getSettings() { return state; }

    /** The endpoint's API key, kept in the IDE's password safe and not in fendetec.xml. */
    public String getApiKey() {
        String key = PasswordSafe.getInstance().getPassword(API_KEY);
        return key != null ? key : "";
    }

    /** An empty key removes the entry. */
    public void setApiKey(String key) {
        PasswordSafe.getInstance().setPassword(API_KEY, key.isEmpty() ? null : key);
    }

    /**
     * @param confidenceThreshold the effective threshold, which a project may override
     * @return inference settings to pass to {@link MoEInferenceClient}
     */
    public MoEInferenceClient.InferenceSettings toHttpSettings(double confidenceThreshold) {
        // Values are forwarded unchecked, so a zero or negative timeout or top-K reaches the
        // client as is.
        return new MoEInferenceClient.InferenceSettings(
                state.moeEndpointUrl,
                getApiKey(),
                state.moeTimeoutSeconds,
                state.moeTopK,
                confidenceThreshold);
    }

    /**
     * @return WMCA weights to pass to {@link com.fendetec.engine.WMCAEngine}
     */
    public WMCAEngine.WMCAWeights toWMCAWeights() {
        // The argument order alpha, beta, w1, w2 must match the WMCAWeights constructor. These are
        // all doubles, so a swap compiles.
        return new WMCAEngine.WMCAWeights(
                state.wmcaAlpha, state.wmcaBeta,
                state.wmcaW1, state.wmcaW2);
    }

    /**
     * @return application-level singleton instance of FendeTecAppSettings
     */
    public static FendeTecAppSettings getInstance() { return ApplicationManager.getApplication().getService(FendeTecAppSettings.class); }

    /**
     * The mode is persisted by constant name. Renaming a constant makes earlier saved settings
     * fall back to LOCAL_ONNX.
     */
    public enum InferenceMode {
        LOCAL_ONNX,
        HTTP_ENDPOINT
    }
}
