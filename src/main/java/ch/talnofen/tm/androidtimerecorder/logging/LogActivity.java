/*
 * Shows the in-memory log buffer kept by the Logger singleton in a scrolling text view, and shares
 * diagnostics by starting a send-chooser intent. On create, the screen fills the text from the
 * buffer. The menu clears the buffer, sends the log, or, when Logger.DEBUG is set, sends the
 * database. The static send methods first dump the buffer into files/logs/log.txt through
 * writeLogToFile, unless told to skip, and then attach a content URI together with a device-info
 * body. loadLogFromFile does the reverse on a background thread, reading that same file back into
 * the Logger.
 */
package ch.talnofen.tm.androidtimerecorder.logging;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderColors;
import ch.talnofen.tm.androidtimerecorder.sync.SyncUtil;
import ch.talnofen.tm.androidtimerecorder.util.Contract;
import ch.talnofen.tm.androidtimerecorder.util.IOUtil;
import ch.talnofen.tm.androidtimerecorder.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

public class LogActivity extends Activity {

  private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(LogActivity.class.getName());

  private static final String TAG = "LogActivity";

  /**
   * File name shared by writeLogToFile, sendLog and loadLogFromFile. All three resolve it under
   * files/logs, so changing it here moves the file for every path.
   */
  private static final String LOG_TXT = "log.txt";

  /**
   * Menu item ids. Menu.FIRST is 1, which gives 1, 4 and 5. onOptionsItemSelected matches these in
   * its switch, so each must stay distinct.
   */
  private final static int MENU_CLEAR = Menu.FIRST;
  private final static int MENU_SEND_LOG = Menu.FIRST + 3;

  private static final int MENU_SEND_DATABASE = Menu.FIRST + 4;

  private TextView logTextView;
  private ScrollPane logScrollView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Stores the creation time in a static field of TimeRecorderActivity. onStop resets it to 0,
    // so a non-zero value means this screen was created and has not yet stopped.
    TimeRecorderActivity.tsOnCreateLogActivity = System.currentTimeMillis();
    LOG.log(Level.INFO, "[STPRZ] - onCreate(): TimeRecorderActivity.tsOnCreateLogActivity = " + TimeRecorderActivity.tsOnCreateLogActivity);

    // The theme has to be set before setContentView inflates the layout, or the light style would
    // not reach these views.
    if (TimeRecorderColors.isLightThemeEnabled()) {
      setTheme(R.style.AppTheme_Light);
    }

    // getActionBar() returns null when the theme has no action bar. The resulting exception is
    // logged, and onCreate carries on with the layout.
    try {
      ActionBar actionBar = getActionBar();
      actionBar.setIcon(R.drawable.ic_launcher_appicon_round);
    } catch (Exception e) {
      Logger.error(TAG, "Fehler bei Setzen von Activity-Icon!", e);
    }

    setContentView(R.layout.log_activity);
    
    logScrollView = findViewById(R.id.log_scroll_view);

    logTextView = findViewById(R.id.log_text_view);
    logTextView.setTextSize(12);
    refillLogText();
  }

  @Override
  public void onStop() {
    super.onStop();

    TimeRecorderActivity.tsOnCreateLogActivity = 0L;
    LOG.log(Level.INFO, "[STPRZ] - onStop(): TimeRecorderActivity.tsOnCreateLogActivity = " + TimeRecorderActivity.tsOnCreateLogActivity);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Sets the suppress-sync-on-resume flag on the shared SyncUtil instance each time this screen
    // is destroyed.
    SyncUtil.getInstance().setSuppressSyncOnResume(true);
  }

  /**
   * Copies the Logger's buffered text into the view. An empty buffer leaves the view blank and
   * calls initLogging() on the Logger, and any exception also leaves it blank. Called from
   * onCreate and after the clear menu action.
   */
  private void refillLogText() {
    BufferedReader in = null;
    try {
      String logText = Logger.getInstance().getLogBufferValue();
      if (logText.isEmpty()) {
        logTextView.setText("");
        Logger.getInstance().initLogging();
      } else {
        logTextView.setText(logText);
      }
      // Posted so the scroll runs after the new text has been laid out. The large y offset aims
      // the pane at the end of the text, where the latest lines are.
      logTextView.post(new Runnable() {
        @Override
        public void run() {
          logScrollView.scrollTo(0, 999999);
        }
      });
    } catch (Exception e) {
      logTextView.setText("");
    } finally {
      IOUtil.closeSilently(in);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, R.string.menu_clear_log);
    menu.add(Menu.NONE, MENU_SEND_LOG, Menu.NONE, R.string.menu_send_log);

    // The database item is only offered when Logger.DEBUG is true. The clear and send-log items
    // are always added.
    if (Logger.DEBUG) {
      menu.add(Menu.NONE, MENU_SEND_DATABASE, Menu.NONE, R.string.menu_send_database);
    }
    return true;
  }

  /* Handles item selections */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for the three known ids. Any other id returns false so the platform can handle
    // it.
    switch (item.getItemId()) {
      case MENU_CLEAR:
        Logger.getInstance().clearLogBuffer();
        refillLogText();
        return true;
      case MENU_SEND_LOG:
        sendLog(this, getString(R.string.send_log_subject));
        return true;
      case MENU_SEND_DATABASE:
        sendDatabase(this, getString(R.string.send_database_subject), null, false);
        return true;
    }
    return false;
  }

  /**
   * Convenience overload that writes the log file first and adds no extra message.
   */
  public static void sendLog(final Activity activity, final String subject) {
    sendLog(activity, subject, null, false);
  }

  @SuppressWarnings("ConstantConditions")
  public static void sendLog(final Context context, final String subject, final String message, boolean skipWriteLogFile) {
    if (!skipWriteLogFile) {
      writeLogToFile(context);
    }

    StringBuilder bodyText = new StringBuilder();

    // The pattern separates date and time parts with dashes and underscores, so the stamp contains
    // no spaces or colons.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS");
    String nowAsISO = dateFormat.format(new Date());
    bodyText.append("Date: ").append(nowAsISO).append('\n');
    bodyText.append("Brand: ").append(Build.BRAND).append('\n');
    bodyText.append("Device: ").append(Build.DEVICE).append('\n');
    bodyText.append("Model: ").append(Build.MODEL).append('\n');
    bodyText.append("Id: ").append(Build.ID).append('\n');
    bodyText.append("Product: ").append(Build.PRODUCT).append('\n');
    bodyText.append("SDK: ").append(Build.VERSION.SDK).append('\n');

    bodyText.append("Release: ").append(Build.VERSION.RELEASE).append('\n');
    bodyText.append("Incremental: ").append(Build.VERSION.INCREMENTAL).append('\n');

    bodyText.append("GTT Version: ").append("3.2.42").append('\n');

    if (message != null) {
      bodyText.append('\n');
      bodyText.append('\n');
      bodyText.append(message);
    }

    // Same directory and file that writeLogToFile writes. The directory is created if absent, and
    // mkdir's result is ignored.
    File logFilePath = new File(context.getFilesDir(), "logs");
    if (!logFilePath.exists()) {
      //noinspection ResultOfMethodCallIgnored
      logFilePath.mkdir();
    }
    File logFileName = new File(logFilePath, LOG_TXT);

    // The authority must match the FileProvider declared in the app manifest, and the file must
    // lie in one of its configured paths. Otherwise getUriForFile throws IllegalArgumentException.
    Uri providerUri = FileProvider.getUriForFile(context, "ch.talnofen.pbtm.androidtimerecorder.fileprovider", logFileName);

    Intent i = new Intent(android.content.Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    i.putExtra(android.content.Intent.EXTRA_TEXT, bodyText.toString());
    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});

    i.putExtra(android.content.Intent.EXTRA_STREAM, providerUri);

    // Below KITKAT, read permission on the content URI is granted explicitly to every package the
    // query returns, so a receiver can open the attachment.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      Logger.info(TAG, "sendLog() - Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

      Intent intent = new Intent();
      intent.setType("text/plain");
      PackageManager pm = context.getPackageManager();
      List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

      for (ResolveInfo info : resInfo) {
        String packageName = Contract.asNotNull(info.activityInfo).packageName;

        context.grantUriPermission(packageName, providerUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      Logger.info(TAG, "sendLog() - Granted access to " + resInfo.size() + " packages");
    }

    Logger.error(TAG, "sendLog(): intent starting ...");
    context.startActivity(Intent.createChooser(i, context.getString(R.string.menu_send_log)));
    Logger.error(TAG, "sendLog(): intent started.");
  }

  private static final String DB_NAME = "time_recorder.db";

  /**
   * Builds the same body as sendLog but attaches the database file instead of the log. The
   * database's absolute path is appended to a content URI with the CachedFileProvider authority.
   * The log file is still written unless skipWriteLogFile is true, although it is not attached.
   */
  public static void sendDatabase(
      final Activity activity,
      final String subject,
      final String message,
      boolean skipWriteLogFile) {
    if (!skipWriteLogFile) {
      writeLogToFile(activity);
    }

    StringBuilder bodyText = new StringBuilder();

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS");
    String nowAsISO = dateFormat.format(new Date());
    bodyText.append("Date: ").append(nowAsISO).append('\n');
    bodyText.append("Brand: ").append(Build.BRAND).append('\n');
    bodyText.append("Device: ").append(Build.DEVICE).append('\n');
    bodyText.append("Model: ").append(Build.MODEL).append('\n');
    bodyText.append("Id: ").append(Build.ID).append('\n');
    bodyText.append("Product: ").append(Build.PRODUCT).append('\n');
    bodyText.append("SDK: ").append(Build.VERSION.SDK).append('\n');

    bodyText.append("Release: ").append(Build.VERSION.RELEASE).append('\n');
    bodyText.append("Incremental: ").append(Build.VERSION.INCREMENTAL).append('\n');

    bodyText.append("GTT Version: ").append("3.2.42").append('\n');

    if (message != null) {
      bodyText.append('\n');
      bodyText.append('\n');
      bodyText.append(message);
    }

    Intent i = new Intent(android.content.Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    i.putExtra(android.content.Intent.EXTRA_TEXT, bodyText.toString());
    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});

    Uri logFileUri = Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.CachedFileProvider");
    Uri dbUri = Uri.withAppendedPath(logFileUri, activity.getDatabasePath(DB_NAME).getAbsolutePath());
    i.putExtra(android.content.Intent.EXTRA_STREAM, dbUri);

    activity.startActivity(Intent.createChooser(i, activity.getString(R.string.menu_send_database)));
  }

  /**
   * Overwrites files/logs/log.txt with the Logger's current buffer as UTF-8. A FileOutputStream
   * opened without append truncates earlier content. Errors are printed and swallowed, so senders
   * go on to attach whatever file exists.
   */
  public static void writeLogToFile(Context context) {
    FileOutputStream fos = null;
    try {

      File logFilePath = new File(context.getFilesDir(), "logs");
      if (!logFilePath.exists()) {
        //noinspection ResultOfMethodCallIgnored
        logFilePath.mkdir();
      }

      File logFileName = new File(logFilePath, LOG_TXT);

      fos = new FileOutputStream(logFileName);
      OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos, "UTF-8");
      outputStreamWriter.write(Logger.getInstance().getLogBufferValue());

      // Closing the writer flushes its buffered bytes into fos. The finally block then closes fos
      // quietly, which also covers the path where an exception skipped this line.
      outputStreamWriter.close();
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      IOUtil.closeSilently(fos);
    }
  }

  /**
   * Reads files/logs/log.txt on a new thread, imports the text into the Logger and then calls
   * initLogging(). The method returns at once, so the import may not be done when the caller
   * continues. A missing file raises an exception that is printed and leaves the Logger untouched.
   */
  public static void loadLogFromFile(final Activity activity) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          File logFilePath = new File(activity.getFilesDir(), "logs");
          if (!logFilePath.exists()) {
            //noinspection ResultOfMethodCallIgnored
            logFilePath.mkdir();
          }

          File logFileName = new File(logFilePath, LOG_TXT);

          StringBuilder text = new StringBuilder();
          BufferedReader br = new BufferedReader(new FileReader(logFileName));
          String line;

          // readLine strips line terminators, so each line gets one '\n' back. A final line that
          // had none therefore gains a trailing newline.
          while ((line = br.readLine()) != null) {
            text.append(line);
            text.append("\n");
          }
          br.close();

          Logger.getInstance().importLog(text.toString());
          Logger.getInstance().initLogging();
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    }).start();
  }
}
