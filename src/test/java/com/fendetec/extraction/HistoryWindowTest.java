/*
 * Builds a real git history under the sample project with backdated commits, then runs
 * DualStreamExtractor on Pricing.java and reads the mined commit figures from its feature vector.
 * The first test narrows the history window through the settings page's spinner and checks that
 * the bug-fix count and volatility follow. The second test places the repository in a separate git
 * directory, so the project holds only a .git file. Each test gets a fresh directory and sample
 * project.
 */
package com.fendetec.extraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendetec.Fixture;
import com.fendetec.model.FeatureVector;
import com.fendetec.services.FendeTecAppSettings;
import com.fendetec.ui.FendeTecSettingsConfigurable;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.progress.EmptyProgressIndicator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JSpinner;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Git mining through the extractor, with the history window set on the settings page. */
class HistoryWindowTest {

    @TempDir Path dir;

    @Test
    void aShorterHistoryWindowDropsOlderCommits() throws Exception {
        Fixture shop = Fixture.shop(dir);
        Path pricing = shop.src.resolve("shop/Pricing.java");
        try (Git git = Git.init().setDirectory(dir.toFile()).call()) {
            commit(git, "Add shop", 100);
            // Each edit rewrites the base value, so each later commit changes Pricing.java.
            Files.writeString(pricing, Files.readString(pricing).replace("base = 10", "base = 12"));
            commit(git, "Fix crash in pricing", 100);
            Files.writeString(pricing, Files.readString(pricing).replace("base = 12", "base = 11"));
            commit(git, "Tune base price", 2);
        }

        FeatureVector all = pricing(shop);
        assertEquals(1, all.bugFixCommits, "the default window of 180 days holds every commit");

        Configurable page = shop.host.configurables.stream()
                .filter(FendeTecSettingsConfigurable.class::isInstance).findFirst().orElseThrow();
        JComponent ui = page.createComponent();
        ((JSpinner) Fixture.after(ui, "Git history window (days):")).setValue(30);
        page.apply();
        assertEquals(30, FendeTecAppSettings.getInstance().getSettings().analysisWindowDays);

        FeatureVector recent = pricing(shop);
        assertEquals(0, recent.bugFixCommits, "the fix of 100 days ago is outside 30 days");
        // Worked case: 3 commits over 180 days give all.volatility, and 1 commit over 30 days
        // gives all.volatility × 180 / 30 / 3, which is twice as much.
        assertEquals(all.volatility * 180 / 30 / 3, recent.volatility, 1e-9,
                "one commit in one month against three in six months");
    }

    @Test
    void aGitFileThatPointsToTheRepositoryIsFollowed(@TempDir Path gitDir) throws Exception {
        Fixture shop = Fixture.shop(dir);
        // setGitDir puts the repository outside dir, so dir receives a .git file that refers to it
        // instead of a .git directory.
        try (Git git = Git.init().setDirectory(dir.toFile()).setGitDir(gitDir.toFile()).call()) {
            commit(git, "Fix crash in pricing", 2);
        }
        assertTrue(Files.isRegularFile(dir.resolve(".git")), ".git is a file, as in a worktree or submodule");
        // The one fix commit is still found through that file.
        assertEquals(1, pricing(shop).bugFixCommits);
    }

    private static FeatureVector pricing(Fixture shop) {
        // shutdown sits in finally so the extractor is released even when extraction or get(0)
        // throws.
        DualStreamExtractor extractor = new DualStreamExtractor(shop.host.project);
        try {
            // Only Pricing.java is passed, so get(0) takes the vector of its single class.
            return extractor.extractAll(new EmptyProgressIndicator(), shop.psi("shop/Pricing.java")).get(0);
        } finally {
            extractor.shutdown();
        }
    }

    private static void commit(Git git, String message, int daysAgo) throws Exception {
        // Author and committer are both backdated by daysAgo in UTC, so whichever of the two dates
        // the miner reads lies that far back.
        PersonIdent who = new PersonIdent("Dev", "dev@example.org",
                Date.from(Instant.now().minus(daysAgo, ChronoUnit.DAYS)), TimeZone.getTimeZone("UTC"));
        // Stages everything under the repository root, which at the first commit includes all the
        // sample sources.
        git.add().addFilepattern(".").call();
        git.commit().setMessage(message).setAuthor(who).setCommitter(who).call();
    }
}
