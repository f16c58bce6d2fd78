/*
 * Shows the app-private file log.txt in a scrolling text view, with menu items to delete the file
 * or send it. refillLogText reads the whole file line by line, sets the text, then posts a scroll
 * to the bottom. Any exception leaves the view empty. Clearing deletes the file and refills the
 * view, so the failed open shows an empty log. Sending shares the file's URI through an
 * ACTION_SEND_MULTIPLE intent and a chooser.
 */
package ch.talnofen.pbtm.androidtimerecorder.logging;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import ch.talnofen.pbtm.androidtimerecorder.R;
import ch.talnofen.pbtm.androidtimerecorder.util.IOUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class LogActivity extends Activity {

  private static final String LOG_TXT = "log.txt";

  private static final int MENU_CLEAR = Menu.FIRST;
  private static final int MENU_SEND_LOG = Menu.FIRST + 3;

  private @NotNull ScrollPane logScrollView;
  private @NotNull TextView logTextView;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.log_activity);

    logScrollView = (ScrollPane) findViewById(R.id.log_scroll_view);

    logTextView = (TextView) findViewById(R.id.log_text_view);
    logTextView.setTextSize(12);

    refillLogText();
  }

  private void refillLogText() {
    BufferedReader reader = null;
    try {
      // openFileInput throws FileNotFoundException when no log exists yet, and the catch below
      // turns that into empty text.
      reader = new BufferedReader(new InputStreamReader(openFileInput(LOG_TXT)));
      final StringBuilder sb = new StringBuilder(10000);

      String line;
      while ((line = reader.readLine()) != null) {
        // readLine strips line terminators, so each line gets '\n' again and the text ends with a
        // newline.
        sb.append(line).append('\n');
      }
      logTextView.setText(sb.toString());
      // The scroll is posted rather than run now, so it happens after the new text has been laid
      // out. The large y offset is used to reach the bottom.
      logTextView.post(new Runnable() {
        @Override
        public void run() {
          logScrollView.scrollTo(0, 999999);
        }
      });
    } catch (Exception e) {
      logTextView.setText("");
    } finally {
      // Runs whether reading worked or not. The reader is still null when opening failed.
      IOUtil.closeSilently(reader);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final @NotNull Menu menu) {
    super.onCreateOptionsMenu(menu);

    menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, R.string.menu_clear_log).setIcon(R.drawable.ic_menu_close_clear_cancel);
    menu.add(Menu.NONE, MENU_SEND_LOG, Menu.NONE, R.string.menu_send_log).setIcon(R.drawable.ic_menu_send);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final @NotNull MenuItem item) {
    switch (item.getItemId()) {
      case MENU_CLEAR:
        // The result of delete is ignored, and the refill that follows shows empty text once the
        // file is gone.
        getFileStreamPath(LOG_TXT).delete();
        refillLogText();
        return true;

      case MENU_SEND_LOG:
        sendLog();
        return true;

    }

    // Returns false for ids this activity did not add, so other handlers can process them.
    return false;
  }

  private void sendLog() {
    final Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_log_subject));
    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_log_message));
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});

    final ArrayList<Parcelable> uriList = new ArrayList<>();
    uriList.add(Uri.fromFile(getFileStreamPath(LOG_TXT)));
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

    startActivity(Intent.createChooser(intent, getString(R.string.menu_send_log)));
  }

}
