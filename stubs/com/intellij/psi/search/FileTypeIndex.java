// Stand-in for the IDE's FileTypeIndex: no index; walks the project's folder on disk and keeps the
// files of that type that the scope contains.
package com.intellij.psi.search;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public final class FileTypeIndex {
    private FileTypeIndex() {}

    public static Collection<VirtualFile> getFiles(FileType type, GlobalSearchScope scope) {
        Project project = scope.getProject();
        if (project == null || project.getBasePath() == null) return List.of();
        // Files that the scope contains but that lie outside the project's base folder are never
        // returned, unlike the IDE's index.
        try (Stream<Path> paths = Files.walk(Path.of(project.getBasePath()))) {
            return paths.filter(Files::isRegularFile)
                    .map(p -> LocalFileSystem.getInstance().findFileByPath(p.toString()))
                    .filter(Objects::nonNull)
                    .filter(vf -> vf.getFileType() == type && scope.contains(vf))
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
