/*
 * Checks the two ways model scores are obtained. One is the bundled ONNX models run locally
 * through MoEModelRunner. The other is an HTTP endpoint, served by a local ScoringServer and
 * chosen on the application settings page. A third test overrides the confidence threshold on the
 * project settings page and watches whether the analysis reports moeConnected. Settings are
 * global, so @AfterEach restores local mode with no endpoint or key after each test, and the
 * sample project is built once for the class.
 */
package com.fendetec.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendetec.Fixture;
import com.fendetec.extraction.DualStreamExtractor;
import com.fendetec.model.FeatureVector;
import com.fendetec.services.FendeTecAppSettings;
import com.fendetec.ui.FendeTecProjectSettingsConfigurable;
import com.fendetec.ui.FendeTecSettingsConfigurable;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.progress.EmptyProgressIndicator;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;

import moe.ScoringServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Both inference modes, chosen on the settings pages as a user would. */
class InferenceTest {

    @TempDir static Path dir;
    static Fixture shop;

    @BeforeAll
    static void open() throws Exception { shop = Fixture.shop(dir); }

    @AfterEach
    void localMode() {
        FendeTecAppSettings.State s = FendeTecAppSettings.getInstance().getSettings();
        s.inferenceMode = "LOCAL_ONNX";
        s.moeEndpointUrl = "";
        FendeTecAppSettings.getInstance().setApiKey("");
    }

    @Test
    void bundledModelsScoreSmellyClassesAboveTheThresholdAndCleanOnesBelow() {
        DualStreamExtractor extractor = new DualStreamExtractor(shop.host.project);
        // null in place of a file extracts every class of the project.
        List<FeatureVector> vectors = extractor.extractAll(new EmptyProgressIndicator(), null);
        extractor.shutdown();
        Map<String, Double> scores;
        try (MoEModelRunner runner = new MoEModelRunner("", 0.0)) {
            // statusDescription is the failure message, so a model that did not load says why.
            assertTrue(runner.isReady(), runner.statusDescription());
            scores = runner.inferBatch(vectors);
        }
        // 0.40 is the application threshold named in the last test. Smelly classes must score
        // above it and clean ones below it.
        for (String smelly : List.of("shop.Inventory", "shop.Courier", "shop.Pricing", "billing.Ledger")) {
            assertTrue(scores.get(smelly) > 0.40, smelly + " " + scores);
        }
        for (String clean : List.of("shop.Util", "shop.Parcel")) {
            assertTrue(scores.get(clean) < 0.40, clean + " " + scores);
        }
    }

    @Test
    void httpEndpointChosenInSettingsScoresWithTheServerAndSendsTheApiKey() throws Exception {
        // The server is given the key that the page below will send, and its port() is read back
        // to build the endpoint URL.
        ScoringServer server = new ScoringServer(0, "secret");
        try {
            Configurable page = page(FendeTecSettingsConfigurable.class);
            JComponent ui = page.createComponent();
            ((JComboBox<?>) Fixture.after(ui, "Inference mode:")).setSelectedItem(FendeTecAppSettings.InferenceMode.HTTP_ENDPOINT);
            ((JTextField) Fixture.after(ui, "MoE endpoint URL:")).setText("http://127.0.0.1:" + server.port() + "/score");
            ((JTextField) Fixture.after(ui, "API key:")).setText("secret");
            assertTrue(page.isModified());
            page.apply();
            // After apply(), moeApiKey in the persisted state must stay empty even though a key
            // was entered.
            assertEquals("", FendeTecAppSettings.getInstance().getSettings().moeApiKey, "the key stays out of fendetec.xml");

            assertTrue(shop.invoke("FendeTec.AnalyzeProject", null).moeConnected, "the server's scores count");

            ((JTextField) Fixture.after(ui, "API key:")).setText("wrong");
            page.apply();
            assertFalse(shop.invoke("FendeTec.AnalyzeProject", null).moeConnected, "a refused key gives no scores");
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            server.stop();
        }
    }

    @Test
    void projectThresholdOverrideDecidesWhichModelScoresCount() throws Exception {
        Configurable page = page(FendeTecProjectSettingsConfigurable.class);
        JComponent ui = page.createComponent();
        // The override checkbox is taken to be the first JCheckBox on the page.
        JCheckBox override = (JCheckBox) Fixture.find(ui, c -> c instanceof JCheckBox).get(0);
        JSlider threshold = (JSlider) Fixture.after(ui, "Confidence threshold (CS min):");
        override.setSelected(true);
        // 99 on the slider is the 0.99 of the assertion message. No model score reaches it, so
        // moeConnected turns false.
        threshold.setValue(99);
        page.apply();
        assertFalse(shop.invoke("FendeTec.AnalyzeProject", null).moeConnected, "no score reaches 0.99");

        // Unticking and applying brings back the application threshold. This also undoes the
        // override for other tests, which share these global settings.
        override.setSelected(false);
        page.apply();
        assertTrue(shop.invoke("FendeTec.AnalyzeProject", null).moeConnected, "the app threshold 0.40 applies again");
    }

    /**
     * Returns the first registered configurable of the given class; orElseThrow fails the test if
     * none is registered.
     */
    private static Configurable page(Class<?> type) {
        return shop.host.configurables.stream().filter(type::isInstance).findFirst().orElseThrow();
    }
}
