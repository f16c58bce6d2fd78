/*
 * Splits character input into rows of string tokens, one row per getTokens call, using a column
 * delimiter, a row delimiter ("\n" or "\r\n"), a quote character and an escape character.
 * getTokens calls nextToken repeatedly, and nextToken lets appendToken fill the shared buffer
 * until it reaches a column delimiter, a row end or the end of the stream. appendToken sets
 * lastTokenOnLine to tell getTokens when the row is over, and sets eof once the stream is
 * exhausted; after that both methods return null. The PushbackReader lets appendToken look one
 * character ahead and put it back.
 */
package ch.talnofen.tm.androidtimerecorder.util.csv;

import ch.talnofen.tm.androidtimerecorder.util.Contract;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;

public class CSVReader implements Closeable {
  private PushbackReader reader;
  private boolean eof;

  private StringBuilder buffer;

  private char columnDelimiter;
  private String rowDelimiter;
  private char quoteString;
  private char quoteStringEscape;

  private boolean lastTokenOnLine;

  public static void main(String[] args) throws Exception {
    long tStart = System.nanoTime();
    CSVReader.test();
    long tEnd = System.nanoTime();
    System.out.println((tEnd - tStart) / 1E6 + " ms");
  }

  private static void test() throws IOException {
    InputStreamReader fl = new InputStreamReader(new FileInputStream("/home/user/temp/tester.csv"), "UTF-8");

    CSVReader r = new CSVReader(new BufferedReader(fl));
    ArrayList<String> tokens;
    while ((tokens = r.getTokens()) != null) {
      System.out.println(tokens);
    }

    fl.close();
  }

  public CSVReader(Reader reader) {
    Contract.checkNotNull(reader);
    this.reader = new PushbackReader(reader);

    buffer = new StringBuilder(100);
    setColumnDelimiter(',');
    setRowDelimiter("\n");
    setQuoteString('"');
    setQuoteStringEscape('"');

    lastTokenOnLine = false;
  }

  /**
   * Treats null, an empty list and a single empty token as blank; a single empty token is what a
   * blank line or empty input yields.
   */
  public static boolean isEmptyLine(ArrayList<String> tokens) {
    return (tokens == null)
        || (tokens.isEmpty())
        || ((tokens.size() == 1) && "".equals(tokens.get(0)));
  }

  public char getColumnDelimiter() {
    return columnDelimiter;
  }

  public void setColumnDelimiter(char columnDelimiter) {
    this.columnDelimiter = columnDelimiter;
  }

  public String getRowDelimiter() {
    return rowDelimiter;
  }

  public void setRowDelimiter(String rowDelimiter) {
    this.rowDelimiter = rowDelimiter;
  }

  public char getQuoteString() {
    return quoteString;
  }

  public void setQuoteString(char quoteString) {
    this.quoteString = quoteString;
  }

  public char getQuoteStringEscape() {
    return quoteStringEscape;
  }

  public void setQuoteStringEscape(char quoteStringEscape) {
    this.quoteStringEscape = quoteStringEscape;
  }

  public boolean isLastTokenOnLine() {
    return lastTokenOnLine;
  }

  /**
   * Returns null only when an earlier call reached the end of the stream; the row that hits the
   * end is still returned, so "a,b" gives [a, b] and then null.
   */
  public ArrayList<String> getTokens() throws IOException {
    if (eof) {
      return null;
    }
    lastTokenOnLine = false;
    ArrayList<String> result = new ArrayList<String>();

    while (!isLastTokenOnLine()) {
      String token = nextToken();
      if (token != null) {
        result.add(token);
      }
    }

    return result;
  }

  public String nextToken() throws IOException {
    if (eof) {
      return null;
    }
    appendToken();
    String result = buffer.toString();
    // Clearing the buffer keeps one token's text from leaking into the next.
    buffer.delete(0, buffer.length());
    return result;
  }

  private void appendToken() throws IOException {
    boolean inQuotes = false;
    while (!eof) {
      int intCurrentChar = reader.read();
      if (intCurrentChar == -1) {
        eof = true;
        lastTokenOnLine = true;
        break;
      }

      char currentChar = (char) intCurrentChar;

      if (inQuotes) {
        if (quoteStringEscape == quoteString) {
          // a doubled quote is an escaped quote, a single one ends the quoted part
          if (currentChar == quoteString) {
            intCurrentChar = reader.read();
            currentChar = (char) intCurrentChar;
            if (currentChar == quoteString) {
              buffer.append(quoteString);
            } else {
              // The character after a closing quote is pushed back so the loop handles it as
              // unquoted text, for example a delimiter that ends the token; at end of stream
              // nothing is unread and the next read sets eof.
              if (intCurrentChar != -1) {
                reader.unread(intCurrentChar);
              }
              inQuotes = false;
            }
          } else {
            buffer.append(currentChar);
          }
        } else if (currentChar == quoteStringEscape) {
          intCurrentChar = reader.read();
          currentChar = (char) intCurrentChar;
          buffer.append(currentChar);
        } else if (currentChar == quoteString) {
          inQuotes = false;
        } else {
          buffer.append(currentChar);
        }
      } else if (currentChar == quoteString) {
        inQuotes = true;
      } else if ("\r\n".equals(rowDelimiter) && (currentChar == '\r')) {
        intCurrentChar = reader.read();
        currentChar = (char) intCurrentChar;
        if (currentChar == '\n') {
          lastTokenOnLine = true;
          break;
        } else {
          buffer.append('\r');
          if (intCurrentChar != -1) {
            reader.unread(intCurrentChar);
          }
        }
      } else if ("\n".equals(rowDelimiter) && (currentChar == '\n')) {
        // Peeking past the newline lets a trailing newline end the input: for "a\n" the peek hits
        // end of stream and sets eof, so the next getTokens returns null instead of a row holding
        // one empty token.
        intCurrentChar = reader.read();
        if (intCurrentChar == -1) {
          eof = true;
        } else {
          reader.unread(intCurrentChar);
        }
        lastTokenOnLine = true;
        break;
      } else if (currentChar == columnDelimiter) {
        lastTokenOnLine = false;
        break;
      } else {
        buffer.append(currentChar);
      }
    }
  }

  public void close() throws IOException {
    reader.close();
  }
}
