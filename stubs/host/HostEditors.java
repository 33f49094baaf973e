// Stand-in for the IDE's editors: a plain text editor per opened file, with the plug-in's line
// markers in its gutter. It plays FileEditorManager for the project; HostWindow shows the editor.
package host;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.ToolTipManager;
import javax.swing.text.BadLocationException;

public final class HostEditors extends FileEditorManager {

    private final Project project;
    private final IdeHost host;
    private volatile HostEditor selected;
    /** Told of every editor opened, so that a window can show it. */
    Consumer<HostEditor> onOpen = e -> {};

    HostEditors(Project project, IdeHost host) {
        this.project = project;
        this.host = host;
    }

    @Override
    public VirtualFile[] getSelectedFiles() {
        HostEditor e = selected;
        return e == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[]{e.file};
    }

    @Override
    public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        // Only one editor lives at a time. Opening another file builds a new editor from disk and
        // drops the previous one, so unsaved edits are lost, whereas the IDE keeps an editor per
        // open file. focusEditor and the descriptor's offset are ignored, although the IDE moves
        // the caret there.
        HostEditor editor = selected != null && selected.file.equals(descriptor.getFile())
                ? selected : new HostEditor(descriptor.getFile());
        selected = editor;
        project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
                .selectionChanged(new FileEditorManagerEvent(editor.file));
        onOpen.accept(editor);
        return editor;
    }

    HostEditor selectedEditor() { return selected; }

    /** A text area on one file; the gutter beside it draws the line markers. */
    public final class HostEditor implements Editor, CaretModel {
        VirtualFile file;
        public final JTextArea text = new JTextArea();
        public final Gutter gutter = new Gutter();

        HostEditor(VirtualFile file) {
            this.file = file;
            try {
                text.setText(Files.readString(Path.of(file.getPath())));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            text.setCaretPosition(0);
            refreshMarkers();
        }

        @Override public CaretModel getCaretModel() { return this; }

        @Override public VirtualFile getVirtualFile() { return file; }

        @Override public void moveToOffset(int offset) {
            text.setCaretPosition(Math.max(0, Math.min(offset, text.getDocument().getLength())));
        }

        @Override public int getOffset() { return text.getCaretPosition(); }

        /** Writes the text to disk and tells the IDE's listeners, as a save does. */
        public void save() throws IOException {
            Files.writeString(Path.of(file.getPath()), text.getText());
            file = host.fileSaved(file);
            refreshMarkers();
        }

        /** Asks every declared line-marker provider about every element of the file. */
        public void refreshMarkers() {
            List<LineMarkerInfo<?>> found = new ArrayList<>();
            ReadAction.run(() -> {
                PsiFile psi = PsiManager.getInstance(project).findFile(file);
                if (psi == null) return;
                // Only getLineMarkerInfo is asked, on every element. The IDE's daemon also calls
                // each provider's collectSlowLineMarkers, which this never does.
                for (PsiElement element : PsiTreeUtil.collectElements(psi, e -> true)) {
                    for (LineMarkerProvider provider : host.lineMarkerProviders) {
                        LineMarkerInfo<?> info = provider.getLineMarkerInfo(element);
                        if (info != null) found.add(info);
                    }
                }
            });
            gutter.markers = found;
            gutter.repaint();
        }

        /** The markers found on the given line. */
        public List<LineMarkerInfo<?>> markersOnLine(int line) {
            List<LineMarkerInfo<?>> onLine = new ArrayList<>();
            for (LineMarkerInfo<?> m : gutter.markers) {
                try {
                    if (text.getLineOfOffset(m.startOffset) == line) onLine.add(m);
                } catch (BadLocationException ignored) {
                    // the text changed since the markers were found
                }
            }
            return onLine;
        }

        /**
         * Draws icons and tooltips only; clicking an icon does nothing, whereas the IDE runs the
         * marker's navigation handler.
         */
        public final class Gutter extends JComponent {
            private volatile List<LineMarkerInfo<?>> markers = List.of();

            Gutter() { ToolTipManager.sharedInstance().registerComponent(this); }

            @Override
            public Dimension getPreferredSize() { return new Dimension(18, text.getPreferredSize().height); }

            private int lineHeight() { return text.getFontMetrics(text.getFont()).getHeight(); }

            @Override
            protected void paintComponent(Graphics g) {
                for (int line = 0; line < text.getLineCount(); line++) {
                    for (LineMarkerInfo<?> m : markersOnLine(line)) {
                        m.getIcon().paintIcon(this, g, 3, text.getInsets().top + line * lineHeight() + 2);
                    }
                }
            }

            @Override
            public String getToolTipText(MouseEvent e) {
                List<LineMarkerInfo<?>> onLine = markersOnLine((e.getY() - text.getInsets().top) / lineHeight());
                return onLine.isEmpty() ? null : onLine.get(0).getLineMarkerTooltip();
            }
        }
    }
}
