package com.fendetec.services;

import com.fendetec.engine.DCASSequencer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persists a history of the last {@value #MAX_HISTORY} analysis runs per project,
 * keyed by project name. When a scan completes, it can be compared against
 * the previous run to see which issues were resolved, remain, or worsened.
 *
 * <h3>Storage</h3>
 * State is written to {@code fendetec-history.xml}.
 * Each snapshot is a compact key-value map of {@code "qualifiedName::smellType"}
 * → {@code priorityTotal}.
 */
@Service(Service.Level.APP)
@com.intellij.openapi.components.State(
    name     = "BackD00rScanHistory",
    storages = @Storage("fendetec-history.xml")
)
public final class ScanHistoryStore
        implements PersistentStateComponent<ScanHistoryStore.State> {

    /**
     * A project keeps at most this many snapshots. Adding one more drops the oldest.
     */
    public static final int MAX_HISTORY = 5;

    // ── Data model ────────────────────────────────────────────────────────

    public static final class ScanSnapshot {
        /** "qualifiedName::smellType" → priorityTotal at that scan. */
        public Map<String, Double> scores = new LinkedHashMap<>();
        public long timestampMs = 0L;
    }

    /**
     * History is keyed by project name only, so projects that share a name share one history list.
     */
    public static final class State {
        /** project name → list of historical snapshots (oldest first). */
        public Map<String, List<ScanSnapshot>> history = new LinkedHashMap<>();
    }

    private State state = new State();

    @Override public @Nullable State getState()         { return state; }
    @Override public void loadState(@NotNull State s)   { this.state = s; }

    public static ScanHistoryStore getInstance() {
        return ApplicationManager.getApplication().getService(ScanHistoryStore.class);
    }

    // ── Public API ────────────────────────────────────────────────────────

    /**
     * Records a completed scan result for the given project.
     * Only the most recent {@value #MAX_HISTORY} snapshots are kept.
     */
    public void recordScan(String projectName,
                           FendeTecProjectService.AnalysisResult result) {
        // The list for a project is created on its first recorded scan.
        List<ScanSnapshot> history = state.history
                .computeIfAbsent(projectName, k -> new ArrayList<>());

        ScanSnapshot snap = new ScanSnapshot();
        snap.timestampMs = result.analysisTimestampMs;
        for (DCASSequencer.SequencedCandidate sc : result.sequencedCandidates) {
            // If two candidates produce the same key, the later priority overwrites the earlier
            // one.
            String key = sc.candidate.qualifiedName + "::" + sc.candidate.smellType.name();
            snap.scores.put(key, sc.candidate.priorityTotal);
        }

        // New snapshots go at the end, keeping the list oldest first, and trimming removes from
        // the front. With five stored, the sixth add removes index 0.
        history.add(snap);

        // Trim to MAX_HISTORY
        while (history.size() > MAX_HISTORY) history.remove(0);
    }

    /**
     * Returns the trend status for a candidate compared to the previous scan.
     *
     * @param projectName  the project
     * @param candidateKey "qualifiedName::smellType"
     * @param currentScore the current priorityTotal
     * @return trend status for the candidate
     */
    public TrendStatus getTrend(String projectName, String candidateKey,
                                double currentScore) {
        List<ScanSnapshot> history = state.history.getOrDefault(projectName,
                Collections.emptyList());
        // With fewer than two snapshots there is nothing before the current scan, so every
        // candidate is NEW.
        if (history.size() < 2) return TrendStatus.NEW;

        // Compare with the second-to-last snapshot (last is the current scan)
        ScanSnapshot previous = history.get(history.size() - 2);
        Double prevScore = previous.scores.get(candidateKey);
        // A key missing from the previous scan is NEW, even if it appeared in older ones.
        if (prevScore == null) return TrendStatus.NEW;

        double delta = currentScore - prevScore;
        // Changes within 0.05 either way count as RECURRING. Previous 0.60 with current 0.67 gives
        // delta 0.07 and WORSENING. Current 0.63 gives RECURRING.
        if (delta >  0.05) return TrendStatus.WORSENING;   // score went UP = worse
        if (delta < -0.05) return TrendStatus.IMPROVING;   // score went DOWN = better
        return TrendStatus.RECURRING;
    }

    /**
     * Returns the number of issues resolved between the two most recent scans.
     */
    public int resolvedCount(String projectName,
                             FendeTecProjectService.AnalysisResult current) {
        // This assumes the current result is already recorded, so the previous scan sits at size
        // minus 2.
        List<ScanSnapshot> history = state.history.getOrDefault(projectName,
                Collections.emptyList());
        if (history.size() < 2) return 0;

        ScanSnapshot previous = history.get(history.size() - 2);
        Set<String> currentKeys = new HashSet<>();
        for (DCASSequencer.SequencedCandidate sc : current.sequencedCandidates) {
            currentKeys.add(sc.candidate.qualifiedName + "::"
                    + sc.candidate.smellType.name());
        }

        int resolved = 0;
        // Counts keys present last time and absent now. Previous {A::X, B::Y} with current {A::X}
        // gives 1. Keys that are new in the current scan do not lower the count.
        for (String key : previous.scores.keySet()) {
            if (!currentKeys.contains(key)) resolved++;
        }
        return resolved;
    }

    // ── Enum ──────────────────────────────────────────────────────────────

    public enum TrendStatus {
        NEW,         // first time this issue appears
        RECURRING,   // score is roughly the same as last time
        WORSENING,   // score is higher (more priority) than last time
        IMPROVING    // score is lower (less priority) — progress
    }
}
