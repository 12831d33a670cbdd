package com.dorvavia.common.lang;

import com.dorvavia.common.io.FileUtil;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.common.io.ZipFileFilter;
import com.dorvavia.common.io.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers for resource lookup and for deriving class names from class file paths and jar entries.
 */
public class ClassUtil {
    public static final String CLASS_FILE_SUFFIX = ".class";

    /**
     * Get the name of a class taking off the package name
     * 
     * @param clazz
     * @return
     */
    public static String getClassNameWithoutPackage(Class clazz) {
        if (clazz == null) {
            return null;
        }
        // Drops the package name and the following dot. For example, "a.b.C$D" in package "a.b"
        // gives "C$D".
        return clazz.getName().substring(
                clazz.getPackage().getName().length() + 1);
    }

    /**
     * Get a resource as a stream.
     * 
     * @param resourceLocator the class relative to which name should be
     *            interpreted.
     *            <p>
     *            If null, the context class loader of the current thread will
     *            be used to find the resource
     * @param name - get resource with respect to the specified given class, if
     *            null return null
     * @return the resource as a stream or null if not found
     */
    public static InputStream getResourceAsStream(Class resourceLocator,
            String name) {
        // Lookup order: the locator's class loader with any leading '/' removed, then
        // Class.getResourceAsStream with the name unchanged, then the thread context class loader.
        // A null locator skips the first two.
        if (name == null)
            return null;

        // remove any preceding '/' since we are getting the resource from a
        // particular Class
        // and leaving the '/' on will cause us to not find the resource.
        String relative = name;
        if (name.startsWith("/")) {
            relative = name.substring(1);
        }

        InputStream stream = null;

        if (resourceLocator != null) {
            stream = resourceLocator.getClassLoader().getResourceAsStream(
                    relative);
        }

        if (stream == null && resourceLocator != null) {
            // try with the original in case the file has an absolute path
            stream = resourceLocator.getResourceAsStream(name);
        }

        if (stream == null) {
            ClassLoader classLoader = Thread.currentThread()
                    .getContextClassLoader();

            stream = classLoader.getResourceAsStream(relative);
        }

        return stream;
    }
    
    /**
     * Resolve a resource given a class relative to which to resolve the resource
     * and read it as a UTF-8 string.
     * 
     * @param resourceLocator - a class relative to which to resolve the
     *            resource. If null the context class loader of the current
     *            thread is used
     * @param name - the resource name. May start with '/', which is removed
     *            when looking the resource up through a class loader
     * @return the resource content, or null if the resource was not found
     */
    public static String getResourceAsString(
            Class<? extends Object> resourceLocator, String name)
            throws IOException {
        InputStream stream = getResourceAsStream(resourceLocator, name);

        if (stream == null) {
            return null;
        }

        // Decoded as UTF-8 whatever the platform default is.
        return StreamUtil.readFullyToString(stream, "UTF-8");

    }
    
    /**
     * Finds paths to all classpath elements for the specified class loader.
     * 
     * Returns a list consisting of one entry per classloader encountered,
     * from top the top-most parent to the bottom-most child (starting with
     * system classloader going towards the specified bottom-most classloader).
     * Only class loaders of type {@link URLClassLoader} contribute an entry.
     * 
     * Each entry is a list consisting of URLs for all classpath elements
     * for that classloader.
     * 
     * @param classLoader The class loader for which we want to find the
     *            classpath.
     * @return a list of the classpaths for the given class loader.
     */
    public static List<List<URL>> findClasspathURLs(ClassLoader classLoader) {
        // Recursion stops at a null parent. Parents are therefore added before children, giving
        // the topmost loader's entry first.
        if (classLoader == null) {
            return null;
        }

        // get the parent classpaths first
        List<List<URL>> cp = findClasspathURLs(classLoader.getParent());

        if (cp == null) {
            cp = new LinkedList<List<URL>>();
        }

        // Loaders that are not URLClassLoader add no entry, so list positions do not match loader
        // depth.
        if (classLoader instanceof URLClassLoader) {
            URL[] urls = ((URLClassLoader) classLoader).getURLs();

            if (urls != null) {
                // asList returns a raw List. Its elements are URLs because they come from a URL[].
                List<URL> l = ArrayUtil.asList(urls);
                cp.add(l);
            }
        }

        return cp;
    }

    /**
     * Get the name of the class defined by a class file
     * 
     * @param classFile the file to resolve the classname from
     * @return a String containing the simple class name of the class contained in
     *         the specified file
     */
    public static String getClassName(File classFile) {
        if (classFile == null) {
            return null;
        } else if (!classFile.isFile()) {
            throw new IllegalArgumentException(classFile
                    + " is not an actual file");
        }

        // Only the file's name is passed, so the result has no package. For example,
        // "Foo$Bar.class" gives "Foo.Bar".
        return getClassName(classFile.getName(), File.separator);
    }

    /**
     * Resolve the name of the class contained in the given class file
     * 
     * @param classFilePath String containing the path to a class file.
     * @param fileSeparator the file separator used in the path
     * @return a String containing the simple class name of the class contained in
     *         the specified class file path, or null if it is not a class file
     */
    public static String getClassName(String classFilePath,
            String fileSeparator) {
        if (classFilePath == null) {
            return null;
        }

        // The suffix check is case-sensitive, so "Foo.CLASS" gives null.
        if (classFilePath.endsWith(CLASS_FILE_SUFFIX)) {
            int sIdx = classFilePath.length() - CLASS_FILE_SUFFIX.length();
            String className = classFilePath.substring(0, sIdx);

            // Keeps the part after the last separator. For example, "com/x/Foo$Inner.class" with
            // "/" gives "Foo.Inner".
            int classIdx = className.lastIndexOf(fileSeparator);
            if (classIdx > -1) {
                className = className.substring(classIdx + 1);
            }

            // Nested class separators become dots. An anonymous class "Foo$1" gives "Foo.1".
            return className.replace('$', '.');
        } else {
            // the file isn't a class file
            return null;
        }
    }

    /**
     * Get the name of a class defined by a class file
     * 
     * @param classFileRoot the File object pointing to the directory containing
     *            the root of the classpath, ie. the directory containing the
     *            first directory for the classfilePath object.
     * @param classFile a File object pointing to a class file
     * @return a String containing the name of the class defined in the
     *         classFilePath file
     */
    public static String getFullClassName(File classFileRoot, File classFile) {
        if (classFileRoot == null || classFile == null) {
            return null;
        } else if (!classFileRoot.isDirectory()) {
            throw new IllegalArgumentException(classFileRoot
                    + " is not an actual directory");
        } else if (!classFile.isFile()) {
            throw new IllegalArgumentException(classFile
                    + " is not an actual file");
        }

        return getFullClassName(classFileRoot.getAbsolutePath(), classFile
                .getAbsolutePath(), File.separator);
    }

    /**
     * Get the name of a class defined in a class file
     * 
     * @param classFileRoot the path to the root of the class file path
     * @param classFilePath the path to a class file
     * @param fileSeparator the file separator
     * 
     * @return a String containing the name of the class defined in the
     *         classFilePath file
     */
    public static String getFullClassName(String classFileRoot,
            String classFilePath, String fileSeparator) {
        // The root must be a literal string prefix of the class file path.
        if (classFileRoot == null || classFilePath == null) {
            return null;
        } else if (!classFilePath.startsWith(classFileRoot)) {
            throw new IllegalArgumentException(
                    "'classFilePath' does not match 'classFileRoot'");
        }

        String className = getClassName(classFilePath, fileSeparator);

        if (className != null) {
            // Example: root "/cp" and path "/cp/com/x/Foo.class" with "/" give "com/x/Foo.class",
            // and the method returns "com.x.Foo".
            String path = classFilePath.substring(classFileRoot.length());

            // Removes exactly one character, which fits a single-character separator.
            if (path.startsWith(fileSeparator)) {
                path = path.substring(1);
            }

            int packageIdx = path.lastIndexOf(fileSeparator);
            // With no separator left, the class is in the default package and its simple name is
            // returned.
            if (packageIdx > 0) {
                // the class contains a package path, extract it
                return path.substring(0, packageIdx).replace(fileSeparator, ".") + "." + className;
            } else {
                return className;
            }
        } else {
            // the file isn't a class file
            return null;
        }
    }

    /**
     * Find all class files that matches the specified pattern.
     * 
     * @param file the root directory of the class files
     * @param pattern a regular expression pattern
     * 
     * @return an Iterator of all matching class files
     */
    public static Iterator findClassFiles(final File file, final Pattern pattern) {
        // A null pattern accepts every class file. Otherwise the whole fully qualified name must
        // match, not just a part of it.
        FileFilter classFilter = new FileFilter() {
            public boolean accept(File candidate) {
                if (candidate.isFile()) {
                    // The captured root must be a directory, or getFullClassName throws
                    // IllegalArgumentException for every candidate.
                    String className = getFullClassName(file, candidate);

                    return className != null
                            && (pattern == null || pattern.matcher(className)
                                    .matches());
                } else {
                    return false;
                }
            }
        };

        return FileUtil.findFiles(file, classFilter, true);
    }

    /**
     * Find all class files that matches the specified pattern.
     * 
     * @param jarFile an input stream on a JAR file
     * @param pattern a regular expression pattern
     * 
     * @return an Iterator over all matching class files
     */
    public static Iterator findClassFiles(ZipInputStream jarFile,
            final Pattern pattern) {
        // A null stream gives null rather than an empty iterator.
        if (jarFile == null) {
            return null;
        }

        return new ZipUtil.ZipFileEntryIterator(jarFile, new ZipClassFilter(pattern));
    }

    /**
     * Find all class files that matches the specified pattern.
     * 
     * @param jarFile an input stream on a JAR file
     * @param pattern a regular expression pattern
     * 
     * @return an Iterator of ZipEntry elements for all matching class entries
     */
    public static Iterator findClassEntries(ZipInputStream jarFile,
            final Pattern pattern) {
        if (jarFile == null) {
            return null;
        }

        return new ZipUtil.ZipEntryIterator(jarFile, new ZipClassFilter(pattern));
    }

    /**
     * A filter that accepts entries containing classes matching a pattern.
     */
    static class ZipClassFilter implements ZipFileFilter {
        /**
         * Null means every class entry is accepted.
         */
        Pattern _pattern;

        /**
         * Constructs a ZipClassFilter.
         * 
         * @param pattern a regular expression for matching classes
         */
        public ZipClassFilter(Pattern pattern) {
            _pattern = pattern;
        }

        /**
         * Checks if the specified zip entry represents a class file matching
         * the specified pattern.
         * 
         * @param entry a zip entry
         * @return true if the entry represents a class file matching the
         *         pattern, false otherwise
         */
        public boolean accept(ZipEntry entry) {
            if (entry.isDirectory()) {
                return false;
            } else {
                // Zip entry names are relative to the archive root and always use '/', hence the
                // empty root and the fixed separator.
                String className = getFullClassName("", entry.getName(), "/");

                return className != null
                        && (_pattern == null || _pattern.matcher(
                                className).matches());
            }
        }
    }
}
