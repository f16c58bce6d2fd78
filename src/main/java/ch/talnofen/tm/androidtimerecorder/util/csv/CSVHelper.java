/*
 * Builds comma-separated readers and writers with fixed settings and uses them to turn one line of
 * text into a token list and back. split and join run one row through CSVReader or CSVWriter over
 * an in-memory string, and wrap any IOException in a RuntimeException. The ConsiderVariables
 * variants first hide commas inside {...} variables behind a placeholder, so those commas neither
 * split a token nor cause quoting, and then restore them.
 */
package ch.talnofen.tm.androidtimerecorder.util.csv;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

public class CSVHelper {

  /**
   * Placeholder that stands in for commas inside variables; every occurrence of it in a result is
   * turned back into a comma.
   */
  private static final String COMMA_REPLACEMENT = "§§§§§";

  private CSVHelper() {
  }

  public static CSVReader getCSVReader(Reader reader) {
    CSVReader csvReader = new CSVReader(reader);
    csvReader.setColumnDelimiter(',');
    csvReader.setQuoteString('"');
    csvReader.setQuoteStringEscape('"');
    csvReader.setRowDelimiter("\n");
    return csvReader;
  }

  /**
   * Replaces CSVWriter's own tab and "\r\n" defaults with comma and "\n", and quotes only the
   * fields that need it.
   */
  public static CSVWriter getCSVWriter(Writer writer) {
    CSVWriter csvWriter = new CSVWriter(writer);
    csvWriter.setColumnDelimiter(",");
    csvWriter.setQuoteString("\"");
    csvWriter.setQuoteStringEscape("\"");
    csvWriter.setRowDelimiter("\n");
    csvWriter.setAlwaysEscapeStringValues(false);
    csvWriter.setRemoveRowDelimitersInStrings(false);
    return csvWriter;
  }

  /**
   * Only the first row is read, so "a,b\nc" gives [a, b]; an empty string yields a list holding
   * one empty token.
   */
  public static ArrayList<String> split(String splitString) {
    CSVReader csvReader = getCSVReader(new StringReader(splitString));
    try {
      ArrayList<String> tokens = csvReader.getTokens();
      if (tokens == null) {
        return new ArrayList<>();
      } else {
        return tokens;
      }
    } catch (IOException e) {
      throw new RuntimeException("Could not split string '" + splitString + '\'', e);
    }
  }

  /**
   * No row delimiter is written, so the result is one line: the elements a and x,y give a,"x,y".
   */
  public static String join(Collection<String> elements) {
    StringWriter writer = new StringWriter();
    try {
      CSVWriter csvWriter = getCSVWriter(writer);
      for (String element : elements) {
        csvWriter.writeData(element);
      }
    } catch (IOException e) {
      throw new RuntimeException("Could not join elements: " + elements, e);
    }
    return writer.toString();
  }

  public static String join(Collection<String> elements, String columnDelimiter) {
    StringWriter writer = new StringWriter();
    try {
      CSVWriter csvWriter = getCSVWriter(writer);
      // Quoting now depends on this delimiter instead of a comma: with ";" the elements a;b and
      // c,d give "a;b";c,d.
      csvWriter.setColumnDelimiter(columnDelimiter);
      for (String element : elements) {
        csvWriter.writeData(element);
      }
    } catch (IOException e) {
      throw new RuntimeException("Could not join elements: " + elements, e);
    }
    return writer.toString();
  }

  public static ArrayList<String> splitConsiderVariables(String splitString) {
    // For "a,{b,c}" the inner comma is hidden, the reader sees two tokens, and the result after
    // restoring is [a, {b,c}].
    String splitStringReplacedCommas = replaceCommasInVariables(splitString, COMMA_REPLACEMENT);
    CSVReader csvReader = getCSVReader(new StringReader(splitStringReplacedCommas));
    try {
      ArrayList<String> tokens = csvReader.getTokens();
      // Unlike split, a blank input gives an empty list.
      if (CSVReader.isEmptyLine(tokens) || (tokens == null)) {
        return new ArrayList<>();
      } else {
        for (int i = 0; i < tokens.size(); i++) {
          String token = tokens.get(i);
          tokens.set(i, token.replace(COMMA_REPLACEMENT, ","));
        }
        return tokens;
      }
    } catch (IOException e) {
      throw new RuntimeException("Could not split string '" + splitString + '\'', e);
    }
  }

  public static String joinConsiderVariables(Collection<String> elements) {
    StringWriter writer = new StringWriter();
    try {
      CSVWriter csvWriter = getCSVWriter(writer);
      for (String element : elements) {
        // Because the commas are hidden first, a field such as {a,b} is not quoted, so the output
        // keeps bare commas inside braces that splitConsiderVariables splits back.
        String elementReplaced = replaceCommasInVariables(element, COMMA_REPLACEMENT);
        csvWriter.writeData(elementReplaced);
      }
    } catch (IOException e) {
      throw new RuntimeException("Could not join elements: " + elements, e);
    }
    String s = writer.toString();
    return s.replace(COMMA_REPLACEMENT, ",");
  }

  // Replaces commas inside (possibly nested) {...} variables with the given replacement
  public static String replaceCommasInVariables(String joinString, String replaceComma) {
    StringBuilder b = new StringBuilder(joinString.length() * 2);
    char[] chars = joinString.toCharArray();
    // Counts open braces so nested variables work: in x,{a,{b,c},d},y the three inner commas are
    // replaced and the two outer ones are kept. A '}' at depth zero is copied unchanged, while an
    // unclosed '{' keeps replacing commas up to the end of the string.
    int variableDepth = 0;
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      if (c == '{') {
        b.append(c);
        variableDepth++;
      } else if ((c == '}') && (variableDepth > 0)) {
        b.append(c);
        variableDepth--;
      } else if (variableDepth > 0) {
        if (c == ',') {
          b.append(replaceComma);
        } else {
          b.append(c);
        }
      } else {
        b.append(c);
      }
    }
    return b.toString();
  }

}
