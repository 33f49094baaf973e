// Stand-in for the IDE itself (IntelliJ IDEA is not rebuilt). It opens a Java project folder in the
// real IntelliJ core environment of the kotlin-compiler jar, plays the IDE's part for this
// plug-in (light services, background tasks, the event thread, editors, tool windows) and
// registers what META-INF/plugin.xml declares. HostWindow puts it on screen.
package host;

import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.mock.MockApplication;
import com.intellij.mock.MockProject;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.impl.CoreProgressManager;
import com.intellij.openapi.progress.util.StandardProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.local.CoreLocalFileSystem;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.pom.java.InternalPersistentJavaLanguageLevelReaderService;
import com.intellij.psi.JavaModuleSystem;
import com.intellij.psi.PsiElementFinder;
import com.intellij.psi.PsiManager;
import com.intellij.psi.augment.PsiAugmentProvider;
import com.intellij.psi.impl.PsiElementFinderImpl;
import com.intellij.psi.impl.PsiManagerEx;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.awt.BorderLayout;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment;
import org.picocontainer.PicoContainer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class IdeHost {

    /** What plugin.xml declared, as the IDE loaded it. */
    public final MockProject project;
    public final HostEditors editors;
    public final Map<String, HostToolWindow> toolWindows = new LinkedHashMap<>();
    /** Menu group id (ToolsMenu, EditorPopupMenu, ProjectViewPopupMenu) to its actions and texts. */
    public final Map<String, Map<AnAction, String>> menus = new LinkedHashMap<>();
    public final List<Configurable> configurables = new ArrayList<>();
    public final List<LineMarkerProvider> lineMarkerProviders = new ArrayList<>();
    /** The indicator of the last background task, for the status bar. */
    public volatile ProgressIndicator progress;

    private IdeHost(Path folder) throws Exception {
        if (System.getProperty("idea.home.path") == null) {
            System.setProperty("idea.home.path", Files.createTempDirectory("idea-home").toString());
        }
        Disposable root = Disposer.newDisposable();
        JavaCoreApplicationEnvironment app = new JavaCoreApplicationEnvironment(root) {
            @Override protected MockApplication createApplication(Disposable parent) { return new HostApplication(parent); }
            @Override protected CoreLocalFileSystem createLocalFileSystem() { return new LocalFileSystem(); }
            @Override protected ProgressManager createProgressIndicatorProvider() { return new HostProgressManager(); }
        };
        app.getApplication().registerService(InternalPersistentJavaLanguageLevelReaderService.class,
                new InternalPersistentJavaLanguageLevelReaderService.DefaultImpl());
        JavaCoreApplicationEnvironment.registerExtensionPoint(app.getApplication().getExtensionArea(),
                PsiAugmentProvider.EP_NAME, PsiAugmentProvider.class);
        JavaCoreApplicationEnvironment.registerExtensionPoint(app.getApplication().getExtensionArea(),
                JavaModuleSystem.EP_NAME, JavaModuleSystem.class);

        Path base = folder.toAbsolutePath().normalize();
        VirtualFile baseDir = app.getLocalFileSystem().findFileByPath(base.toString());
        if (baseDir == null || !baseDir.isDirectory()) throw new IllegalArgumentException("Not a folder: " + base);
        JavaCoreProjectEnvironment env = new JavaCoreProjectEnvironment(root, app) {
            @Override protected MockProject createProject(PicoContainer parent, Disposable disposable) {
                return new HostProject(parent, disposable, baseDir);
            }
        };
        project = env.getProject();
        KotlinCoreEnvironment.Companion.registerProjectExtensionPoints(project.getExtensionArea());
        project.getExtensionArea().<PsiElementFinder>getExtensionPoint(PsiElementFinder.EP.getName())
                .registerExtension(new PsiElementFinderImpl(project), root);
        env.addSourcesToClasspath(baseDir);

        editors = new HostEditors(project, this);
        project.registerService(FileEditorManager.class, editors);
        project.registerService(ToolWindowManager.class, new ToolWindowManager() {
            @Override public ToolWindow getToolWindow(String id) { return toolWindows.get(id); }
        });
        registerRefactoringActions();
        loadPlugin();
    }

    /** Opens the folder as a project, with the plug-in loaded. */
    public static IdeHost open(Path folder) throws Exception { return new IdeHost(folder); }

    /**
     * A saved file, as the IDE's VFS refresh sees it: a fresh file (the core's file caches its
     * length), its PSI dropped so that it is parsed again, and the VFS listeners told.
     */
    public VirtualFile fileSaved(VirtualFile saved) {
        VirtualFile file = LocalFileSystem.getInstance().findFileByPath(saved.getPath());
        ((PsiManagerEx) PsiManager.getInstance(project)).getFileManager().setViewProvider(file, null);
        // The IDE publishes a content-change event and calls before ahead of after. Here only
        // after is sent, with a bare VFileEvent, so listeners that test the event's kind may skip
        // it.
        VFileEvent change = new VFileEvent(this) {
            @Override public VirtualFile getFile() { return file; }
            @Override public VirtualFileSystem getFileSystem() { return file.getFileSystem(); }
        };
        project.getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES).after(List.of(change));
        return file;
    }

    // ── plugin.xml ──────────────────────────────────────────────────────────

    private void loadPlugin() throws Exception {
        Element xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(IdeHost.class.getResourceAsStream("/META-INF/plugin.xml")).getDocumentElement();
        // getElementsByTagName finds tags at any depth and ignores the extensions namespace, so
        // tags are taken wherever they stand in plugin.xml, unlike the IDE.
        for (Element e : children(xml, "notificationGroup")) {
            NotificationGroupManager.getInstance().registerNotificationGroup(new NotificationGroup(e.getAttribute("id")));
        }
        for (Element e : children(xml, "action")) {
            AnAction action = (AnAction) create(e.getAttribute("class"));
            ActionManager.getInstance().registerAction(e.getAttribute("id"), action);
            for (Element add : children(e, "add-to-group")) {
                // Items keep plugin.xml order; anchor and relative-to-action are ignored.
                menus.computeIfAbsent(add.getAttribute("group-id"), k -> new LinkedHashMap<>())
                        .put(action, e.getAttribute("text"));
            }
        }
        for (String tag : List.of("applicationConfigurable", "projectConfigurable")) {
            for (Element e : children(xml, tag)) configurables.add((Configurable) create(e.getAttribute("instance")));
        }
        for (Element e : children(xml, "codeInsight.lineMarkerProvider")) {
            // The language attribute is ignored, so each provider sees every file, while the IDE
            // asks it only about files of its language.
            lineMarkerProviders.add((LineMarkerProvider) create(e.getAttribute("implementationClass")));
        }
        for (Element e : children(xml, "toolWindow")) {
            HostToolWindow window = new HostToolWindow();
            // Each factory fills its window at startup, whereas the IDE creates tool-window
            // content lazily when first shown and consults the factory's availability check.
            toolWindows.put(e.getAttribute("id"), window);
            ((ToolWindowFactory) create(e.getAttribute("factoryClass"))).createToolWindowContent(project, window);
        }
    }

    private static List<Element> children(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    /** Instantiates a plug-in class the way the IDE does: with the Project when it takes one. */
    private Object create(String className) throws ReflectiveOperationException {
        return instantiate(Class.forName(className), project);
    }

    private static <T> T instantiate(Class<T> cls, Project project)
            throws ReflectiveOperationException {
        try {
            // An application-level class also gets the Project when it has such a constructor,
            // whereas the IDE gives application configurables none.
            return cls.getConstructor(Project.class).newInstance(project);
        } catch (NoSuchMethodException e) {
            return cls.getConstructor().newInstance();
        }
    }

    /**
     * The IDE's own refactorings that the plug-in invokes. The refactoring engine is not rebuilt:
     * each says which refactoring was asked for, on which file and at which caret offset.
     */
    private void registerRefactoringActions() {
        NotificationGroupManager.getInstance().registerNotificationGroup(new NotificationGroup("Refactoring"));
        Map<String, String> names = Map.of("ExtractClass", "Extract Class", "Move", "Move", "ExtractMethod", "Extract Method");
        names.forEach((id, name) -> ActionManager.getInstance().registerAction(id, new AnAction() {
            @Override public void actionPerformed(AnActionEvent e) {
                Editor editor = e.getData(CommonDataKeys.EDITOR);
                NotificationGroupManager.getInstance().getNotificationGroup("Refactoring")
                        .createNotification(name, name + " requested on " + editor.getVirtualFile().getName()
                                + " at offset " + editor.getCaretModel().getOffset()
                                + " (this host has no refactoring engine).", NotificationType.INFORMATION)
                        .notify(e.getProject());
            }
        }));
    }

    // ── The IDE's parts ─────────────────────────────────────────────────────

    /** The application: invokeLater runs on the Swing event thread, as in the IDE. */
    private static final class HostApplication extends MockApplication {
        HostApplication(Disposable parent) { super(parent); }

        @Override public void invokeLater(Runnable r) { SwingUtilities.invokeLater(r); }

        /**
         * The modality state is dropped, so the runnable runs at the next event even while a modal
         * dialog is open, where the IDE would wait.
         */
        @Override public void invokeLater(Runnable r, ModalityState state) { SwingUtilities.invokeLater(r); }
    }

    /** The project: the opened folder is its base, and light services are created on first use. */
    private static final class HostProject extends MockProject {
        private final VirtualFile baseDir;

        HostProject(PicoContainer parent, Disposable disposable, VirtualFile baseDir) {
            super(parent, disposable);
            this.baseDir = baseDir;
        }

        @Override public String getName() { return baseDir.getName(); }

        @Override public VirtualFile getBaseDir() { return baseDir; }

        @Override public String getBasePath() { return baseDir.getPath(); }

        @Override
        public synchronized <T> T getService(Class<T> serviceClass) {
            T service = super.getService(serviceClass);
            if (service != null || !serviceClass.isAnnotationPresent(Service.class)) return service;
            try {
                service = instantiate(serviceClass, this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            registerService(serviceClass, service);
            return service;
        }
    }

    /** Background tasks run on a pooled thread; their callbacks run on the event thread. */
    private final class HostProgressManager extends CoreProgressManager {
        @Override
        public void run(Task task) {
            // Every task runs in the background, including modal ones that the IDE shows in a
            // blocking dialog.
            ProgressIndicator indicator = new StandardProgressIndicatorBase();
            indicator.setText(task.getTitle());
            progress = indicator;
            AppExecutorUtil.getAppExecutorService().submit(() -> {
                Throwable error = null;
                try {
                    runProcess(() -> task.run(indicator), indicator);
                } catch (Throwable t) {
                    // Cancellation lands here too and goes to onThrowable, whereas the IDE calls
                    // onCancel for a canceled task.
                    error = t;
                }
                Throwable failure = error;
                SwingUtilities.invokeLater(() -> {
                    if (failure == null) task.onSuccess();
                    else task.onThrowable(failure);
                    task.onFinished();
                });
            });
        }
    }

    /** A tool window: a panel that HostWindow shows when asked. */
    public static final class HostToolWindow implements ToolWindow {
        private final JPanel component = new JPanel(new BorderLayout());
        Runnable onShow = () -> {};

        @Override public JComponent getComponent() { return component; }

        @Override public void show() { onShow.run(); }
    }
}
