/*
 * Writes a gzip-compressed, indented JSON document one line at a time. It keeps a stack of open
 * structures: each begin call pushes a map or array, each end call pops it, and commas and
 * indentation follow from the stack depth and whether the innermost structure already holds an
 * element. Every public write method does nothing when the file could not be opened, and write
 * errors are logged instead of thrown. finish closes the stream and, on failure, renames the file
 * with a -FAILURE marker.
 */
package org.selveno.modules.remotepublish;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.selveno.exceptions.SelvenoRuntimeException;

class DataWriterJsonFile implements DataWriter, AutoCloseable {

    /**
     * Kinds of open structure, with their JSON delimiters and whether members need names. ROOT
     * sits at the bottom of the stack, has no delimiters and takes unnamed elements, so top-level
     * values carry no key.
     */
    private static enum Structure {

        ROOT(null, null, false),

        MAP("{", "}", true),

        ARRAY("[", "]", false);

        private String beginToken;

        private String endToken;

        private boolean namedElements;

        Structure(String beginToken, String endToken, boolean namedElements) {
            this.beginToken = beginToken;
            this.endToken = endToken;
            this.namedElements = namedElements;
        }

        public String getBeginToken() {
            return beginToken;
        }

        public String getEndToken() {
            return endToken;
        }

        public boolean isNamedElements() {
            return namedElements;
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only used inside a
     * synchronized block.
     */
    private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");

    /**
     * Spaces per nesting level: a value inside one map is indented 2 spaces, and inside a map
     * within a map 4 spaces.
     */
    private static final int INDENT = 2;

    private BufferedWriter writer;

    /**
     * Stack of open structures. Index 0 is ROOT, which stays there because endMap, endArray and
     * endAll only ever pop a MAP or ARRAY.
     */
    private ArrayList<Structure> structures = new ArrayList<Structure>(10);

    /**
     * Whether the innermost open structure already has a member, which decides if the next line is
     * preceded by a comma. It is reset on begin, set after each element, and set after a nested
     * structure closes.
     */
    private boolean currentStructureHasAnyElements;
    
    private File logFile;

    public DataWriterJsonFile(File file) {
        logFile = file;
        // A null file, or any exception while opening it, leaves writer null, which disables every
        // write method of this instance.
        try {
            this.structures.add(Structure.ROOT);
            this.currentStructureHasAnyElements = false;
            if (file != null) {
                // The true argument enables GZIP sync flush, so a flush on the stream chain emits
                // the data compressed so far instead of holding it back.
                this.writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(file.toPath()), true)));
            }
        } catch (Exception e) {
            ReplayService.logger.error("Error initializing remote publication data logger", e);
        }
    }

    @Override
    public boolean isEnabled() {
        return this.writer != null;
    }

    @Override
    public void beginMap(String name) {
        try {
            if (!isEnabled()) {
                return;
            }
            beginStructure(name, Structure.MAP);
        } catch (Exception e) {
            ReplayService.logger.error("Error logging remote publication data", e);
        }
    }

    @Override
    public void beginArray(String name) {
        try {
            if (!isEnabled()) {
                return;
            }
            beginStructure(name, Structure.ARRAY);
        } catch (Exception e) {
            ReplayService.logger.error("Error logging remote publication data", e);
        }
    }

    @Override
    public void element(String name, Object value) {
        if (!isEnabled()) {
            return;
        }
        try {
            checkElementName(name);
            // Depth below ROOT gives the indent: 0 at top level, 1 inside one map or array.
            int nestingLevel = this.structures.size() - 1;
            // Null, Boolean, Integer, Calendar and Map values get dedicated renderings. Anything
            // else, such as a Long or Double, is written as a quoted string from toString.
            if (value == null) {
                elementNull(nestingLevel, name);
            } else if (value instanceof Boolean) {
                elementBoolean(nestingLevel, name, ((Boolean) value).booleanValue());
            } else if (value instanceof Integer) {
                elementInteger(nestingLevel, name, ((Integer) value).intValue());
            } else if (value instanceof Calendar) {
                elementCalendar(nestingLevel, name, (Calendar) value);
            } else if (value instanceof Map<?, ?>) {
                elementMap(nestingLevel, name, (Map<?, ?>) value);
            } else {
                elementString(nestingLevel, name, value.toString());
            }
            // Marks the structure as non-empty so the next sibling gets a comma.
            this.currentStructureHasAnyElements = true;
        } catch (Exception e) {
            ReplayService.logger.error("Error logging remote publication data", e);
        }
    }

    @Override
    public void endMap() {
        if (!isEnabled()) {
            return;
        }
        try {
            // Checking the stack top means a mismatched end call is logged rather than closing the
            // wrong structure.
            if (getCurrentStructure() != Structure.MAP) {
                throw new IllegalStateException("There is no map being rendered");
            }
            endStructure();
        } catch (Exception e) {
            ReplayService.logger.error("Error logging remote publication data", e);
        }
    }

    @Override
    public void endArray() {
        if (!isEnabled()) {
            return;
        }
        try {
            if (getCurrentStructure() != Structure.ARRAY) {
                throw new IllegalStateException("There is no array being rendered");
            }
            endStructure();
        } catch (Exception e) {
            ReplayService.logger.error("Error logging remote publication data", e);
        }
    }

    @Override
    public void endAll() {
        if (!isEnabled()) {
            return;
        }
        try {
            // Closes every open map and array down to ROOT, innermost first. For example, with a
            // map open inside an array, it writes the map's } and then the array's ].
            while (true) {
                Structure currentStructure = getCurrentStructure();
                if (currentStructure == Structure.ROOT) {
                    break;
                }
                endStructure();
            }
        } catch (Exception e) {
            ReplayService.logger.error("Error logging remote publication data", e);
        }
    }

    @Override
    public void close() {
        // Closing the GZIP stream writes its trailer. Open structures are not closed here, so
        // endAll has to come first for balanced JSON.
        IOUtils.closeQuietly(this.writer);
    }

    @Override
    public boolean isNamedElementsStructure() {
        // Unlike the write methods, this throws when disabled. checkElementName relies on it,
        // which is why every write path tests isEnabled first.
        if (!isEnabled()) {
            throw new IllegalStateException("The data writer is disabled");
        }
        return getCurrentStructure().isNamedElements();
    }

    private void beginStructure(String name, Structure structure) {
        checkElementName(name);
        // The opening token goes on a new line at the parent's indent, after a comma when the
        // parent already has a member; the new structure then starts empty.
        writeLine(getElementBeginning(this.structures.size() - 1, name) + structure.getBeginToken(),
                this.currentStructureHasAnyElements);
        this.structures.add(structure);
        this.currentStructureHasAnyElements = false;
    }

    private void endStructure() {
        Structure structure = getCurrentStructure();
        StringBuilder line = new StringBuilder();
        // The size minus 2 is the parent's level, so the closing token lines up with the line that
        // opened it; a map opened at top level closes with } at column 0. After popping, the
        // parent counts the closed structure as one of its members.
        line.append(getElementEnding(this.structures.size() - 2)).append(structure.getEndToken());
        writeLine(line.toString(), false);
        this.structures.remove(this.structures.size() - 1);
        this.currentStructureHasAnyElements = true;
    }

    private Structure getCurrentStructure() {
        if (this.structures.isEmpty()) {
            return null;
        }
        return this.structures.get(this.structures.size() - 1);
    }

    /**
     * Maps need a name for every member, while arrays and ROOT forbid one. For example,
     * element(null, 1) inside a map or element("a", 1) inside an array is rejected, and the error
     * is logged.
     */
    private void checkElementName(String name) {
        boolean namedElements = isNamedElementsStructure();
        if (name == null && namedElements) {
            throw new IllegalStateException("Current structure requires named elements");
        }
        if (name != null && !namedElements) {
            throw new IllegalStateException("Current structure requires unnamed elements");
        }
    }

    private static String getElementBeginning(int nestingLevel, String name) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < INDENT * nestingLevel; i++) {
            result.append(' ');
        }
        if (name != null) {
            result.append('\"').append(name).append('\"');
            result.append(':').append(' ');
        }
        return result.toString();
    }

    private static String getElementEnding(int nestingLevel) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < INDENT * nestingLevel; i++) {
            result.append(' ');
        }
        return result.toString();
    }

    /**
     * Each line starts with a newline, so a separating comma lands at the end of the previous
     * line. Trace: beginMap(null) at top level writes {; element("a", 1) writes   "a": 1;
     * element("b", true) writes a comma, then   "b": true on a new line; endMap writes } on its
     * own line.
     */
    private void writeLine(String line, boolean prependComma) {
        try {
            if (prependComma) {
                this.writer.write(",");
            }
            this.writer.newLine();
            this.writer.write(line);
        } catch (IOException e) {
            throw new SelvenoRuntimeException(e);
        }
    }

    private void elementNull(int nestingLevel, String name) {
        StringBuilder line = new StringBuilder();
        line.append(getElementBeginning(nestingLevel, name)).append("null");
        writeLine(line.toString(), this.currentStructureHasAnyElements);
    }

    private void elementString(int nestingLevel, String name, String value) {
        if (value == null) {
            elementNull(nestingLevel, name);
        } else {
            StringBuilder line = new StringBuilder();
            line.append(getElementBeginning(nestingLevel, name));
            // Values are JSON-escaped, so quotes and control characters inside them do not break
            // the surrounding string literal.
            line.append('\"').append(StringEscapeUtils.escapeJson(value)).append('\"');
            writeLine(line.toString(), this.currentStructureHasAnyElements);
        }
    }

    private void elementBoolean(int nestingLevel, String name, boolean value) {
        StringBuilder line = new StringBuilder();
        line.append(getElementBeginning(nestingLevel, name)).append(value);
        writeLine(line.toString(), this.currentStructureHasAnyElements);
    }

    private void elementInteger(int nestingLevel, String name, int value) {
        StringBuilder line = new StringBuilder();
        line.append(getElementBeginning(nestingLevel, name)).append(value);
        writeLine(line.toString(), this.currentStructureHasAnyElements);
    }

    private void elementCalendar(int nestingLevel, String name, java.util.Calendar value) {
        if (value == null) {
            elementNull(nestingLevel, name);
        } else {
            String timestamp;
            // Formats as yyyy-MM-dd HH:mm:ss.SSS z in the JVM's default time zone, and the result
            // is written as a quoted string.
            synchronized (TIMESTAMP_FORMAT) {
                timestamp = TIMESTAMP_FORMAT.format(value.getTimeInMillis());
            }
            elementString(nestingLevel, name, timestamp);
        }
    }

    private void elementMap(int nestingLevel, String name, Map<?, ?> value) {
        if (value == null) {
            elementNull(nestingLevel, name);
        } else {
            // A Map value becomes a nested JSON object through the public begin and end methods.
            // Each key becomes a name via toString, and values recurse through element, so maps of
            // maps nest further.
            beginMap(name);
            for (Map.Entry<?, ?> entry : value.entrySet()) {
                element(entry.getKey().toString(), entry.getValue());
            }
            endMap();
        }
    }

    @Override
    public void finish(boolean success) {
        // The file is closed before any rename. On failure, remote.json.gz, for example, becomes
        // remote.json-FAILURE.gz in the same directory.
        close();
        if (!success && logFile != null) {
            logFile.renameTo(new File(logFile.getParentFile(),FilenameUtils.getBaseName(logFile.getName()) + "-FAILURE." + FilenameUtils.getExtension(logFile.getName())));
        }
    }
}
