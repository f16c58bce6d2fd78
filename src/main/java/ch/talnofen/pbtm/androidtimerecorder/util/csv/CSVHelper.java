package ch.talnofen.pbtm.androidtimerecorder.util.csv;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * CSV Helper class.
 *
 */
public class CSVHelper {

    /**
     * Don't instantiate
     */
    private CSVHelper() {
    }

    /**
     * Create a CSV CSVReader initialized with CSV defaults.
     *
     * @param reader the Reader
     * @return the CSVReader
     */
    @NotNull
    public static CSVReader getCSVReader(@NotNull Reader reader) {
        final CSVReader csvReader = new CSVReader(reader);
        // These settings match getCSVWriter, so text produced by join() can be read back by
        // split().
        csvReader.setColumnDelimiter(',');
        csvReader.setQuoteString('"');
        // When the escape equals the quote, the reader reads a doubled quote as one literal quote.
        csvReader.setQuoteStringEscape('"');
        csvReader.setRowDelimiter("\n");

        return csvReader;
    }

    /**
     * Create a CSV CSVWriter initialized with CSV defaults.
     *
     * @param writer the Writer
     * @return the CSVWriter
     */
    @NotNull
    public static CSVWriter getCSVWriter(@NotNull Writer writer) {
        final CSVWriter csvWriter = new CSVWriter(writer);
        // This overrides the CSVWriter defaults of tab and "\r\n".
        csvWriter.setColumnDelimiter(",");

        csvWriter.setQuoteString("\"");

        csvWriter.setQuoteStringEscape("\"");

        csvWriter.setRowDelimiter("\n");
        // Only values that need it are quoted: those containing the delimiter, a quote or a line
        // break, or with a leading or trailing space.
        csvWriter.setAlwaysEscapeStringValues(false);
        csvWriter.setRemoveRowDelimitersInStrings(false);

        return csvWriter;
    }

    /**
     * Splits a CSV-String into its elements.
     *
     * @param string the CSV-String
     * @return the elements
     */
    @NotNull
    public static ArrayList<String> split(@NotNull String string) {
        // Only the first row is read, and anything after the first newline is ignored.
        final CSVReader csvReader = getCSVReader(new StringReader(string));

        try {
            final ArrayList<String> tokens = csvReader.getTokens();
            // An empty string gives a list with one empty element, [""], not an empty list. A
            // fresh reader never returns null, but the guard keeps the result non-null.
            return tokens == null ? new ArrayList<String>() : tokens;
        } catch (IOException e) {
            throw new RuntimeException("Could not split string '" + string + "'", e);
        }
    }

    /**
     * Joins a collection of elements into a CVS-String by the CSV column delimiter.
     *
     * @param elements the collection of elements
     * @return the String
     */
    @NotNull
    public static String join(@NotNull Collection<String> elements) {
        // No row delimiter is written. For example, ["a", "x,y", "q\"r"] becomes a,"x,y","q""r".
        // An empty collection gives "".
        final StringWriter sw = new StringWriter();
        try {
            final CSVWriter csvWriter = getCSVWriter(sw);
            for (String element : elements) {
                csvWriter.writeData(element);
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not join elements: " + elements, e);
        }
        return sw.toString();
    }

    /**
     * Joins a collection of elements into a CVS-String by the given delimiter.
     *
     * @param elements  the collection of elements
     * @param delimiter the delimiter to use instead of the CSV default
     * @return the String
     */
    @NotNull
    public static String join(@NotNull Collection<String> elements, @NotNull String delimiter) {
        final StringWriter sw = new StringWriter();
        try {
            final CSVWriter csvWriter = getCSVWriter(sw);
            // An element that contains the given delimiter is quoted just as one containing a
            // comma would be.
            csvWriter.setColumnDelimiter(delimiter);
            for (String element : elements) {
                csvWriter.writeData(element);
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not join elements: " + elements, e);
        }
        return sw.toString();
    }

}
