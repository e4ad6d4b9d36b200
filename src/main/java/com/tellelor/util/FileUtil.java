package com.tellelor.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * File helpers: reading and writing whole files and moving files into backup folders.
 */
public class FileUtil {

    /**
     * Moves fromDir/fileName to toDir[/style folder]/newFileName and returns the new path. The
     * style "Daily", "Monthly" or "Yearly" adds a yyyyMMdd, yyyyMM or yyyy sub folder; "Delete
     * file" deletes the file and returns null; anything else moves it into toDir itself.
     */
    public static String backup(String fromDir, String toDir, String fileName, String newFileName, String style) throws IOException {
        return backup(fromDir, toDir, fileName, newFileName, style, "");
    }

    /**
     * As backup, but copies instead of moving when keepSource is true.
     */
    public static String backup(String fromDir, String toDir, String fileName, String newFileName, String style, boolean keepSource) throws IOException {
        return backup(fromDir, toDir, fileName, newFileName, style, "", keepSource);
    }

    /**
     * As backup, into the sub folder additionChildPath under the style folder.
     */
    public static String backup(String fromDir, String toDir, String fileName, String newFileName, String style, String additionChildPath) throws IOException {
        return backup(fromDir, toDir, fileName, newFileName, style, additionChildPath, false);
    }

    private static String backup(String fromDir, String toDir, String fileName, String newFileName, String style, String additionChildPath, boolean keepSource) throws IOException {
        File source = new File(fromDir, fileName);
        if ("Delete file".equals(style)) {
            if (!keepSource) {
                Files.deleteIfExists(source.toPath());
            }
            return null;
        }
        String folder = toDir;
        if (!folder.isEmpty() && !folder.endsWith("/") && !folder.endsWith(File.separator)) {
            folder += File.separator;
        }
        folder += styleFolder(style) + StringUtil.nvl(additionChildPath, "");
        forceFolderExist(folder);
        File target = new File(folder, newFileName == null || newFileName.isEmpty() ? fileName : newFileName);
        if (keepSource) {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target.getPath();
    }

    private static String styleFolder(String style) {
        if ("Daily".equals(style)) {
            return StringUtil.format(new Date(), "yyyyMMdd") + File.separator;
        } else if ("Monthly".equals(style)) {
            return StringUtil.format(new Date(), "yyyyMM") + File.separator;
        } else if ("Yearly".equals(style)) {
            return StringUtil.format(new Date(), "yyyy") + File.separator;
        }
        return "";
    }

    /**
     * Renames the file aside (name + "." + time) once it has reached maxSize bytes, so the next
     * write starts a new file.
     */
    public static void backup(String filePath, int maxSize) {
        File file = new File(filePath);
        if (file.exists() && file.length() >= maxSize) {
            file.renameTo(new File(filePath + "." + StringUtil.format(new Date(), "yyyyMMddHHmmssSSS")));
        }
    }

    /**
     * Deletes the file; a missing file is not an error.
     */
    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static void forceFolderExist(String path) {
        new File(path).mkdirs();
    }

    public static String readFile(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), Charset.forName(Global.ENCODING));
    }

    public static void writeFile(String path, String content) throws IOException {
        Files.write(new File(path).toPath(), content.getBytes(Global.ENCODING));
    }
}
