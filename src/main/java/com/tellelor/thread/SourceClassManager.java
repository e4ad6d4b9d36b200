/*
 * Compiles and loads Java classes from source files under one folder, reloading a class when its
 * file's modification time changes. getClass checks its per-name cache against the timestamp
 * recorded at the last load. On a change it swaps in a fresh source loader and loads again. The
 * loader compiles from the folder first and otherwise delegates to its parent. The three maps are
 * keyed by the same class names and are filled lazily as names are looked up.
 */
package com.tellelor.thread;

import com.tellelor.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.commons.compiler.jdk.JavaSourceClassLoader;

public class SourceClassManager {

    private static final Logger logger = Log.getLogger();

    private final File sourceFolder;
    /**
     * Last Class returned for each name; an entry is replaced only when getClass reloads that
     * name.
     */
    private final Map<String, Class> generatedClasses = new HashMap<>();
    private final Map<String, File> sourceFiles = new HashMap<>();
    /**
     * Timestamp per name, first set on lookup and refreshed after each load; getClass compares the
     * file's current time against it.
     */
    private final Map<String, Long> lastModifiedTimes = new HashMap<>();

    /**
     * Shared by every class until a source change replaces it; other cached classes keep their old
     * loader until they are reloaded themselves.
     */
    private JavaSourceClassLoaderEx classLoader;

    public SourceClassManager(String folderPath) {
        sourceFolder = new File(folderPath);
        if (!sourceFolder.exists()) {
            sourceFolder.mkdirs();
        }
    }

    /**
     * The File is resolved and cached on the first call, but existence is checked on every call,
     * so a file added later is seen.
     */
    public boolean classExists(String className) {
        File file = sourceFiles.get(className);
        if (file == null) {
            file = getSourceFile(className);
            sourceFiles.put(className, file);
            lastModifiedTimes.put(className, file.lastModified());
        }
        return file.exists();
    }

    public long getLastModified(String className) throws ClassNotFoundException {
        File file = sourceFiles.get(className);
        if (file == null) {
            file = getSourceFile(className);
            sourceFiles.put(className, file);
            lastModifiedTimes.put(className, file.lastModified());
        }

        if (!file.exists()) {
            throw new ClassNotFoundException(className);
        }
        // Reads the time from disk rather than the recorded one, which is what lets getClass
        // detect edits.
        return file.lastModified();
    }

    public Class getClass(String className) throws ClassNotFoundException {
        Class clazz = generatedClasses.get(className);
        // Loads when nothing is cached or the file's timestamp differs from the one recorded at
        // the last load. A class with no source file comes from the parent loader and stays
        // cached.
        if (clazz == null || this.classExists(className) && this.getLastModified(className) != lastModifiedTimes.get(className)) {
            // A changed source needs a fresh loader, since a loader cannot redefine a class
            if (clazz != null || classLoader == null) {
                classLoader = new JavaSourceClassLoaderEx();
                classLoader.setDebuggingInfo(true, true, true);
                classLoader.setSourcePath(new File[]{sourceFolder});
                classLoader.setSourceFileCharacterEncoding("utf-8");
            }

            logger.log(Level.INFO, "Loading class {0} from {1}", new Object[]{className, sourceFolder});

            clazz = classLoader.loadClass(className, false);
            generatedClasses.put(className, clazz);
            File file = sourceFiles.get(className);
            if (file == null) {
                file = getSourceFile(className);
                sourceFiles.put(className, file);
            }
            // Recording the time after the load ties the next comparison to the version just
            // compiled.
            lastModifiedTimes.put(className, file.lastModified());
        }
        return clazz;
    }

    private File getSourceFile(String className) {
        // Maps package dots to folders, e.g. com.x.Job becomes sourceFolder/com/x/Job.java.
        String relativePath = className.replaceAll("\\.", "/") + ".java";
        return new File(sourceFolder, relativePath);
    }

    public File getSourceFolder() {
        return this.sourceFolder;
    }

    /**
     * Loads from source first; when no source exists, falls back to the parent loader.
     */
    private static class JavaSourceClassLoaderEx extends JavaSourceClassLoader {

        @Override
        public Class<?> loadClass(String name, boolean resolve)
                throws ClassNotFoundException {
            // Returning an already defined class avoids defining the same name twice in one
            // loader.
            Class clazz = this.findLoadedClass(name);
            if (clazz == null) {
                try {
                    clazz = this.findClass(name);
                } catch (ClassNotFoundException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    // Only the missing-source error is swallowed, so the parent lookup below can
                    // supply names with no source file; other exceptions propagate.
                    if (!ex.getMessage().matches("Source for '.*' not found")) {
                        throw ex;
                    }
                }
            }

            // Names the source folder cannot supply are resolved by the parent loader.
            if (clazz == null && this.getParent() != null) {
                clazz = this.getParent().loadClass(name);
            }

            if (resolve) {
                this.resolveClass(clazz);
            }
            return clazz;
        }
    }
}
