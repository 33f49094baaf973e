/*
 * Puts a coloured gutter dot beside the name of each class that appears among the project's cached
 * analysis candidates. For each PSI element, the provider keeps only identifiers whose parent is a
 * class with a qualified name. It looks that name up in FendeTecProjectService's last results and
 * builds an HTML tooltip from the matching sequenced candidate. No analysis runs here, so when no
 * results are cached, no element gets a marker.
 */
package com.fendetec.ui;

import com.fendetec.engine.DCASSequencer;
import com.fendetec.model.PriorityTier;
import com.fendetec.model.RefactoringCandidate;
import com.fendetec.services.FendeTecProjectService;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FendeTecLineMarkerProvider implements LineMarkerProvider {

    @Nullable
    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        // Only react to the class name identifier
        if (!(element instanceof PsiIdentifier)) return null;

        // Requiring the parent to be a PsiClass drops identifiers that name methods, fields,
        // variables or type references. One marker is left, on the class name itself.
        PsiElement parent = element.getParent();
        if (!(parent instanceof PsiClass cls)) return null;
        String fqn = cls.getQualifiedName();
        // Anonymous and local classes have no qualified name and are skipped.
        if (fqn == null) return null;

        FendeTecProjectService service = FendeTecProjectService.getInstance(cls.getProject());
        FendeTecProjectService.AnalysisResult results = service.getLastResults();
        if (results == null) return null;

        // Matches on the fully qualified class name, not the file path. When several candidates
        // share a class, the first in sequence order wins.
        Optional<DCASSequencer.SequencedCandidate> match =
                results.sequencedCandidates.stream()
                        .filter(item -> item.candidate.qualifiedName.equals(fqn))
                        .findFirst();

        if (match.isEmpty()) return null;

        DCASSequencer.SequencedCandidate sc = match.get();
        RefactoringCandidate c = sc.candidate;

        Icon icon    = dotIcon(c.priorityBreakdown.tier);
        String tooltip = buildTooltip(sc);

        // The tooltip string is built once and reused for both the hover text and the accessible
        // name. The click handler is empty, so clicking the dot does nothing.
        return new LineMarkerInfo<>(
                element,
                element.getTextRange(),
                icon,
                e -> tooltip,
                (mouseEvent, elt) -> {},
                GutterIconRenderer.Alignment.LEFT,
                () -> tooltip
        );
    }

    private static String buildTooltip(DCASSequencer.SequencedCandidate sc) {
        RefactoringCandidate c = sc.candidate;
        // Built as HTML so line breaks and bold text render in the gutter tooltip. For example,
        // sequenceOrder 2 at topologicalLevel 1 renders "Sequence: #2 (Level 1)".
        return "<html>"
             + "<b>FENDETEC</b> · " + c.smellType.displayName + "<br/>"
             + "Ptotal: <b>" + String.format("%.3f", c.priorityTotal) + "</b>"
             + " &nbsp;|&nbsp; "
             + "Tier: <b>" + c.priorityBreakdown.tier.label + "</b><br/>"
             + "Sequence: #" + sc.sequenceOrder
             + " (Level " + sc.topologicalLevel + ")<br/>"
             + "Strategy: " + c.smellType.refactoringStrategy + "<br/>"
             + "Build risk: " + sc.buildRisk.label
             + "</html>";
    }

    private static Icon dotIcon(PriorityTier tier) {
        // The switch expression has no default, so it compiles only while it covers every
        // PriorityTier constant; a new tier must get a colour here. These colours are fixed here
        // and do not come from RecommendationCard.tierColor.
        Color c = switch (tier) {
            case CRITICAL -> new Color(0xF3, 0x8B, 0xA8);
            case HIGH     -> new Color(0xFA, 0xB3, 0x87);
            case MEDIUM   -> new Color(0xF9, 0xE2, 0xAF);
            case LOW      -> new Color(0xA6, 0xE3, 0xA1);
        };
        return createDotIcon(c);
    }

    private static Icon createDotIcon(Color color) {
        // A 12×12 ARGB image leaves everything outside the oval transparent. The oval is inset one
        // pixel on each side, giving a 10-pixel dot with antialiased edges. dispose releases the
        // graphics context once drawing is done.
        int size = 12;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        g.fillOval(1, 1, size - 2, size - 2);
        g.dispose();
        return new ImageIcon(img);
    }
}
