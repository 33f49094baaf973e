/*
 * Scores classes locally by running each feature vector through up to three ONNX classifiers and
 * keeping the largest positive-class probability. The constructor obtains the ONNX Runtime
 * environment and, if that succeeds, loads the sessions once from either a given directory or
 * bundled resources; loading sets ready and the status text. inferBatch builds one input tensor
 * per vector with FeatureNames.toInputTensor and runs it through every loaded session under a
 * lock. It returns only names whose score reaches the threshold, and missing models contribute
 * nothing instead of blocking inference.
 */
package com.fendetec.inference;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import com.fendetec.model.FeatureVector;
import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * MoE batch inference engine (ONNX Runtime).
 *
 * 3 ONNX Models (God Class / Feature Envy / Long Method — max of the positive-class probabilities)
 *
 * Model files: label_god_class.onnx, label_feature_envy.onnx, label_long_method.onnx
 *
 * Lookup order:
 *   1. modelDirPath, when given
 *   2. Plugin bundled resources: resources/model/<filename>
 *
 * Only classes whose score reaches the confidence threshold are returned.
 */
public final class MoEModelRunner implements ModelInferenceProvider {

    private static final Logger LOG = Logger.getInstance(MoEModelRunner.class);

    private static final String RES_GOD_CLASS    = "/model/label_god_class.onnx";
    private static final String RES_FEATURE_ENVY = "/model/label_feature_envy.onnx";
    private static final String RES_LONG_METHOD  = "/model/label_long_method.onnx";

    private static final String FILE_GOD_CLASS    = "label_god_class.onnx";
    private static final String FILE_FEATURE_ENVY = "label_feature_envy.onnx";
    private static final String FILE_LONG_METHOD  = "label_long_method.onnx";

    private final double confidenceThreshold;

    // null when ORT native libs are unavailable on the running platform
    private final OrtEnvironment env;
    /**
     * Each session stays null when its file was absent or failed to load; runSession then scores
     * it as 0.0.
     */
    private OrtSession godClassSession;
    private OrtSession featureEnvySession;
    private OrtSession longMethodSession;

    /**
     * True once at least one of the three sessions has loaded; never set when the environment is
     * null.
     */
    private boolean ready = false;
    private String statusMsg = "Model not loaded";

    /**
     * Guards the three sessions so that only one batch runs through them at a time.
     */
    private final ReentrantLock sessionLock = new ReentrantLock();

    /**
     * @param modelDirPath       optional directory containing the 3 ONNX files.
     *                           May be null/blank → look only in bundled plugin resources.
     * @param confidenceThreshold minimum score for a class to be returned
     */
    public MoEModelRunner(String modelDirPath, double confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;

        // Catching Throwable also covers native-library link errors, which are not Exceptions. env
        // then stays null, no models load, and the status stays "Model not loaded".
        OrtEnvironment tmpEnv = null;
        try {
            tmpEnv = OrtEnvironment.getEnvironment();
        } catch (Throwable t) {
            LOG.warn("FENDETEC: ONNX Runtime environment unavailable — " + t.getMessage());
        }
        this.env = tmpEnv;

        if (env != null) {
            loadAllModels(modelDirPath);
        }
    }


    @Override
    public Map<String, Double> inferBatch(List<FeatureVector> vectors) {
        // When not ready or without an environment, returns an empty map without taking the lock.
        if (!ready || env == null) return Collections.emptyMap();

        Map<String, Double> results = new LinkedHashMap<>();
        sessionLock.lock();
        try {
            // Access to the shared sessions is serialised.
            for (FeatureVector fv : vectors) {
                // An OrtException here ends the loop: vectors already scored stay in the returned
                // map and the rest are skipped.
                double cs = inferSingle(fv);
                if (cs >= confidenceThreshold) {
                    // Entries keep input order through the LinkedHashMap, and a duplicate
                    // qualifiedName keeps the later score.
                    results.put(fv.qualifiedName, cs);
                }
            }
        } catch (OrtException e) {
            LOG.warn("FENDETEC: ONNX inference error — " + e.getMessage());
        } finally {
            sessionLock.unlock();
        }
        return results;
    }

    /**
     * Consensus:
     * P_consensus = max(P_god_class, P_feature_envy, P_long_method)
     */
    private double inferSingle(FeatureVector fv) throws OrtException {
        // Fixed ceiling of 100, so 30 bug-fix commits enter the tensor as 0.3.
        float[][] inputData = FeatureNames.toInputTensor(fv, 100);
        // The same tensor feeds all three sessions and is closed in the finally block even when a
        // run throws.
        OnnxTensor inputTensor = OnnxTensor.createTensor(env, inputData);
        try {
            double pGod  = runSession(godClassSession,    inputTensor);
            double pEnvy = runSession(featureEnvySession, inputTensor);
            double pLong = runSession(longMethodSession,  inputTensor);
            // Example: scores of 0.2, 0.7 and 0.1 give 0.7, which passes a threshold of 0.4. A
            // class flagged strongly by one model is kept even if the others score it low.
            return Math.max(pGod, Math.max(pEnvy, pLong));
        } finally {
            inputTensor.close();
        }
    }

    private double runSession(OrtSession session, OnnxTensor inputTensor)
            throws OrtException {
        if (session == null) return 0.0;
        Map<String, OnnxTensor> inputs = Map.of(FeatureNames.INPUT_NODE, inputTensor);
        try (OrtSession.Result result = session.run(inputs)) {
            // Reads the probability node as a float[rows][2] array of [negative, positive] and
            // returns the positive column of row 0. An absent node throws, which ends the batch in
            // inferBatch.
            float[][] proba = (float[][]) result.get(FeatureNames.OUTPUT_PROBA)
                    .orElseThrow(
                            () -> new OrtException(FeatureNames.OUTPUT_PROBA + " node not found"))
                    .getValue();
            return proba[0][FeatureNames.POSITIVE_CLASS_INDEX];
        }
    }

    @Override
    public boolean isReady() { return ready; }

    @Override
    public String statusDescription() { return statusMsg; }

    @Override
    public void close() {
        // closeSession swallows its own errors, so all three closes are attempted.
        closeSession(godClassSession);
        closeSession(featureEnvySession);
        closeSession(longMethodSession);
    }

    private void loadAllModels(String modelDirPath) {
        int loaded = 0;

        // A non-blank directory is the only source tried; files missing there are not looked up in
        // the bundled resources.
        if (modelDirPath != null && !modelDirPath.isBlank()) {
            // User-supplied model directory takes precedence for all three files.
            Path dir = Path.of(modelDirPath);
            godClassSession    = loadFromDir(dir, FILE_GOD_CLASS);
            featureEnvySession = loadFromDir(dir, FILE_FEATURE_ENVY);
            longMethodSession  = loadFromDir(dir, FILE_LONG_METHOD);
        } else {
            // Try plugin bundled resources
            godClassSession    = loadFromResource(RES_GOD_CLASS);
            featureEnvySession = loadFromResource(RES_FEATURE_ENVY);
            longMethodSession  = loadFromResource(RES_LONG_METHOD);
        }

        if (godClassSession    != null) loaded++;
        if (featureEnvySession != null) loaded++;
        if (longMethodSession  != null) loaded++;

        // A count of one or two still sets ready, so inference runs with the loaded models and the
        // missing ones score 0.0.
        if (loaded == 3) {
            ready = true;
            statusMsg = "All 3 ONNX models loaded (god_class, feature_envy, long_method)";
            LOG.info("FENDETEC: " + statusMsg);
        } else if (loaded > 0) {
            ready = true;
            statusMsg = loaded + "/3 ONNX models loaded — partial inference active";
            LOG.warn("FENDETEC: " + statusMsg);
        } else {
            statusMsg = "No ONNX models found. Export from Python and set model directory "
                    + "in FENDETEC Settings, or bundle the .onnx files in resources/model/.";
            LOG.warn("FENDETEC: " + statusMsg);
        }
    }

    private OrtSession loadFromDir(Path dir, String filename) {
        Path p = dir.resolve(filename);
        // A path that exists but is unreadable falls through to the not-found warning.
        if (Files.exists(p) && Files.isReadable(p)) {
            try {
                OrtSession s = createSession(p.toString());
                validateSession(s, filename);
                return s;
            } catch (OrtException e) {
                LOG.warn("FENDETEC: Failed to load " + filename + " — " + e.getMessage());
                return null;
            }
        }
        LOG.warn("FENDETEC: Model file not found: " + p);
        return null;
    }

    private OrtSession loadFromResource(String resourcePath) {
        try (InputStream is = MoEModelRunner.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                LOG.info("FENDETEC: Bundled resource not present: " + resourcePath);
                return null;
            }
            // The bundled model is copied to a temporary file because the session is built from a
            // file path; the file is removed when the JVM exits.
            Path tmp = Files.createTempFile("fendetec_", ".onnx");
            tmp.toFile().deleteOnExit();
            // readAllBytes loads the whole model into memory before writing it out.
            Files.write(tmp, is.readAllBytes());
            OrtSession s = createSession(tmp.toString());
            validateSession(s, resourcePath);
            return s;
        } catch (IOException | OrtException e) {
            LOG.warn("FENDETEC: Failed to load resource " + resourcePath
                    + " — " + e.getMessage());
            return null;
        }
    }

    /**
     * Only warns on a missing input or probability node. The session is still returned and used,
     * and a missing output node then fails in runSession.
     */
    private void validateSession(OrtSession session, String label) throws OrtException {
        boolean hasInput = session.getInputNames().contains(FeatureNames.INPUT_NODE);
        boolean hasProba = session.getOutputNames().contains(FeatureNames.OUTPUT_PROBA);

        if (!hasInput || !hasProba) {
            LOG.warn("FENDETEC: Node mismatch in " + label + " — expected '"
                    + FeatureNames.INPUT_NODE + "' in, '"
                    + FeatureNames.OUTPUT_PROBA + "' out. "
                    + "Re-export with zipmap=False.");
        }
    }

    /** The options are closed once the session is made; the session keeps its own copy. */
    private OrtSession createSession(String modelPath) throws OrtException {
        try (OrtSession.SessionOptions opts = buildSessionOptions()) {
            return env.createSession(modelPath, opts);
        }
    }

    private static OrtSession.SessionOptions buildSessionOptions() throws OrtException {
        OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
        // These fixed settings apply equally to all three models: two threads within an operator,
        // one across operators, and basic graph optimisation.
        opts.setIntraOpNumThreads(2);
        opts.setInterOpNumThreads(1);
        opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT);
        return opts;
    }

    private static void closeSession(OrtSession s) {
        if (s != null) {
            try { s.close(); } catch (OrtException ignored) {}
        }
    }
}
