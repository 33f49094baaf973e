// Stand-in for the IDE's LocalFileSystem: the core jar's local file system, registered by the host
// as the "file" protocol.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.local.CoreLocalFileSystem;

public class LocalFileSystem extends CoreLocalFileSystem {
    public static LocalFileSystem getInstance() {
        return (LocalFileSystem) VirtualFileManager.getInstance().getFileSystem("file");
    }
}
