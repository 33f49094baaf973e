package com.fendetec.ui;

import com.fendetec.services.ScanHistoryStore;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.JComponent;

/**
 * Candidate count per scan, oldest first (at most the last five): a dot per scan with its total
 * above it, and each segment green where the total falls and red where it rises.
 */
class TrendChartComponent extends JComponent {

    private final List<Integer> totals;

    TrendChartComponent(List<ScanHistoryStore.ScanSnapshot> history) {
        this.totals = history.subList(Math.max(0, history.size() - ScanHistoryStore.MAX_HISTORY), history.size())
                .stream().map(s -> s.scores.size()).toList();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new Color(0x161B22));
        g2.fillRect(0, 0, getWidth(), getHeight());

        // The visible width, as the Trend tab's scroll pane clips a chart wider than itself.
        int pad = 30;
        int plotW = getVisibleRect().width - 2 * pad;
        int plotH = getHeight() - 2 * pad;
        int max = Math.max(1, totals.stream().mapToInt(Integer::intValue).max().orElse(1));
        int n = totals.size();
        int[] xs = new int[n];
        int[] ys = new int[n];
        for (int i = 0; i < n; i++) {
            // One scan sits in the middle; more are spread evenly from left to right.
            xs[i] = n == 1 ? pad + plotW / 2 : pad + plotW * i / (n - 1);
            ys[i] = pad + plotH - plotH * totals.get(i) / max;
        }

        g2.setColor(new Color(0x30363D));
        g2.drawLine(pad, pad + plotH, pad + plotW, pad + plotH);
        for (int i = 1; i < n; i++) {
            int diff = totals.get(i) - totals.get(i - 1);
            g2.setColor(diff < 0 ? new Color(0x4AC26B) : diff > 0 ? new Color(0xF85149) : new Color(0x6E7681));
            g2.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i]);
        }
        g2.setFont(new Font("JetBrains Mono", Font.BOLD, 10));
        for (int i = 0; i < n; i++) {
            g2.setColor(new Color(0x39C5CF));
            g2.fillOval(xs[i] - 4, ys[i] - 4, 8, 8);
            g2.setColor(new Color(0xE6EDF3));
            g2.drawString(String.valueOf(totals.get(i)), xs[i] - 4, ys[i] - 8);
        }
        g2.dispose();
    }
}
