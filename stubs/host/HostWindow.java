// Stand-in for the IDE's window (IntelliJ IDEA is not rebuilt): the start of FENDETEC here.
// Opens the Java project folder given on the command line and shows what plugin.xml declares: the
// tool windows, a Tools menu and the editor's pop-up menu with the actions, File > Settings with
// the settings pages, a project file list, and a plain editor with the line markers in its gutter.
package host;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ide.highlighter.JavaFileType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.plaf.InsetsUIResource;

public final class HostWindow extends JFrame {

    private final IdeHost host;
    private final JScrollPane editorArea = new JScrollPane();
    private final JList<VirtualFile> fileList;
    private final JLabel status = new JLabel(" ");

    public static void main(String[] args) throws Exception {
        IdeHost host = IdeHost.open(Path.of(args.length > 0 ? args[0] : "."));
        // The IDE draws buttons with compact margins, so small fixed-size buttons show their text.
        UIManager.put("Button.margin", new InsetsUIResource(2, 2, 2, 2));
        SwingUtilities.invokeLater(() -> new HostWindow(host).setVisible(true));
    }

    HostWindow(IdeHost host) {
        super("FENDETEC — " + host.project.getBasePath());
        this.host = host;
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        // Project view: the project's Java files.
        List<VirtualFile> files = new ArrayList<>(ReadAction.compute(() -> FileTypeIndex.getFiles(
                JavaFileType.INSTANCE, GlobalSearchScope.projectScope(host.project))));
        files.sort(Comparator.comparing(VirtualFile::getPath));
        fileList = new JList<>(files.toArray(VirtualFile[]::new));
        fileList.setCellRenderer((list, vf, i, sel, focus) -> {
            JLabel l = new JLabel(Path.of(host.project.getBasePath()).relativize(Path.of(vf.getPath())).toString());
            l.setOpaque(sel);
            l.setBackground(list.getSelectionBackground());
            return l;
        });
        // A single selection opens the file, whereas the IDE's project view opens it on
        // double-click or Enter.
        fileList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && fileList.getSelectedValue() != null) {
                new OpenFileDescriptor(host.project, fileList.getSelectedValue()).navigate(true);
            }
        });
        fileList.addMouseListener(popup(() -> host.menus.getOrDefault("ProjectViewPopupMenu", Map.of()),
                () -> fileList.getSelectedValue()));

        host.editors.onOpen = editor -> SwingUtilities.invokeLater(() -> {
            if (editorArea.getViewport().getView() == editor.text) return;
            editorArea.setViewportView(editor.text);
            editorArea.setRowHeaderView(editor.gutter);
            editor.text.addMouseListener(popup(() -> host.menus.getOrDefault("EditorPopupMenu", Map.of()),
                    () -> editor.file));
        });

        // Tool windows, each shown as a tab that its show() selects.
        JTabbedPane toolWindows = new JTabbedPane();
        host.toolWindows.forEach((id, window) -> {
            toolWindows.addTab(id, window.getComponent());
            window.onShow = () -> toolWindows.setSelectedComponent(window.getComponent());
        });

        JSplitPane left = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(fileList), editorArea);
        left.setDividerLocation(260);
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, toolWindows);
        main.setDividerLocation(700);
        add(main, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        setJMenuBar(menuBar());

        // The status bar shows the running task; the gutter is refreshed as the IDE's daemon would.
        new Timer(500, e -> {
            ProgressIndicator p = host.progress;
            status.setText(p != null && p.isRunning() ? p.getText() + String.format("  %.0f%%", p.getFraction() * 100) : " ");
            // Markers are recomputed every half second whether or not the text changed, while the
            // IDE's daemon reruns only after changes.
            HostEditors.HostEditor editor = host.editors.selectedEditor();
            if (editor != null) editor.refreshMarkers();
        }).start();

        setPreferredSize(new Dimension(1500, 900));
        pack();
        setLocationRelativeTo(null);
    }

    private JMenuBar menuBar() {
        JMenu file = new JMenu("File");
        JMenuItem save = new JMenuItem("Save");
        save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
        // Saves only the selected editor, whereas the IDE's save writes every modified document.
        save.addActionListener(e -> {
            HostEditors.HostEditor editor = host.editors.selectedEditor();
            try {
                if (editor != null) editor.save();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE);
            }
        });
        JMenuItem settings = new JMenuItem("Settings…");
        settings.addActionListener(e -> showSettings());
        file.add(save);
        file.add(settings);

        JMenu tools = new JMenu("Tools");
        Map<AnAction, String> toolActions = host.menus.getOrDefault("ToolsMenu", Map.of());
        toolActions.forEach((action, text) -> tools.add(item(action, text, this::selectedFile)));
        // Before the menu opens, each action's update() decides whether its item is enabled.
        tools.addMenuListener(new MenuListener() {
            @Override public void menuSelected(MenuEvent e) {
                int i = 0;
                for (AnAction action : toolActions.keySet()) tools.getItem(i++).setEnabled(updated(action, selectedFile()));
            }
            @Override public void menuDeselected(MenuEvent e) {}
            @Override public void menuCanceled(MenuEvent e) {}
        });

        JMenuBar bar = new JMenuBar();
        bar.add(file);
        bar.add(tools);
        return bar;
    }

    private VirtualFile selectedFile() {
        HostEditors.HostEditor editor = host.editors.selectedEditor();
        return editor == null ? null : editor.file;
    }

    /** The data context of an action invoked on a file: the project, the open editor and that file. */
    private AnActionEvent event(VirtualFile file) {
        // The context holds only these three keys. EDITOR is always the selected editor, even when
        // the action comes from the project list for another file. The IDE's project view gives no
        // editor and adds keys such as the virtual file.
        return new AnActionEvent(SimpleDataContext.builder()
                .add(CommonDataKeys.PROJECT, host.project)
                .add(CommonDataKeys.EDITOR, host.editors.selectedEditor())
                .add(CommonDataKeys.PSI_FILE, file == null ? null
                        : ReadAction.compute(() -> PsiManager.getInstance(host.project).findFile(file)))
                .build());
    }

    private boolean updated(AnAction action, VirtualFile file) {
        AnActionEvent e = event(file);
        action.update(e);
        return e.getPresentation().isEnabled();
    }

    private JMenuItem item(AnAction action, String text, Supplier<VirtualFile> file) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(ev -> {
            AnActionEvent e = event(file.get());
            action.update(e);
            if (e.getPresentation().isEnabled()) action.actionPerformed(e);
        });
        return item;
    }

    private MouseAdapter popup(Supplier<Map<AnAction, String>> actions,
                               Supplier<VirtualFile> file) {
        return new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { show(e); }
            @Override public void mouseReleased(MouseEvent e) { show(e); }

            private void show(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                JPopupMenu menu = new JPopupMenu();
                actions.get().forEach((action, text) -> {
                    JMenuItem item = item(action, text, file);
                    item.setEnabled(updated(action, file.get()));
                    menu.add(item);
                });
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        };
    }

    /** File > Settings: every declared page; OK and Apply apply the modified ones, Cancel resets. */
    private void showSettings() {
        JDialog dialog = new JDialog(this, "Settings", true);
        JTabbedPane pages = new JTabbedPane(JTabbedPane.LEFT);
        // Unlike the IDE's settings dialog, a page is not reset after createComponent, and
        // disposeUIResources is never called when the dialog closes.
        for (Configurable c : host.configurables) pages.addTab(c.getDisplayName(), c.createComponent());
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        JButton apply = new JButton("Apply");
        Runnable applyAll = () -> host.configurables.stream().filter(Configurable::isModified).forEach(Configurable::apply);
        apply.addActionListener(e -> applyAll.run());
        ok.addActionListener(e -> { applyAll.run(); dialog.dispose(); });
        cancel.addActionListener(e -> { host.configurables.forEach(Configurable::reset); dialog.dispose(); });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        buttons.add(apply);
        dialog.add(pages, BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.setSize(900, 650);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }
}
