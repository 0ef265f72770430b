/*
 * Provides ls, cd and pwd over a working directory kept in the static FileUtil.pwd instead of the
 * JVM's own. Other commands that resolve names against FileUtil.pwd therefore follow these
 * changes.
 */
package com.vmware.assetmanagement.shell;

import com.vmware.assetmanagement.utils.FileUtil;
import com.vmware.assetmanagement.utils.ShellUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.springframework.shell.standard.ShellComponent;
import org.springframework.shell.standard.ShellMethod;

@ShellComponent
public class DirectoryShell {

    @ShellMethod("List files of current directory.")
    public void ls() {
        StringBuilder result = new StringBuilder();
        // "." and ".." are always listed first; when getFileList returns null, only these two
        // appear.
        result.append(".  ");
        result.append("..").append(" ");
        List<String> fileNames = FileUtil.getFileList(FileUtil.pwd);
        if (fileNames != null) {
            for (String file : fileNames) {
                result.append(file).append("  ");
            }
        }
        ShellUtil.showMessage(result.toString());
        ShellUtil.split();
    }

    @ShellMethod("Change Current Work Directory.")
    public void cd(String path) {
        String newDir = FileUtil.getAbsolutePathName(path, FileUtil.pwd);
        // A null result leaves the directory unchanged and prints no message.
        if (newDir != null) {
            FileUtil.pwd = newDir;
        }
        ShellUtil.split();
    }

    @ShellMethod("Get Current Work Directory.")
    public void pwd() {
        // Normalising and writing the result back rewrites the stored path, for example
        // /data/a/../b becomes /data/b.
        Path currentDir = Paths.get(FileUtil.pwd).normalize();
        FileUtil.pwd = currentDir.toAbsolutePath().toString();
        ShellUtil.showMessage(FileUtil.pwd);
        ShellUtil.split();
    }
}
