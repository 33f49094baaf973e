/*
 * Sends a batch of feature vectors to a configured HTTP endpoint as one JSON POST and turns the
 * reply into a map from class name to confidence. inferBatch builds one payload object per vector
 * with buildPayload, wraps them with the topK setting, and posts them with the optional API key.
 * It then hands the body to parseResponse, which drops results below the threshold. Each failure
 * path (no endpoint, empty input, non-success status, network error or malformed JSON) yields an
 * empty map instead of an exception.
 */
package com.fendetec.inference;

import com.fendetec.model.FeatureVector;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * MoE endpoint client — posts FeatureVectors as JSON and returns confidence scores.
 * Threshold (default 0.4)
 */
public final class MoEInferenceClient implements ModelInferenceProvider {

    /**
     * Immutable settings; a null URL or key becomes an empty string, so isConfigured and the
     * API-key check only need a blank test.
     */
    public static final class InferenceSettings {
        public final String endpointUrl;         // POST endpoint
        public final String apiKey;              // Optional X-Api-Key header
        public final int    timeoutSeconds;      // default 10
        public final int    topK;
        public final double confidenceThreshold; // default 0.4

        public InferenceSettings(String endpointUrl, String apiKey,
                                 int timeoutSeconds, int topK, double confidenceThreshold) {
            this.endpointUrl         = endpointUrl != null ? endpointUrl : "";
            this.apiKey              = apiKey      != null ? apiKey      : "";
            this.timeoutSeconds      = timeoutSeconds;
            this.topK                = topK;
            this.confidenceThreshold = confidenceThreshold;
        }

        public static InferenceSettings defaults() {
            // The empty endpoint leaves the client unconfigured, so inferBatch returns an empty
            // map until a URL is supplied.
            return new InferenceSettings("", "", 10, 3, 0.4);
        }
    }

    private final InferenceSettings settings;
    private final OkHttpClient client;

    private final Gson gson = new Gson();
    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    public MoEInferenceClient(InferenceSettings settings) {
        this.settings = settings;
        // The one timeoutSeconds value applies separately to connecting and to reading; for
        // example, 10 gives 10 seconds for each.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(settings.timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(settings.timeoutSeconds, TimeUnit.SECONDS)
                .build();
    }

    public boolean isConfigured() {
        return settings.endpointUrl != null && !settings.endpointUrl.isBlank();
    }

    @Override
    public boolean isReady() {
        return isConfigured();
    }

    @Override
    public String statusDescription() {
        return isConfigured()
                ? "HTTP endpoint: " + settings.endpointUrl
                : "HTTP endpoint: not configured";
    }

    @Override
    public void close() {}

    @Override
    public Map<String, Double> inferBatch(List<FeatureVector> vectors) {
        // Returns before any network call when there is no endpoint or nothing to score.
        if (!isConfigured() || vectors.isEmpty()) return Collections.emptyMap();

        List<Map<String, Object>> requests = new ArrayList<>();
        for (FeatureVector fv : vectors) {
            requests.add(buildPayload(fv));
        }

        // Request body shape: {"candidates": [one object per vector, in input order], "topK": n}.
        Map<String, Object> body = new HashMap<>();
        body.put("candidates", requests);
        body.put("topK", settings.topK);
        String json = gson.toJson(body);

        try {
            Request.Builder reqBuilder = new Request.Builder()
                    .url(settings.endpointUrl)
                    .addHeader("Content-Type", "application/json");
            // The header is sent only for a non-blank key.
            if (!settings.apiKey.isBlank()) {
                reqBuilder.addHeader("X-Api-Key", settings.apiKey);
            }

            Request request = reqBuilder.post(RequestBody.create(json, JSON)).build();

            // try-with-resources closes the response, which releases it even on the early return
            // below.
            try (Response response = client.newCall(request).execute()) {
                // A non-2xx status or a missing body is treated like no predictions.
                if (!response.isSuccessful() || response.body() == null) {
                    return Collections.emptyMap();
                }
                return parseResponse(response.body().string());
            }
        } catch (IOException e) {
            return Collections.emptyMap();
        }
    }

    /**
     * Returns null when the class was not scored, scored under the threshold, or the call failed,
     * since each of these leaves it out of the map.
     */
    public Double infer(FeatureVector vector) {
        Map<String, Double> result = inferBatch(List.of(vector));
        return result.get(vector.qualifiedName);
    }

    /**
     * LinkedHashMap keeps insertion order, so Gson writes the keys in this order. bugFixCommits is
     * sent as a raw count, not the ratio that FeatureNames puts in the tensor. Each smell source
     * goes as its maximum score, or 0.0 when it is empty.
     */
    private Map<String, Object> buildPayload(FeatureVector fv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("className",        fv.qualifiedName);
        // Moose Metrics
        m.put("wmc",              fv.wmc);
        m.put("cbo",              fv.cbo);
        m.put("lcom",             fv.lcom);
        m.put("rfc",              fv.rfc);
        m.put("dit",              fv.dit);
        m.put("coa",              fv.coa);
        m.put("cida",             fv.cida);
        // Epistemic
        m.put("expertConsensus",  fv.expertScore);
        m.put("hotspotScore",     fv.hotspotScore);
        m.put("cmScore",          fv.cmScore);
        m.put("complexityLevel",  fv.complexityLevel);
        // Git
        m.put("codeChurn",        fv.codeChurn);
        m.put("volatility",       fv.volatility);
        m.put("bugFixCommits",    fv.bugFixCommits);
        m.put("authorCount",      fv.authorCount);
        // Smell top-1 per source
        m.put("jDeodorantTop",    fv.jDeodorantSignals.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0));
        m.put("iPlasmaTop",       fv.iPlasmaSignals.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0));
        m.put("designiteTop",     fv.designiteSignals.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0));
        m.put("jspIritTop",       fv.jspIritSignals.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0));
        return m;
    }

    /**
     * Expects {"results": [{"className": ..., "confidenceScore": ...}, ...]}. A missing score
     * counts as 0.0, an entry without className is skipped, and a repeated className keeps the
     * last qualifying score.
     */
    private Map<String, Double> parseResponse(String responseBody) {
        try {
            JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
            JsonArray results = root.getAsJsonArray("results");
            if (results == null) return Collections.emptyMap();
            Map<String, Double> map = new HashMap<>();
            for (JsonElement elem : results) {
                JsonObject obj = elem.getAsJsonObject();
                String name = obj.has("className") ? obj.get("className").getAsString() : null;
                double cs   = obj.has("confidenceScore") ? obj.get("confidenceScore").getAsDouble() : 0.0;
                // Example: with a threshold of 0.4, a score of 0.4 is kept and 0.39 is dropped.
                if (name != null && cs >= settings.confidenceThreshold) {
                    map.put(name, cs);
                }
            }
            return map;
        } catch (Exception e) {
            // Any parse or type error, including a non-object root or a non-array results field,
            // gives an empty map.
            return Collections.emptyMap();
        }
    }
}
