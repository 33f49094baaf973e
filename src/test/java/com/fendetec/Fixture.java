/*
 * Test helper that writes a small Java source tree, opens it through IdeHost and then reaches into
 * the running IDE: the tool window's dashboard, the project service, files, PSI and plugin
 * actions. invoke builds an action event and passes it to awaitAnalysis. awaitAnalysis registers a
 * listener on the service, runs the trigger on the Swing event thread, waits for the result, and
 * then waits for the UI updates queued after it. find and after walk the Swing tree so a test can
 * locate a control by type or by the label in front of it.
 */
package com.fendetec;

import com.fendetec.services.FendeTecProjectService;
import com.fendetec.ui.DashboardPanel;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import host.IdeHost;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A small Java project written for a test and opened in the host, as the start opens a folder:
 * shop.Inventory is a god class, shop.Courier envies Parcel and uses Inventory, shop.Pricing has a
 * long method, billing.Ledger is a second god class, shop.Parcel and shop.Util are small and clean.
 */
public final class Fixture {

    /**
     * The root the sources were written under; file resolves relative paths against it.
     */
    public final Path src;
    public final IdeHost host;

    private Fixture(Path src) throws Exception {
        this.src = src;
        this.host = IdeHost.open(src);
    }

    /**
     * Writes all six sources under dir/src first, so they exist when the host opens the folder.
     */
    public static Fixture shop(Path dir) throws Exception {
        Path src = dir.resolve("src");
        write(src, "shop/Parcel.java", """
                package shop;
                public class Parcel {
                    private double weight;
                    private String owner;
                    public double getWeight() { return weight; }
                    public void setWeight(double w) { weight = w; }
                    public String getOwner() { return owner; }
                    public void setOwner(String o) { owner = o; }
                }
                """);
        // Inventory has seven fields and eight methods, each with a condition or loop, and it uses
        // both Parcel and Util.
        write(src, "shop/Inventory.java", """
                package shop;
                public class Inventory {
                    private Parcel last = new Parcel();
                    private Util util = new Util();
                    private int stock;
                    private String name;
                    private double rate;
                    private int visits;
                    private String log = "";
                    public void add(Parcel p) { if (p != null && p.getWeight() > 0) last = p; }
                    public int count(int d) { if (d > 0) { stock += d; } else if (d < 0) { stock -= 1; } return stock; }
                    public String rename(String n) { if (n == null || n.isEmpty()) return name; name = n; return name; }
                    public double tax(double v) { return v > 100 ? v * rate : (v > 50 ? v * rate / 2 : 0); }
                    public void visit() { for (int i = 0; i < 3; i++) { if (i % 2 == 0) visits++; } }
                    public void write(String s) { while (log.length() < 100 && s != null) { log += s; } }
                    public int check(int a) { return util.twice(a) > 4 ? a : 0; }
                    public double heavy() { if (last.getWeight() > 10 && last.getOwner() != null) return last.getWeight(); return 0; }
                }
                """);
        // Every Courier method works on a Parcel argument through its getters and setters. label
        // also calls Inventory.count(0), which leaves the stock unchanged.
        write(src, "shop/Courier.java", """
                package shop;
                public class Courier {
                    private int trips;
                    public String label(Parcel p, Inventory inv) {
                        if (p.getWeight() > 0) { p.setOwner(p.getOwner() + "!"); }
                        return p.getOwner() + p.getWeight() + inv.count(0);
                    }
                    public double weigh(Parcel p) {
                        if (p.getWeight() > 1) return p.getWeight() + p.getWeight();
                        return p.getWeight();
                    }
                    public void drive(Parcel p) {
                        if (p.getOwner() != null) { p.setWeight(p.getWeight() + 1); p.setOwner(p.getOwner()); }
                    }
                }
                """);
        // price takes six parameters and runs a long chain of conditions plus two loops, while
        // base is a one-line getter.
        write(src, "shop/Pricing.java", """
                package shop;
                public class Pricing {
                    private double base = 10;
                    public double price(Parcel p, int kind, int qty, boolean member, boolean sale, String region) {
                        double v = base + p.getWeight();
                        if (kind == 1) v += 1; else if (kind == 2) v += 2; else if (kind == 3) v += 3;
                        if (qty > 10) v *= 0.9;
                        if (qty > 100) v *= 0.8;
                        if (member && sale) v *= 0.7;
                        if (region != null && region.equals("EU")) v *= 1.2;
                        for (int i = 0; i < qty; i++) { if (i % 10 == 0) v += 0.01; }
                        while (v > 1000) v /= 2;
                        return v > 0 ? v : 0;
                    }
                    public double base() { return base; }
                }
                """);
        // Ledger sits in a second package and imports Parcel and Util from shop, so the results
        // span two packages.
        write(src, "billing/Ledger.java", """
                package billing;
                import shop.Parcel;
                import shop.Util;
                public class Ledger {
                    private Parcel parcel = new Parcel();
                    private Util util = new Util();
                    private double total;
                    private int entries;
                    private String note = "";
                    public void post(double v) { if (v > 0) { total += v; entries++; } else if (v < 0) { total -= v; } }
                    public String annotate(String n) { if (n == null || n.isBlank()) return note; note = n; return note; }
                    public int doubled(int a) { return util.twice(a) > 10 ? a : -a; }
                    public double weight() { return parcel.getWeight() > 2 ? parcel.getWeight() : 0; }
                    public void spin() { for (int i = 0; i < 5; i++) { if (i == entries) break; } }
                }
                """);
        write(src, "shop/Util.java", """
                package shop;
                public class Util {
                    public int twice(int a) { return a * 2; }
                }
                """);
        return new Fixture(src);
    }

    /** Opens a source folder the test wrote. */
    public static Fixture open(Path src) throws Exception { return new Fixture(src); }

    public static Path write(Path root, String relPath, String source) throws Exception {
        Path file = root.resolve(relPath);
        Files.createDirectories(file.getParent());
        // Missing parent folders are created, and Files.writeString overwrites an existing file,
        // so a test can rewrite a source in place.
        Files.writeString(file, source);
        return file;
    }

    /** The dashboard in the FENDETEC tool window, as the tool window's factory made it. */
    public DashboardPanel dashboard() {
        // Takes the first DashboardPanel found depth first; it throws when the tool window holds
        // none.
        return (DashboardPanel) find(ToolWindowManager.getInstance(host.project).getToolWindow("FENDETEC").getComponent(),
                c -> c instanceof DashboardPanel).get(0);
    }

    public FendeTecProjectService service() { return FendeTecProjectService.getInstance(host.project); }

    public VirtualFile file(String relPath) {
        // LocalFileSystem returns null when it does not find the path.
        return LocalFileSystem.getInstance().findFileByPath(src.resolve(relPath).toString());
    }

    public PsiFile psi(String relPath) {
        // PSI may only be read with read access, hence ReadAction.
        return ReadAction.compute(() -> PsiManager.getInstance(host.project).findFile(file(relPath)));
    }

    /** The event of an action invoked with the project and, when given, a file of it. */
    public AnActionEvent event(String relPath) {
        return new AnActionEvent(SimpleDataContext.builder()
                .add(CommonDataKeys.PROJECT, host.project)
                .add(CommonDataKeys.PSI_FILE, relPath == null ? null : psi(relPath))
                .build());
    }

    /** Invokes a plugin.xml action the way a menu does, and waits for the analysis it starts. */
    public FendeTecProjectService.AnalysisResult invoke(String actionId, String relPath) throws Exception {
        AnAction action = ActionManager.getInstance().getAction(actionId);
        return awaitAnalysis(() -> {
            AnActionEvent e = event(relPath);
            // update runs first, as it does for a menu, so the action's own enablement check
            // decides. A disabled action fails the test at once instead of leaving awaitAnalysis
            // to time out.
            action.update(e);
            if (!e.getPresentation().isEnabled()) throw new IllegalStateException(actionId + " is disabled");
            action.actionPerformed(e);
        });
    }

    /** Runs the trigger and returns the result of the analysis it starts, once the UI has it. */
    public FendeTecProjectService.AnalysisResult awaitAnalysis(Runnable trigger) throws Exception {
        CompletableFuture<FendeTecProjectService.AnalysisResult> done = new CompletableFuture<>();
        FendeTecProjectService.AnalysisListener listener = new FendeTecProjectService.AnalysisListener() {
            @Override public void onAnalysisStarted() {}
            @Override public void onAnalysisComplete(FendeTecProjectService.AnalysisResult r) { done.complete(r); }
            @Override public void onAnalysisFailed(String error) { done.completeExceptionally(new AssertionError(error)); }
        };
        // The listener is added before the trigger runs, so a completion that arrives immediately
        // is not missed.
        service().addListener(listener);
        try {
            // Runs the trigger on the event thread. invokeAndWait throws when called from the
            // event thread itself, so this method must be called from a test thread.
            SwingUtilities.invokeAndWait(trigger);
            // A failed analysis surfaces as an ExecutionException wrapping the AssertionError. No
            // result within 120 seconds gives a TimeoutException.
            FendeTecProjectService.AnalysisResult result = done.get(120, TimeUnit.SECONDS);
            // The result can arrive before the dashboard has drawn it, so waiting here lets the
            // caller inspect the UI right away.
            waitForAnalysisEnd();
            return result;
        } finally {
            // Removed in every case, so listeners do not pile up on the service across calls.
            service().removeListener(listener);
        }
    }

    /** Every component under root that passes the test, depth first. */
    public static List<Component> find(Component root, Predicate<Component> test) {
        List<Component> out = new ArrayList<>();
        // The root is tested first, then its children in order, so the list is in depth-first
        // pre-order and get(0) gives the outermost match.
        if (test.test(root)) out.add(root);
        if (root instanceof Container c) for (Component child : c.getComponents()) out.addAll(find(child, test));
        return out;
    }

    /** The control that follows, in its row, the label starting with the given text. */
    public static Component after(Component root, String label) {
        // Matches on trimmed text. For example, on the filter bar, "Sort:" returns the sort combo
        // box placed right after that label, and "Filters:" returns the "Unreviewed only" check
        // box. With no matching label, get(0) throws.
        Component l = find(root, c -> c instanceof JLabel jl && jl.getText() != null
                && jl.getText().trim().startsWith(label)).get(0);
        Container row = l.getParent();
        // Stops before the last child, which has nothing after it; a label in last place ends in
        // the AssertionError.
        for (int i = 0; i < row.getComponentCount() - 1; i++) {
            if (row.getComponent(i) == l) return row.getComponent(i + 1);
        }
        throw new AssertionError("nothing after " + label);
    }

    /** Waits until no analysis runs and every update it queued on the event thread has run. */
    public void waitForAnalysisEnd() throws Exception {
        // Polls at most 600 times at 50 ms, 30 seconds in all, then moves on without failing even
        // if an analysis is still running.
        for (int i = 0; i < 600 && service().isAnalyzing(); i++) Thread.sleep(50);
        // The first empty task runs after every event queued before it; the second runs after the
        // events those events queued in turn.
        SwingUtilities.invokeAndWait(() -> {});
        SwingUtilities.invokeAndWait(() -> {});
    }
}
