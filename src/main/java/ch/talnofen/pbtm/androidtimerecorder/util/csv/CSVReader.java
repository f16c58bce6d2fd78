package ch.talnofen.pbtm.androidtimerecorder.util.csv;

import ch.talnofen.pbtm.androidtimerecorder.util.Contract;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads delimited text one character at a time. eof and lastTokenOnLine carry state between calls,
 * so one instance reads one stream from start to end.
 */
public class CSVReader implements Closeable {

    @NotNull
    private PushbackReader reader;
    @NotNull
    private StringBuilder buffer;

    private char columnDelimiter;
    @NotNull
    private String rowDelimiter;
    private char quoteString;
    private char quoteStringEscape;

    private boolean eof;
    private boolean lastTokenOnLine;

    /**
     * Constructs a CSVReader.
     *
     * @param reader the Reader
     */
    public CSVReader(@NotNull Reader reader) {
        Contract.checkNotNull(reader);

        // One character of pushback is enough, because at most one look-ahead character is unread
        // before the next read.
        this.reader = new PushbackReader(reader);
        buffer = new StringBuilder(100);
        columnDelimiter = ',';
        rowDelimiter = "\n";
        quoteString = '"';
        quoteStringEscape = '"';
        lastTokenOnLine = false;
    }

    public static void main(String[] args) throws Exception {
        final long n1 = System.nanoTime();
        test();
        final long n2 = System.nanoTime();
        System.out.println(((n2 - n1) / 1000000.0) + " ms");
    }

    private static void test() throws IOException {
        final InputStreamReader isr = new InputStreamReader(new FileInputStream("/home/sample/temp/tester.csv"), "UTF-8");
        final CSVReader csvReader = new CSVReader(new BufferedReader(isr));

        while (true) {
            final ArrayList<String> lineTokens = csvReader.getTokens();

            if (lineTokens == null) {
                break;
            }

            System.out.println(lineTokens);
        }
        isr.close();
    }

    /**
     * A blank line comes back from getTokens as [""], so this treats that the same as null or no
     * tokens.
     */
    public static boolean isEmptyLine(@Nullable ArrayList<String> tokens) {
        return tokens == null || tokens.isEmpty() || (tokens.size() == 1 && "".equals(tokens.get(0)));
    }

    /**
     * Returns the current column delimiter.
     *
     * @return the column delimiter
     */
    public char getColumnDelimiter() {
        return columnDelimiter;
    }

    /**
     * Sets the current column delimiter, defaults to ",".
     *
     * @param columnDelimiter the new column delimiter.
     */
    public void setColumnDelimiter(char columnDelimiter) {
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
     * Sets the current row delimiter, defaults to "\n".
     *
     * @param rowDelimiter the new row delimiter
     */
    public void setRowDelimiter(@NotNull String rowDelimiter) {
        this.rowDelimiter = rowDelimiter;
    }

    /**
     * Returns the current quote string.
     *
     * @return the quote string
     */
    public char getQuoteString() {
        return quoteString;
    }

    /**
     * Sets the current quote string, defaults to "\"".
     *
     * @param quoteString the new quote string
     */
    public void setQuoteString(char quoteString) {
        this.quoteString = quoteString;
    }

    /**
     * Returns the current quote string escape.
     *
     * @return the quote string escape
     */
    public char getQuoteStringEscape() {
        return quoteStringEscape;
    }

    /**
     * Sets the current quote string escape, defaults to "\"".
     *
     * @param quoteStringEscape the new quote string escape
     */
    public void setQuoteStringEscape(char quoteStringEscape) {
        this.quoteStringEscape = quoteStringEscape;
    }

    /**
     * Returns true if the last token read was at the end of the line (rowDelimiter char).
     *
     * @return if the last token was at the end of the row
     */
    public boolean isLastTokenOnLine() {
        return lastTokenOnLine;
    }

    /**
     * Get a row of tokens
     *
     * @return tokens or null if end of file has been reached
     * @throws IOException if there is a problem reading from the input stream
     */
    @Nullable
    public ArrayList<String> getTokens() throws IOException {
        // null is returned only on a call made after end of input was already seen. The last row
        // is returned normally even without a trailing newline. For example, "a,b" gives ["a","b"]
        // and then null.
        if (eof) {
            return null;
        } else {
            // Reset so the loop below reads until this row's delimiter or the end of input.
            lastTokenOnLine = false;
            final ArrayList<String> tokens = new ArrayList<String>();
            while (!isLastTokenOnLine()) {
                final String s = nextToken();

                if (s != null) {
                    tokens.add(s);
                }
            }
            return tokens;
        }
    }

    /**
     * Get the next token of this CSVReader, null if end of file has been reached
     *
     * @return the token as string or null if end of file has been reached
     * @throws IOException if there is a problem reading from the underlying stream.
     */
    @Nullable
    public String nextToken() throws IOException {
        // Empty fields come back as "", so "a,,b" yields "a", "", "b".
        if (eof) {
            return null;
        } else {
            appendToken();
            final String s = buffer.toString();
            buffer.delete(0, buffer.length());
            return s;
        }
    }

    /**
     * Append the next token to the buffer.
     *
     * @throws IOException if there is a problem reading from the input stream
     */
    private void appendToken() throws IOException {
        // escape is true while inside a quoted section, where column and row delimiters are kept
        // as data.
        boolean escape = false;

        while (!eof) {
            int c = reader.read();

            if (c == -1) {
                eof = true;
                lastTokenOnLine = true;
                break;
            }

            if (escape) {
                // Doubled-quote mode: a pair of quotes inside a quoted section is one literal
                // quote, and a single quote closes the section. For example, "a""b" reads as a"b.
                if (quoteStringEscape == quoteString) {
                    if (c == quoteString) {
                        final int c2 = reader.read();

                        if (c2 == quoteString) {
                            buffer.append(quoteString);
                        } else {
                            // -1 is not pushed back, since unread would store it as a character
                            // and it would be read back as data.
                            if (c2 != -1) {
                                reader.unread(c2);
                            }
                            escape = false;
                        }
                    } else {
                        buffer.append((char) c);
                    }
                } else {
                    if (c == quoteStringEscape) {
                        final int c2 = reader.read();

                        buffer.append((char) c2);
                    } else {
                        buffer.append((char) c);
                    }
                }
            } else {
                // A quote anywhere outside a quoted section opens one, and the quote itself is not
                // stored.
                if (c == quoteString) {
                    escape = true;
                } else {
                    // Only "\r\n" and "\n" are recognized as row delimiters. With any other value,
                    // rows end only at end of input.
                    if ("\r\n".equals(rowDelimiter) && c == '\r') {
                        final int c2 = reader.read();

                        if (c2 == '\n') {
                            lastTokenOnLine = true;
                            break;
                        } else {
                            // In "\r\n" mode, a lone '\r' is kept as data.
                            buffer.append((char) c);
                            if (c2 != -1) {
                                reader.unread(c2);
                            }
                        }
                    } else if ("\n".equals(rowDelimiter) && c == '\n') {
                        // One character of look-ahead means a newline at the very end of the input
                        // sets eof now. The next getTokens call then returns null instead of an
                        // extra [""] row.
                        final int c2 = reader.read();

                        if (c2 == -1) {
                            eof = true;
                        } else {
                            reader.unread(c2);
                        }
                        lastTokenOnLine = true;
                        break;
                    } else if (c == columnDelimiter) {
                        // The column delimiter ends the token but not the row.
                        lastTokenOnLine = false;
                        break;
                    } else {
                        buffer.append((char) c);
                    }
                }
            }
        }
    }

    /**
     * Closes the wrapped Reader. The Reader cannot be used again.
     *
     * @throws java.io.IOException if there is a problem closing the wrapped Reader.
     */
    @Override
    public void close() throws IOException {
        reader.close();
    }
}
