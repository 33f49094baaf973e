package com.fendetec.extraction;

import com.fendetec.services.FendeTecAppSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;

/**
 * Mines evolutionary metrics directly from the local git repository using
 * JGit — no REST API or authentication token required.
 *
 * <h3>Metrics extracted</h3>
 * <ul>
 *   <li><b>codeChurn</b> – log-normalized estimate of lines changed in the
 *       analysis window (about 10 lines per matching path per commit).</li>
 *   <li><b>volatility</b> – commit frequency per month (normalized).</li>
 *   <li><b>bugFixCommits</b> – number of commits touching the file whose
 *       message contains bug-fix keywords ("fix", "bug", "error", "defect",
 *       "hotfix", "regression", "crash", "npe").</li>
 *   <li><b>authorCount</b> – unique author e-mail addresses of commits touching
 *       the file.</li>
 *   <li><b>rawChurnLines</b> – estimated line count before log normalization.</li>
 * </ul>
 *
 * <p>
 * Commits older than the analysis window (app setting analysisWindowDays, 180 days by default)
 * are ignored.
 */
public final class EvolutionaryDataMiner {

    private final Project project;

    // Bug-fix keyword patterns
    private static final Set<String> BUG_KEYWORDS = Set.of(
            "fix", "bug", "error", "defect", "crash", "npe", "regression", "hotfix");

    public EvolutionaryDataMiner(Project project) {
        this.project = project;
    }

    // ────────────────────────────────────────────────────────────────
    // Result container
    // ────────────────────────────────────────────────────────────────

    public static final class EvolutionaryMetrics {
        public final String filePath;
        public final double codeChurn; // log-normalized total lines changed
        public final double volatility; // commits per month normalized
        public final int bugFixCommits;
        public final int authorCount;
        public final long rawChurnLines;
        public final int commitCount;
        public final long daysSinceLastChange;

        EvolutionaryMetrics(String filePath, double codeChurn, double volatility,
                int bugFixCommits, int authorCount, long rawChurnLines,
                int commitCount, long daysSinceLastChange) {
            this.filePath = filePath;
            this.codeChurn = codeChurn;
            this.volatility = volatility;
            this.bugFixCommits = bugFixCommits;
            this.authorCount = authorCount;
            this.rawChurnLines = rawChurnLines;
            this.commitCount = commitCount;
            this.daysSinceLastChange = daysSinceLastChange;
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Public API
    // ────────────────────────────────────────────────────────────────

    /**
     * Mines evolutionary metrics for the given virtual file.
     * Safe to call from background thread — performs all git I/O locally.
     *
     * @param virtualFile the IntelliJ VFS file whose history we analyse
     * @return extracted metrics, or empty metrics if git is unavailable
     */
    public EvolutionaryMetrics mineFile(VirtualFile virtualFile) {
        File repoDir = findGitRoot(virtualFile);
        if (repoDir == null) {
            // If there is no .git within 20 ancestor levels, the file is treated as having no
            // history.
            return emptyMetrics(virtualFile.getPath());
        }

        // Any failure while opening the repository or building metrics yields empty metrics, so
        // callers never receive null. findGitDir follows a .git file (worktree or submodule) to
        // the git directory it names.
        try (Repository repo = new FileRepositoryBuilder()
                    .findGitDir(repoDir)
                    .readEnvironment()
                    .findGitDir()
                    .build()) {

            return computeMetrics(repo, virtualFile, repoDir);
        } catch (Exception e) {
            return emptyMetrics(virtualFile.getPath());
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Internal metric computation
    // ────────────────────────────────────────────────────────────────

    private EvolutionaryMetrics computeMetrics(
            Repository repo,
            VirtualFile file,
            File repoRoot) {

        // Both paths use forward slashes so the root prefix strips on any platform. Pattern.quote
        // keeps path characters from acting as regex syntax. For example, root /r and file
        // /r/src/A.java give src/A.java.
        String repoRootPath = repoRoot.getPath().replace("\\", "/");
        String filePath = file.getPath().replace("\\", "/");
        String relativePath = filePath
                .replaceFirst("^" + Pattern.quote(repoRootPath) + "/?", "");

        // The window is measured from the current clock, so results for an unchanged repository
        // shift over time.
        long windowDays = FendeTecAppSettings.getInstance().getSettings().analysisWindowDays;
        Instant cutoff = Instant.now().minus(windowDays, ChronoUnit.DAYS);

        Git git = new Git(repo);
        long totalChurnLines = 0;
        int commitCount = 0;
        int bugFixCommits = 0;
        Set<String> authors = new HashSet<>();
        long lastCommitTime = 0;

        // A git failure mid-walk is swallowed, and the counts gathered up to that point are used.
        Iterable<RevCommit> logs = null;
        try {
            ObjectId head = repo.resolve("HEAD");
            if (head == null) {
                // A repository without a resolvable HEAD yields empty metrics.
                return emptyMetrics(file.getPath());
            }

            logs = git.log()
                    .add(head)
                    .addPath(relativePath)
                    .call();

            for (RevCommit commit : logs) {
                // Stop at cutoff window
                Instant commitTime = Instant.ofEpochSecond(commit.getCommitTime());
                // The walk ends at the first commit older than the cutoff. Nothing the log yields
                // after it is counted.
                if (commitTime.isBefore(cutoff))
                    break;

                commitCount++;
                // Records the time of the first commit the log yields inside the window.
                if (lastCommitTime == 0) {
                    lastCommitTime = commit.getCommitTime();
                }

                // Bug-fix detection via commit message
                String msg = commit.getFullMessage().toLowerCase();
                // A message counts once, however many keywords it holds. Matching is by substring,
                // so "prefix" matches "fix".
                for (String kw : BUG_KEYWORDS) {
                    if (msg.contains(kw)) {
                        bugFixCommits++;
                        break;
                    }
                }

                // Author tracking
                String authorEmail = commit.getAuthorIdent().getEmailAddress();
                if (authorEmail != null)
                    authors.add(authorEmail);

                // Estimate churn from the paths matched against the first parent
                totalChurnLines += estimateChurn(git, commit, relativePath);
            }
        } catch (Exception e) {
            // Git operation failed — return what we have so far
        } finally {
            // The log is a revision walk holding an object reader; it is released here.
            if (logs instanceof RevWalk walk) walk.close();
            git.close();
        }

        // Long.MAX_VALUE marks no commit within the window, the same value used by empty metrics.
        long daysSinceLast = lastCommitTime > 0
                ? ChronoUnit.DAYS.between(Instant.ofEpochSecond(lastCommitTime), Instant.now())
                : Long.MAX_VALUE;

        // Log-normalize churn: log(1 + lines) / log(10000)
        double normChurn = totalChurnLines > 0
                ? Math.min(1.0, Math.log(totalChurnLines + 1) / Math.log(10000.0))
                : 0.0;

        // Volatility: commits per 30-day window, normalized to [0,1] by dividing by 10
        double monthsInWindow = windowDays / 30.0;
        // With the default window of 6 months, 12 commits give 2 per month and a volatility of
        // 0.2, and volatility reaches 1 at 60 commits.
        double commitsPerMonth = monthsInWindow > 0 ? commitCount / monthsInWindow : 0;
        double normVolatility = Math.min(1.0, commitsPerMonth / 10.0);

        // For churn, 90 estimated lines give ln 91 / ln 10000 ≈ 0.49, and it caps at 1 from 9,999
        // lines. The author count is at least 1, even with no commits.
        return new EvolutionaryMetrics(
                file.getPath(), normChurn, normVolatility,
                bugFixCommits, Math.max(1, authors.size()), totalChurnLines, commitCount,
                daysSinceLast);
    }

    /**
     * Estimates lines changed by a commit for the given file path.
     * Uses the count of matching tree entries as a proxy (fast approximation).
     */
    private long estimateChurn(
            Git git,
            RevCommit commit,
            String relativePath){

        // Root commits have no parent to compare against, so they add no churn.
        if (commit.getParentCount() == 0)
            return 0;

        try {
            TreeWalk tw = new TreeWalk(git.getRepository());
            tw.addTree(commit.getParent(0).getTree());
            tw.addTree(commit.getTree());
            tw.setRecursive(true);
            tw.setFilter(PathFilter.create(relativePath));

            long lines = 0;
            // Each path matching the filter in either tree adds 10, whether or not its content
            // changed. One file present in both commits therefore adds 10.
            while (tw.next()) {
                // Rough proxy: assume ~10 changed lines per matching path
                lines += 10;
            }
            tw.close();
            return lines;
        } catch (Exception e) {
            // A failed tree walk adds no churn for this commit.
            return 0;
        }
    }

    /** Walks up from the file's directory (at most 20 levels) until a .git entry is found. */
    private static File findGitRoot(VirtualFile file) {
        File dir = new File(file.getPath()).getParentFile();
        // The search is capped at 20 ancestor levels. A .git file counts as well as a directory.
        for (int i = 0; i < 20 && dir != null; i++) {
            if (new File(dir, ".git").exists())
                return dir;
            dir = dir.getParentFile();
        }
        return null;
    }

    private static EvolutionaryMetrics emptyMetrics(String path) {
        // The defaults are one author, all counts 0, and Long.MAX_VALUE days since the last
        // change.
        return new EvolutionaryMetrics(path, 0.0, 0.0, 0, 1, 0, 0, Long.MAX_VALUE);
    }
}
