package com.tellelor.dictionary;

import com.tellelor.util.Global;
import com.tellelor.util.StringEscapeUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of nodes read from a text file and written back by store(); it reads the file again
 * when the file changes (see touch()). The format, one node per line, nested with braces:
 *
 * <pre>
 * # a comment line
 * Name = value                 a node with a value
 * Flag                         a node without value (null)
 * Empty =                      a node with the empty value
 * Name = value {               a node with children; "Name {" when it has no value
 *     Child = value
 * }
 * Name = "a\tb\n"              a quoted value, with Java escapes
 * Sql = &lt;&lt;END               a value of several lines, up to the line END
 * select *
 *   from t
 * END
 * </pre>
 *
 * A value that ends with "{", starts with a quote or "&lt;&lt;", or has blanks at either end must
 * be quoted; a here-document may be followed by " {" to open children.
 */
public class Dictionary extends DictionaryNode {
    private File sourceFile;
    private long lastFileTime;

    public Dictionary() {
    }

    public Dictionary(String path) throws IOException {
        this(new File(path));
    }

    public Dictionary(File file) throws IOException {
        this.sourceFile = file;
        this.lastFileTime = file.lastModified();
        try (InputStream in = new FileInputStream(file)) {
            parse(in);
        }
    }

    public Dictionary(InputStream in) throws IOException {
        parse(in);
    }

    /**
     * When the source file changed since it was read, reads it again into the same nodes: a
     * node keeps its identity where the new file has a node of the same name at the same place
     * (its n-th sibling of that name), so parts held by callers stay current. A file that can
     * not be read is tried again on the next access.
     */
    @Override
    protected synchronized void touch() {
        if (sourceFile == null) {
            return;
        }
        long fileTime = sourceFile.lastModified();
        if (fileTime == lastFileTime || fileTime == 0) {
            return;
        }
        try {
            Dictionary fresh = new Dictionary(sourceFile);
            merge(this, fresh);
            lastFileTime = fresh.lastFileTime;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private static void merge(DictionaryNode target, DictionaryNode source) {
        List<DictionaryNode> merged = new ArrayList<>();
        Map<String, Integer> seen = new HashMap<>();
        for (DictionaryNode node : source.children) {
            int occurrence = seen.merge(node.name, 1, Integer::sum);
            DictionaryNode old = null;
            for (DictionaryNode candidate : target.children) {
                if (candidate.name.equals(node.name) && --occurrence == 0) {
                    old = candidate;
                    break;
                }
            }
            if (old == null) {
                old = node;
            } else {
                old.value = node.value;
                old.line = node.line;
                merge(old, node);
            }
            old.parent = target;
            merged.add(old);
        }
        target.children.clear();
        target.children.addAll(merged);
    }

    public File getSourceFile() {
        return sourceFile;
    }

    /**
     * Modification time of the source file when it was read.
     */
    public long getLastFileTime() {
        touch();
        return lastFileTime;
    }

    public long getCurrentFileTime() {
        return getLastFileTime();
    }

    /**
     * The dictionary of the file at path, read once and read again when the file changes; null
     * when there is no such file.
     */
    public static Dictionary getCachedDictionary(String path, Map cache) throws IOException {
        File file = new File(path);
        synchronized (cache) {
            Dictionary dictionary = (Dictionary) cache.get(path);
            if (!file.isFile()) {
                cache.remove(path);
                return null;
            }
            if (dictionary == null) {
                dictionary = new Dictionary(file);
                cache.put(path, dictionary);
            }
            return dictionary;
        }
    }

    private void parse(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        in.transferTo(data);
        String text = new String(data.toByteArray(), Charset.forName(Global.ENCODING));
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        parse(new StringReader(text));
    }

    private void parse(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        Deque<DictionaryNode> stack = new ArrayDeque<>();
        stack.push(this);
        String raw;
        int lineNo = 0;
        while ((raw = br.readLine()) != null) {
            lineNo++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("}")) {
                if (stack.size() == 1) {
                    throw new IOException("Unexpected '}' at line " + lineNo);
                }
                stack.pop();
                continue;
            }
            DictionaryNode node = new DictionaryNode();
            node.line = lineNo;
            boolean open = false;
            int eq = line.indexOf('=');
            if (eq < 0) {
                open = line.endsWith("{");
                node.name = (open ? line.substring(0, line.length() - 1) : line).trim();
            } else {
                node.name = line.substring(0, eq).trim();
                String rest = line.substring(eq + 1).trim();
                if (rest.startsWith("\"")) {
                    int end = closingQuote(rest);
                    if (end < 0) {
                        throw new IOException("Unterminated quoted value at line " + lineNo);
                    }
                    node.value = StringEscapeUtil.unescapeJava(rest.substring(1, end));
                    rest = rest.substring(end + 1).trim();
                    open = rest.equals("{");
                } else if (rest.startsWith("<<")) {
                    open = rest.endsWith("{");
                    String tag = (open ? rest.substring(2, rest.length() - 1) : rest.substring(2)).trim();
                    StringBuilder value = new StringBuilder();
                    String valueLine;
                    boolean first = true;
                    while ((valueLine = br.readLine()) != null && !valueLine.trim().equals(tag)) {
                        lineNo++;
                        value.append(first ? "" : "\n").append(valueLine);
                        first = false;
                    }
                    if (valueLine == null) {
                        throw new IOException("Value of '" + node.name + "' (line " + node.line + ") misses its end line " + tag);
                    }
                    lineNo++;
                    node.value = value.toString();
                } else {
                    open = rest.endsWith("{");
                    node.value = (open ? rest.substring(0, rest.length() - 1) : rest).trim();
                }
            }
            stack.peek().addChild(node);
            if (open) {
                stack.push(node);
            }
        }
        if (stack.size() != 1) {
            throw new IOException("Missing '}' for node " + stack.peek().getPath());
        }
    }

    private static int closingQuote(String s) {
        for (int i = 1; i < s.length(); i++) {
            if (s.charAt(i) == '\\') {
                i++;
            } else if (s.charAt(i) == '"') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes every node back to the source file.
     */
    public void store() throws IOException {
        StringBuilder out = new StringBuilder();
        for (DictionaryNode child : children) {
            write(child, "", out);
        }
        Files.write(sourceFile.toPath(), out.toString().getBytes(Global.ENCODING));
        lastFileTime = sourceFile.lastModified();
    }

    private static void write(DictionaryNode node, String indent, StringBuilder out) {
        out.append(indent).append(node.name);
        String value = node.value;
        if (value != null) {
            out.append(" =");
            if (value.isEmpty()) {
                // nothing after the equals sign
            } else if (value.indexOf('\n') >= 0 && value.indexOf('\r') < 0) {
                Set<String> lines = new HashSet<>();
                for (String line : value.split("\n", -1)) {
                    lines.add(line.trim());
                }
                String tag = "END";
                for (int i = 1; lines.contains(tag); i++) {
                    tag = "END" + i;
                }
                out.append(" <<").append(tag);
                if (!node.children.isEmpty()) {
                    out.append(" {");
                }
                out.append('\n').append(value).append('\n').append(indent).append(tag).append('\n');
                writeChildren(node, indent, out);
                return;
            } else if (!value.equals(value.trim()) || value.startsWith("\"") || value.startsWith("<<") || value.endsWith("{") || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
                out.append(" \"").append(StringEscapeUtil.escapeJavaIgnoreWideCharacter(value)).append('"');
            } else {
                out.append(' ').append(value);
            }
        }
        if (!node.children.isEmpty()) {
            out.append(" {");
        }
        out.append('\n');
        writeChildren(node, indent, out);
    }

    private static void writeChildren(DictionaryNode node, String indent, StringBuilder out) {
        if (node.children.isEmpty()) {
            return;
        }
        for (DictionaryNode child : node.children) {
            write(child, indent + "\t", out);
        }
        out.append(indent).append("}\n");
    }
}
