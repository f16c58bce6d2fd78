package ch.talnofen.pbtm.androidtimerecorder.util.csv;

import ch.talnofen.pbtm.androidtimerecorder.util.Contract;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * Writes delimited rows. The defaults are tab and "\r\n", unlike CSVHelper, which switches to
 * comma and "\n".
 */
public class CSVWriter {

    @NotNull private Writer writer;

    @NotNull private String columnDelimiter;
    @NotNull private String rowDelimiter;
    @NotNull private String quoteString;
    @NotNull private String quoteStringEscape;

    private boolean removeRowDelimitersInStrings;
    private boolean alwaysEscapeStringValues;

    /**
     * This flag decides whether the next value is preceded by the column delimiter. nextRow() sets
     * it again.
     */
    private boolean firstColumn;

    public static void main(String[] args) throws IOException {
        final CSVWriter csvWriter = new CSVWriter(new PrintWriter(System.out));
        csvWriter.setColumnDelimiter(";");
        csvWriter.setQuoteString("\"");
        csvWriter.setQuoteStringEscape("\\");
        csvWriter.writeData("c1").writeData("c2").writeData("c3").nextRow();
        csvWriter.writeData("c1").writeData("c2").writeData("c'3\"bla").nextRow();
        csvWriter.writeData(-1).writeData(1).writeData(10000L).nextRow();
        csvWriter.flush();
    }

    /**
     * Creates a CSVWriter.
     *
     * @param writer the Writer
     */
    public CSVWriter(@NotNull Writer writer) {
        Contract.checkNotNull(writer);

        this.writer = writer;
        columnDelimiter = "\t";
        rowDelimiter = "\r\n";
        quoteString = "\"";
        quoteStringEscape = "\"";
        removeRowDelimitersInStrings = false;
        alwaysEscapeStringValues = false;

        firstColumn = true;
    }

    /**
     * Returns the current column delimiter.
     *
     * @return the column delimiter
     */
    @NotNull
    public String getColumnDelimiter() {
        return columnDelimiter;
    }

    /**
     * Sets the current column delimiter string, defaults to "\t".
     *
     * @param columnDelimiter the new column delimiter
     */
    public void setColumnDelimiter(@NotNull String columnDelimiter) {
        Contract.checkNotNull(columnDelimiter);

        this.columnDelimiter = columnDelimiter;
    }

    /**
     * Returns the current row delimiter.
     *
     * @return the row delimiter
     */
    @NotNull
    public String getRowDelimiter() {
        return rowDelimiter;
    }

    /**
     * Sets the current row delimiter, defaults to "\r\n".
     *
     * @param rowDelimiter the new row delimiter
     */
    public void setRowDelimiter(@NotNull String rowDelimiter) {
        Contract.checkNotNull(rowDelimiter);

        this.rowDelimiter = rowDelimiter;
    }

    /**
     * Returns the current quote string.
     *
     * @return the quote string
     */
    @NotNull
    public String getQuoteString() {
        return quoteString;
    }

    /**
     * Sets the current quote string, defaults to "\"".
     *
     * @param quoteString the new quote string
     */
    public void setQuoteString(@NotNull String quoteString) {
        this.quoteString = quoteString;
    }

    /**
     * Returns the current quote string escape.
     *
     * @return the quote string escape
     */
    @NotNull
    public String getQuoteStringEscape() {
        return quoteStringEscape;
    }

    /**
     * Sets the current quote string escape, defaults to "\"".
     *
     * @param quoteStringEscape the new quote string escape
     */
    public void setQuoteStringEscape(@NotNull String quoteStringEscape) {
        this.quoteStringEscape = quoteStringEscape;
    }

    /**
     * Returns true if the data written should always be escaped if of type String, regardless if it
     * contains any column or row delimiters.
     *
     * @return if all String data will always be escaped
     */
    public boolean isAlwaysEscapeStringValues() {
        return alwaysEscapeStringValues;
    }

    /**
     * Sets if the data written should always be escaped if of type String, regardless if it contains
     * any column or row delimiters.
     *
     * @param alwaysEscapeStringValues if all String data will always be escaped
     */
    public void setAlwaysEscapeStringValues(boolean alwaysEscapeStringValues) {
        this.alwaysEscapeStringValues = alwaysEscapeStringValues;
    }

    /**
     * Returns true if the row delimiters found in Strings should be removed
     *
     * @return true if the row delimiters should be removed from Strings
     */
    public boolean isRemoveRowDelimitersInStrings() {
        return removeRowDelimitersInStrings;
    }

    /**
     * Sets if the row delimiters found in Strings should be removed
     *
     * @param removeRowDelimitersInStrings true if the row delimiters should be removed from Strings
     */
    public void setRemoveRowDelimitersInStrings(boolean removeRowDelimitersInStrings) {
        this.removeRowDelimitersInStrings = removeRowDelimitersInStrings;
    }

    /**
     * Writes the raw data of a String to the CVS file, preceded by the columnDelimiter string
     * unless it is the first column.
     *
     * @param value the String to write
     * @return itself ready to write the next value or to begin a new line
     * @throws IOException if there is problem writing the data
     */
    @NotNull
    public CSVWriter writeRawData(@NotNull String value) throws IOException {
        Contract.checkNotNull(value);

        // The delimiter goes before every value except the first in a row, so rows never end with
        // a delimiter.
        if (!firstColumn) {
            writer.write(columnDelimiter);
        } else {
            firstColumn = false;
        }

        // Written unescaped. The caller must make sure the value contains no delimiters or quotes.
        writer.write(value);

        return this;
    }

    /**
     * Writes a String to the CVS file, preceded by the columnDelimiter string unless it is the
     * first column.
     *
     * @param value the String to write
     * @return itself ready to write the next value or to begin a new line
     * @throws IOException if there is problem writing the data
     */
    @NotNull
    public CSVWriter writeData(@NotNull String value) throws IOException {
        Contract.checkNotNull(value);

        writeRawData(escape(value));

        return this;
    }

    /**
     * Writes a int to the CVS file, preceded by the columnDelimiter string unless it is the
     * first column.
     *
     * @param value the int to write
     * @return itself ready to write the next value or to begin a new line
     * @throws IOException if there is problem writing the data
     */
    @NotNull
    public CSVWriter writeData(int value) throws IOException {
        // Numbers skip escape() and are never quoted.
        writeRawData(Integer.toString(value));

        return this;
    }

    /**
     * Writes a long to the CVS file, preceded by the columnDelimiter string unless it is the
     * first column.
     *
     * @param value the long to write
     * @return itself ready to write the next value or to begin a new line
     * @throws IOException if there is problem writing the data
     */
    @NotNull
    public CSVWriter writeData(long value) throws IOException {
        writeRawData(Long.toString(value));

        return this;
    }

    /**
     * Escapes the value according to the CSV rules
     *
     * @param value the String to escape
     * @return the escaped value
     */
    @NotNull
    private String escape(@NotNull String value) {
        // This runs before line breaks are normalized, so only exact occurrences of rowDelimiter
        // are removed. With "\r\n", a lone "\n" is not removed here and becomes "\r\n" further
        // down.
        if (removeRowDelimitersInStrings && value.contains(rowDelimiter)) {
            value = value.replace(rowDelimiter, "");
        }

        // "\r\n" must be replaced before "\n". With delimiter "|", "a\r\nb" becomes "a|b", whereas
        // doing "\n" first would leave "a\r|b".
        if (!"\r\n".equals(rowDelimiter) && value.contains("\r\n")) {
            value = value.replace("\r\n", rowDelimiter);
        }

        if (!"\n".equals(rowDelimiter) && value.contains("\n")) {
            value = value.replace("\r\n", "\n").replace("\n", rowDelimiter);
        }

        // An empty column delimiter is contained in every string, so all string values would be
        // quoted. Leading or trailing spaces also force quoting: " a" becomes "\" a\"".
        boolean escapeNeeded = alwaysEscapeStringValues
                || value.contains(columnDelimiter)
                || value.contains(rowDelimiter)
                || value.contains(quoteString)
                || value.startsWith(" ")
                || value.endsWith(" ");

        if (escapeNeeded) {
            // An empty quote string turns quoting off, and the value is written as it is.
            if (!"".equals(quoteString)) {
                if ("".equals(quoteStringEscape)) {
                    // With no escape string, embedded quotes are left as they are.
                    value = quoteString + value + quoteString;
                } else {
                    // With the defaults, say "hi" becomes "say ""hi""" in quotes. With the escape
                    // set to "\", it becomes "say \"hi\"".
                    if (!quoteStringEscape.equals(quoteString)) {
                        value = value.replace(quoteStringEscape, quoteStringEscape + quoteStringEscape);
                    }
                    value = quoteString + value.replace(quoteString, quoteStringEscape + quoteString) + quoteString;
                }
            }
        }

        return value;
    }

    /**
     * Writes the rowDelimiter to the CVS file. After calling this method, writing again using the
     * writeData method family will begin a new line.
     *
     * @return itself ready to write the first value in a new line
     * @throws IOException if there is problem writing the row delimiter
     */
    @NotNull
    public CSVWriter nextRow() throws IOException {
        // Calling nextRow twice in a row writes an empty row.
        firstColumn = true;

        writer.write(rowDelimiter);

        return this;
    }

    /**
     * Flushes the writer
     *
     * @throws java.io.IOException if the flush fails.
     */
    public void flush() throws IOException {
        writer.flush();
    }

    /**
     * Closes the wrapped Writer. The Writer cannot be used again
     *
     * @throws java.io.IOException if there is a problem closing the wrapped Writer.
     */
    public void close() throws IOException {
        writer.close();
    }
}
