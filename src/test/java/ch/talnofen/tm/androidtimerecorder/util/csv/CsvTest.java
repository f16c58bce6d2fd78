/*
 * Round-trip tests for the CSV writer, reader and CSVHelper: how delimiters, quotes and line
 * breaks are quoted and escaped, which row ends each reader accepts, and how splitting keeps
 * commas inside braces together.
 */
package ch.talnofen.tm.androidtimerecorder.util.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import org.junit.Test;

public class CsvTest {

  @Test
  public void writtenRowsReadBackWithHeaderQuotesAndLineBreaks() throws Exception {
    StringWriter out = new StringWriter();
    CSVWriter writer = new CSVWriter(out);
    writer.setColumnDelimiter(";");
    writer.writeData("Project").writeData("Detail").writeData("Seconds").nextRow();
    writer.writeData("A;B").writeData("say \"hi\"\nsecond line").writeData(90).nextRow();
    writer.writeData(" padded").writeData("").writeData(3600L).nextRow();
    writer.flush();
    // Every row ends with CRLF. Only the fields holding the delimiter, quotes or a line break, or
    // a leading space, are quoted, and inner quotes are doubled. The empty string and the numbers
    // stay unquoted, and the bare \n inside a field is written as \r\n.
    assertEquals("Project;Detail;Seconds\r\n\"A;B\";\"say \"\"hi\"\"\r\nsecond line\";90\r\n\" padded\";;3600\r\n",
        out.toString());

    CSVReader reader = new CSVReader(new StringReader(out.toString()));
    reader.setColumnDelimiter(';');
    reader.setRowDelimiter("\r\n");
    assertEquals(Arrays.asList("Project", "Detail", "Seconds"), reader.getTokens());
    assertEquals(Arrays.asList("A;B", "say \"hi\"\r\nsecond line", "90"), reader.getTokens());
    assertEquals(Arrays.asList(" padded", "", "3600"), reader.getTokens());
    // After the final CRLF this reader still yields one row with a single empty token, and only
    // the call after that gives null.
    assertEquals(Arrays.asList(""), reader.getTokens());
    assertNull(reader.getTokens());
  }

  @Test
  public void helperSplitsAndJoinsCommaRows() {
    assertEquals("a,\"b,c\",\"d\"\"e\"", CSVHelper.join(Arrays.asList("a", "b,c", "d\"e")));
    assertEquals(Arrays.asList("a", "b,c", "d\"e"), CSVHelper.split("a,\"b,c\",\"d\"\"e\"\nnext"));
    assertEquals(Arrays.asList("a", "b", ""), CSVHelper.split("a,b,"));
    assertEquals("a,b;c", CSVHelper.join(Arrays.asList("a,b", "c"), ";"));
  }

  @Test
  public void variablesKeepTheirCommas() {
    assertEquals("{a,b},c", CSVHelper.joinConsiderVariables(Arrays.asList("{a,b}", "c")));
    assertEquals(Arrays.asList("{a,{b,c}}", "d"), CSVHelper.splitConsiderVariables("{a,{b,c}},d"));
    assertEquals(Arrays.asList(), CSVHelper.splitConsiderVariables(""));
  }

  @Test
  public void newlineRowsKeepCarriageReturnAndEndWithoutEmptyRow() throws Exception {
    CSVReader reader = CSVHelper.getCSVReader(new StringReader("x\r,\"y\nz\"\n1,2\n"));
    // CSVHelper's reader keeps a lone \r in the token and a quoted \n in the field. Unlike the
    // reader above, it yields no empty row after the trailing \n.
    assertEquals(Arrays.asList("x\r", "y\nz"), reader.getTokens());
    assertEquals(Arrays.asList("1", "2"), reader.getTokens());
    assertNull(reader.getTokens());
  }
}
