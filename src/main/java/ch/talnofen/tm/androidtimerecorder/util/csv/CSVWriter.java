/*
 * Writes rows of delimited fields to a Writer and quotes string fields where needed. Each
 * writeData call goes through writeRawData, which writes the column delimiter before every field
 * except the first of a row. nextRow writes the row delimiter and resets that state, so fields and
 * nextRow calls must come in row order. String fields pass through escape first, while numbers are
 * written as they are.
 */
package ch.talnofen.tm.androidtimerecorder.util.csv;

import ch.talnofen.tm.androidtimerecorder.util.Contract;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class CSVWriter {

  private Writer writer;
  private String rowDelimiter;
  private String columnDelimiter;
  private String quoteString;
  private String quoteStringEscape;
  private boolean removeRowDelimitersInStrings;
  private boolean alwaysEscapeStringValues;
  /**
   * True until the first field of the current row has been written.
   */
  private boolean firstColumn;

  public static void main(String[] args) throws IOException {
    CSVWriter csvWriter = new CSVWriter(new PrintWriter(System.out));
    csvWriter.setColumnDelimiter(";");
    csvWriter.setQuoteString("\"");
    csvWriter.setQuoteStringEscape("\\");
    csvWriter.writeData("c1").writeData("c2").writeData("c3").nextRow();
    csvWriter.writeData("c1").writeData("c2").writeData("c'3\"bla").nextRow();
    csvWriter.writeData(-1).writeData(1).writeData(10000L).nextRow();
    csvWriter.flush();
  }

  public CSVWriter(Writer writer) {
    Contract.checkNotNull(writer);

    this.writer = writer;
    setColumnDelimiter("\t");
    setRowDelimiter("\r\n");
    setQuoteString("\"");
    setQuoteStringEscape("\"");
    setRemoveRowDelimitersInStrings(false);
    setAlwaysEscapeStringValues(false);

    firstColumn = true;
  }

  public String getColumnDelimiter() {
    return columnDelimiter;
  }

  public void setColumnDelimiter(String columnDelimiter) {
    Contract.checkNotNull(columnDelimiter);
    this.columnDelimiter = columnDelimiter;
  }

  public String getRowDelimiter() {
    return rowDelimiter;
  }

  public void setRowDelimiter(String rowDelimiter) {
    Contract.checkNotNull(rowDelimiter);
    this.rowDelimiter = rowDelimiter;
  }

  public String getQuoteString() {
    return quoteString;
  }

  public void setQuoteString(String quoteString) {
    this.quoteString = quoteString;
  }

  public String getQuoteStringEscape() {
    return quoteStringEscape;
  }

  public void setQuoteStringEscape(String quoteStringEscape) {
    this.quoteStringEscape = quoteStringEscape;
  }

  public boolean isAlwaysEscapeStringValues() {
    return alwaysEscapeStringValues;
  }

  public void setAlwaysEscapeStringValues(boolean alwaysQuoteStringValues) {
    this.alwaysEscapeStringValues = alwaysQuoteStringValues;
  }

  public boolean isRemoveRowDelimitersInStrings() {
    return removeRowDelimitersInStrings;
  }

  public void setRemoveRowDelimitersInStrings(boolean removeRowDelimitersInStrings) {
    this.removeRowDelimitersInStrings = removeRowDelimitersInStrings;
  }

  /**
   * Writes data unchanged, so the caller has to quote it if needed.
   */
  public CSVWriter writeRawData(final String data) throws IOException {
    Contract.checkNotNull(data);

    if (!firstColumn) {
      writer.write(columnDelimiter);
    } else {
      firstColumn = false;
    }
    writer.write(data);
    return this;
  }

  public CSVWriter writeData(final String data) throws IOException {
    Contract.checkNotNull(data);

    writeRawData(escape(data));
    return this;
  }

  public CSVWriter writeData(final int data) throws IOException {
    writeRawData(Integer.toString(data));
    return this;
  }

  public CSVWriter writeData(final long data) throws IOException {
    writeRawData(Long.toString(data));
    return this;
  }

  /**
   * Optional removal of the row delimiter happens first; then line breaks are normalized, "\r\n"
   * becoming "\n" and "\n" becoming the row delimiter if that differs, so with "\r\n" as delimiter
   * a lone "\n" is widened to "\r\n".
   */
  private String escape(final String data) {
    String result = data;
    boolean escape = false;

    if (removeRowDelimitersInStrings) {
      if (result.contains(rowDelimiter)) {
        result = result.replace(rowDelimiter, "");
      }
    }

    if (result.contains("\r\n")) {
      result = result.replace("\r\n", "\n");
    }
    if (!rowDelimiter.equals("\n") && result.contains("\n")) {
      result = result.replace("\n", rowDelimiter);
    }

    // Unless quoting is forced, a field is quoted when it holds a delimiter or a quote or has a
    // leading or trailing space: with quote and escape both ", the field say "hi" becomes "say
    // ""hi""".
    if (alwaysEscapeStringValues) {
      escape = true;
    } else if (result.contains(columnDelimiter) || result.contains(rowDelimiter) || result.contains(quoteString) || result.startsWith(" ") || result.endsWith(" ")) {
      escape = true;
    }

    if (escape) {
      // An empty quote string turns quoting off, and an empty escape wraps the field without
      // changing the quotes inside it.
      if ("".equals(quoteString)) {
        return result;
      } else if ("".equals(quoteStringEscape)) {
        return quoteString + result + quoteString;
      } else {
        return quoteString + result.replace(quoteString, quoteStringEscape + quoteString) + quoteString;
      }
    } else {
      return result;
    }
  }

  /**
   * The row delimiter is written only here, so the output has no trailing delimiter unless nextRow
   * is called last.
   */
  public CSVWriter nextRow() throws IOException {
    firstColumn = true;
    writer.write(rowDelimiter);
    return this;
  }

  public void flush() throws IOException {
    writer.flush();
  }

  public void close() throws IOException {
    writer.close();
  }

}
