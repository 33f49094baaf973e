package com.fendetec.inference;

import com.fendetec.model.FeatureVector;

import java.util.List;
import java.util.Map;

/**
 * Backend-independent ML inference facade over
 * {@link MoEModelRunner} (ONNX) and {@link MoEInferenceClient} (HTTP).
 *
 * <p>Both backends take a list of {@link FeatureVector}s and return a map
 * keyed by fully qualified class name with the model's confidence score.
 */
public interface ModelInferenceProvider extends AutoCloseable {

    /**
     * Run inference on a batch of feature vectors.
     *
     * @return map of qualifiedClassName → confidence. Empty when the
     *         backend is not ready or produced no predictions.
     */
    Map<String, Double> inferBatch(List<FeatureVector> vectors);

    /**
     * @return true when the provider has a loaded model / configured
     *         endpoint and can produce predictions.
     */
    boolean isReady();

    /** Short human-readable status. */
    String statusDescription();

    /** Release any held resources. */
    @Override
    void close();
}
