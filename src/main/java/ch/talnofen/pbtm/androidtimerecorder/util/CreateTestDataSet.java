/*
 * Prints to standard output a CSV sample of work entries spanning about the last 360 days. main
 * sets a comma delimiter and calls generateProject once per project, with flags for weekdays,
 * weekends and evenings only. generateProject steps one day at a time from the start until it
 * passes the end and writes rows of project, random task, an empty third column, start time and
 * end time. getDate builds each time from the base date plus a day offset. Each generateProject
 * call starts its own Random from the same fixed seed.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import ch.talnofen.pbtm.androidtimerecorder.util.csv.CSVWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

public class CreateTestDataSet {

    /**
     * A single shared formatter with minute precision in the default time zone.
     */
    @NotNull
    private static final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static void main(String... args) throws IOException {
        // 31104000 seconds is 360 days, and the 1000L makes the millisecond product long, so it
        // cannot overflow int.
        Date from = new Date(System.currentTimeMillis() - 31104000 * 1000L);
        Date to = new Date();

        StringWriter stringWriter = new StringWriter();
        CSVWriter csvWriter = new CSVWriter(stringWriter);

        // The delimiter is set before the first writeData so every row uses commas.
        csvWriter.setColumnDelimiter(",");

        // Administration gets weekday evening rows; the next call gives Project 0815 full-day
        // weekend rows, and the call after gives Project 4711 full-day weekday rows.
        generateProject(csvWriter, "Administration", new String[]{"Documentation", "Billing", "Acquisition"}, from, to,
                true, false, true);

        generateProject(csvWriter, "Project 0815", new String[]{"Travel", "Working", "Installation"}, from, to,
                false, true, false);

        generateProject(csvWriter, "Project 4711", new String[]{"Meeting", "Analysis", "Delivery"}, from, to,
                true, false, false);

        csvWriter.close();

        System.out.println(stringWriter.toString());
    }

    public static void generateProject(@NotNull CSVWriter csvWriter, @NotNull String project, @NotNull String[] tasks,
            Date from, @NotNull Date end, boolean weekdays, boolean weekends, boolean onlyEvenings)
            throws IOException {
        Date baseDate = from;
        // The fixed seed makes the task and minute draws the same sequence on every call.
        Random rand = new Random(1234L);
        // The bound is never the real limit; the loop ends through the break once a day passes the
        // end.
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            Calendar cal = Calendar.getInstance();

            // Example: i = 2 gives the base instant plus 172,800,000 ms, which is used only for
            // the end check and the weekday.
            long millis = baseDate.getTime() + i * 24 * 60 * 60 * 1000L;
            // A day is still written while its instant, at the base time of day, is at or before
            // the end.
            if (millis > end.getTime()) {
                break;
            }
            cal.setTimeInMillis(millis);
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

            // Weekdays are Monday to Friday, meaning any day that is neither Saturday nor Sunday.
            if (weekdays && (dayOfWeek != Calendar.SUNDAY && dayOfWeek != Calendar.SATURDAY)) {
                // Evening entry: start 19:00 and end 22:00, each shifted by -30 to +29 minutes; a
                // draw of -10 gives 18:50, because the lenient calendar rolls a negative minute
                // back into the previous hour.
                if (onlyEvenings) {
                    csvWriter.writeData(project)
                            .writeData(tasks[rand.nextInt(tasks.length)])
                            .writeData("")
                            .writeData(DF.format(getDate(baseDate, i, 19, rand.nextInt(60) - 30)))
                            .writeData(DF.format(getDate(baseDate, i, 22, rand.nextInt(60) - 30)))
                            .nextRow();
                } else {
                    // Full day: a morning row from 07:00 (±30 minutes) to 11:30, then an afternoon
                    // row from 12:00 to 16:00 shifted by -60 to +59 minutes, so a draw of -45 ends
                    // at 15:15.
                    csvWriter.writeData(project)
                            .writeData(tasks[rand.nextInt(tasks.length)])
                            .writeData("")
                            .writeData(DF.format(getDate(baseDate, i, 7, rand.nextInt(60) - 30)))
                            .writeData(DF.format(getDate(baseDate, i, 11, 30)))
                            .nextRow();

                    csvWriter.writeData(project)
                            .writeData(tasks[rand.nextInt(tasks.length)])
                            .writeData("")
                            .writeData(DF.format(getDate(baseDate, i, 12, 0)))
                            .writeData(DF.format(getDate(baseDate, i, 16, rand.nextInt(120) - 60)))
                            .nextRow();
                }
            }

            // Same row shapes as the weekday branch, applied to Saturday and Sunday.
            if (weekends && (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY)) {
                if (onlyEvenings) {
                    csvWriter.writeData(project)
                            .writeData(tasks[rand.nextInt(tasks.length)])
                            .writeData("")
                            .writeData(DF.format(getDate(baseDate, i, 19, rand.nextInt(60) - 30)))
                            .writeData(DF.format(getDate(baseDate, i, 22, rand.nextInt(60) - 30)))
                            .nextRow();
                } else {
                    csvWriter.writeData(project)
                            .writeData(tasks[rand.nextInt(tasks.length)])
                            .writeData("")
                            .writeData(DF.format(getDate(baseDate, i, 7, rand.nextInt(60) - 30)))
                            .writeData(DF.format(getDate(baseDate, i, 11, 30)))
                            .nextRow();

                    csvWriter.writeData(project)
                            .writeData(tasks[rand.nextInt(tasks.length)])
                            .writeData("")
                            .writeData(DF.format(getDate(baseDate, i, 12, 0)))
                            .writeData(DF.format(getDate(baseDate, i, 16, rand.nextInt(120) - 60)))
                            .nextRow();
                }
            }
        }
    }

    /**
     * Adds calendar days rather than fixed milliseconds, then sets hour and minute with seconds
     * and millis zeroed; the calendar is lenient by default, so a minute outside 0–59 carries into
     * the neighbouring hour.
     */
    private static Date getDate(@NotNull Date baseDate, int daysOffset, int hour, int minute) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(baseDate.getTime());
        cal.add(Calendar.DAY_OF_MONTH, daysOffset);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
