/*
 * Lists class-path resource names that fully match a regex. The class path is split into elements,
 * and names are collected in class-path order without removing duplicates. Each directory is
 * walked recursively, and its names are made relative and rewritten into package-like paths before
 * matching. Any other element is opened as a jar, and its entry names are matched as stored.
 */
package gov.velvetro.eag.util.misc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

/**
 * Lists class-path resource names matching a regex. It scans directories and jars, including
 * gov.velvetro jars nested under lib/ or main/.
 */
public class ResourceList {
    /**
     * Jar entries under these prefixes are only used as nested jars to scan; they are never
     * matched themselves.
     */
    private static String LIB_PREFIX = "lib/";
    private static String MAIN_PREFIX = "main/";

    public static Collection<String> getResources(Pattern pattern) {
        ArrayList<String> retval = new ArrayList<String>();
        // Falls back to the working directory when the property is missing.
        String classPath = System.getProperty("java.class.path", ".");
        // The path is split on ':' only, whatever the platform's path separator is.
        String classPathElements[] = classPath.split(":");
        for (String element : classPathElements) {
            retval.addAll(getResources(element, pattern));
        }
        return retval;
    }

    private static Collection<String> getResources(String element, Pattern pattern) {
        ArrayList<String> retval = new ArrayList<String>();
        File file = null;
        try {
            file = new File(element);
        } catch (Exception ex) {
            throw new Error("trouble creating a File for element=" + element);
        }
        if (file.isDirectory()) {
            retval.addAll(getResourcesFromDirectory(file, pattern));
        } else {
            // Any IOException other than the ZipException swallowed inside is printed here, and
            // the element adds nothing.
            try {
                retval.addAll(getResourcesFromJarFile(file, pattern));
            } catch (IOException e) {
                System.err.println("Error opening a jar file");
                e.printStackTrace();
            }
        }
        return retval;
    }

    private static Collection<String> getResourcesFromJarFile(File file, Pattern pattern) throws IOException {
        ArrayList<String> retval = new ArrayList<String>();
        try (JarFile jarFile = new JarFile(file)) {
            Enumeration<JarEntry> elements = jarFile.entries();
            while (elements.hasMoreElements()) {
                JarEntry entry = elements.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String entryName = entry.getName();
                // Under lib/ or main/, only .jar entries whose names contain gov.velvetro are scanned,
                // and every other entry there is skipped. Entries outside these prefixes are
                // matched directly.
                if (entryName.startsWith(LIB_PREFIX) || entryName.startsWith(MAIN_PREFIX)) {
                    // In a nested jar, .class entries are left out and only other names are
                    // matched, unlike top-level entries, where .class names can match too. The
                    // names returned carry no outer jar path.
                    if (entryName.endsWith(".jar") && (entryName.contains("gov.velvetro"))) {
                        // scan the entries of the nested jar
                        try (JarInputStream is = new JarInputStream(jarFile.getInputStream(entry))) {
                            JarEntry nje;
                            while ((nje = is.getNextJarEntry()) != null) {
                                String fName = nje.getName();
                                if (!fName.endsWith(".class")) {
                                    boolean accept = pattern.matcher(fName).matches();
                                    if (accept) {
                                        retval.add(fName);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    boolean accept = pattern.matcher(entryName).matches();
                    if (accept) {
                        retval.add(entryName);
                    }
                }
            }
        } catch (ZipException ze) {
            // bad zip files are silently ignored
        } catch (Error e) {
            // Errors are rethrown with the jar's file name so that the failing class-path element
            // can be found.
            throw new Error("file=" + file, e);
        }
        return retval;
    }

    private static Collection<String> getResourcesFromDirectory(File directory, Pattern pattern) {
        ArrayList<String> retval = new ArrayList<String>();
        String sep = File.separator;
        Properties pr = System.getProperties();
        String myDir = pr.getProperty("user.dir");
        // basePath is user.dir up to and including its last separator. For example, user.dir
        // /home/u/proj gives /home/u/, so cutIndex 8 turns /home/u/proj/out/a.txt into
        // proj/out/a.txt.
        String basePath = myDir.substring(0, myDir.lastIndexOf(sep) + 1);
        int cutIndex = basePath.length();
        File[] fileList = directory.listFiles();
        for (File file : fileList) {
            if (file.isDirectory()) {
                retval.addAll(getResourcesFromDirectory(file, pattern));
            } else {
                try {
                    // The canonical path resolves links and relative parts before the prefix is
                    // cut, so the cut is measured against an absolute path.
                    String fileName = file.getCanonicalPath();
                    fileName = fileName.substring(cutIndex);
                    StringTokenizer st = new StringTokenizer(fileName, sep);
                    int nt = st.countTokens();
                    String[] tokens = new String[nt];
                    // startInd stays 0 when no token qualifies, which keeps the whole relative
                    // path.
                    int startInd = 0;
                    // A name with one token is matched as it is.
                    if (nt > 1) {
                        for (int i = 0; i < nt; i++) {
                            tokens[i] = st.nextToken();
                            // A non-final token with a dot past its first character becomes the
                            // start, its dots turn into separators, and the tokens before it are
                            // dropped. The last such token wins. Example: b/gov.velvetro/Y.txt becomes
                            // gov/velvetro/Y.txt.
                            if ((i < nt - 1) && (tokens[i].indexOf(".") > 0)) {
                                startInd = i;
                                tokens[i] = tokens[i].replaceAll("\\.", sep);
                            }
                        }
                        fileName = "";
                        for (int k = startInd; k < nt; k++) {
                            fileName += (tokens[k] + sep);
                        }
                        // Removes the separator added after the last token.
                        fileName = fileName.substring(0, fileName.length() - 1);
                    }
                    // matches requires the whole name to fit the pattern, and names use the
                    // platform separator.
                    boolean accept = pattern.matcher(fileName).matches();
                    if (accept) {
                        retval.add(fileName);
                    }
                } catch (IOException e) {
                    throw new Error(e);
                }
            }
        }
        return retval;
    }

    /**
     * With no argument the pattern .* lists every resource; otherwise args[0] must match whole
     * names, for example gov/velvetro/.*\.properties.
     */
    public static void main(String[] args) {
        Pattern pattern;
        if (args.length < 1) {
            pattern = Pattern.compile(".*");
        } else {
            pattern = Pattern.compile(args[0]);
        }
        Collection<String> list = getResources(pattern);
        System.out.println("ResourceList.main:  resources for pattern=" + pattern);
        for (String name : list) {
            System.out.println(name);
        }
    }
}
