/*
 * Prints to standard output a comma-separated CSV of generated time records covering each day from
 * about 360 days ago to now, for three fixed projects. main builds the writer and calls
 * generateProject once per project. generateProject steps through the days and picks rows by
 * weekday and flags, and getDate turns a day offset plus hour and minute into a timestamp. All
 * output is collected in a StringWriter and printed only after the writer is closed.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import ch.talnofen.tm.androidtimerecorder.util.csv.CSVWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

public class CreateTestDataSet {

    private static final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static void main(String[] args) throws IOException {

        // Rows start about 360 days before now.
        Date startDate = new Date(System.currentTimeMillis() - 360 * DateUtil.MILLIS_PER_DAY);
        Date endDate = new Date();

        StringWriter w = new StringWriter();
        CSVWriter f = new CSVWriter(w);
        f.setColumnDelimiter(",");

        generateProject(f, "Administration", new String[]{"Documentation", "Billing", "Acquisition"}, startDate, endDate, true, false, true);
        generateProject(f, "Project 0815", new String[]{"Travel", "Working", "Installation"}, startDate, endDate, false, true, false);
        generateProject(f, "Project 4711", new String[]{"Meeting", "Analysis", "Delivery"}, startDate, endDate, true, false, false);

        f.close();

        System.out.println(w.toString());
    }

    public static void generateProject(CSVWriter w, String projectName, String names[],
            Date startDate, Date endDate,
            boolean vacation, boolean homeOffice, boolean changePauseAndTitle) throws IOException {

        // The same fixed seed on each call gives every project the same random sequence, so the
        // output is reproducible for a given start date.
        Random r = new Random(1234L);

        // The upper bound is only nominal; the loop ends at the break below, once a day lies past
        // endDate.
        for (int day = 0; day < Integer.MAX_VALUE; day++) {

            Calendar c = Calendar.getInstance();
            long dayTime = startDate.getTime() + day * 24 * 60 * 60 * 1000L;

            if (dayTime > endDate.getTime()) {
                break; //for
            }

            c.setTimeInMillis(dayTime);
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            // vacation adds rows on weekdays and homeOffice adds rows on weekends; the two checks
            // are independent, so both may apply.
            if (vacation) {
                if (dayOfWeek != Calendar.SUNDAY && dayOfWeek != Calendar.SATURDAY) {
                    if (!changePauseAndTitle) {
                        // Each row holds the project, a random name, an empty column, the start
                        // and the end. Without changePauseAndTitle a day gets a morning row from
                        // 6:30–7:29 to 11:30 and an afternoon row from 12:00 to 15:00–16:59.
                        w.writeData(projectName).writeData(names[r.nextInt(names.length)]).writeData("").writeData(DF.format(getDate(startDate, day, 7, r.nextInt(60) - 30))).writeData(DF.format(getDate(startDate, day, 11, 30))).nextRow();
                        w.writeData(projectName).writeData(names[r.nextInt(names.length)]).writeData("").writeData(DF.format(getDate(startDate, day, 12, 0))).writeData(DF.format(getDate(startDate, day, 16, r.nextInt(120) - 60))).nextRow();
                    } else {
                        // Otherwise a single evening row runs from 18:30–19:29 to 21:30–22:29.
                        w.writeData(projectName).writeData(names[r.nextInt(names.length)]).writeData("").writeData(DF.format(getDate(startDate, day, 19, r.nextInt(60) - 30))).writeData(DF.format(getDate(startDate, day, 22, r.nextInt(60) - 30))).nextRow();
                    }
                }
            }
            if (homeOffice) {
                if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
                    if (!changePauseAndTitle) {
                        w.writeData(projectName).writeData(names[r.nextInt(names.length)]).writeData("").writeData(DF.format(getDate(startDate, day, 7, r.nextInt(60) - 30))).writeData(DF.format(getDate(startDate, day, 11, 30))).nextRow();
                        w.writeData(projectName).writeData(names[r.nextInt(names.length)]).writeData("").writeData(DF.format(getDate(startDate, day, 12, 0))).writeData(DF.format(getDate(startDate, day, 16, r.nextInt(120) - 60))).nextRow();
                    } else {
                        w.writeData(projectName).writeData(names[r.nextInt(names.length)]).writeData("").writeData(DF.format(getDate(startDate, day, 19, r.nextInt(60) - 30))).writeData(DF.format(getDate(startDate, day, 22, r.nextInt(60) - 30))).nextRow();
                    }
                }
            }
        }
    }

    private static Date getDate(Date startDate, int day, int hour, int minute) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(startDate.getTime());
        cal.add(Calendar.DATE, day);
        // A negative minute rolls back under the default lenient calendar: hour 7 with minute -30
        // gives 6:30.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
