/*
 * Shows a title-less dialog with a domain's name, its admin info and a note on whether the domain
 * still syncs. The constructor fills every view and calls show itself, so creating an instance is
 * all a caller does.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;

public class DomainInfoDialog extends Dialog {

  public DomainInfoDialog(final Context context, Domain domain) {
    super(context);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.domain_info_dialog);

    final Button closeButton = findViewById(R.id.close_button);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });

    ((TextView) findViewById(R.id.domain_name_value)).setText(domain.getName());
    // A missing value shows as "?".
    String adminInfo = domain.getAdminInfo();
    if (adminInfo == null) {
      adminInfo = "?";
    }
    // Each ';'-separated part goes on its own line through HTML line breaks, so any markup inside
    // the admin text is rendered as HTML too.
    final String[] parts = adminInfo.split(";");

    StringBuilder sb = new StringBuilder();
    for (String part : parts) {
      sb.append(part);
      sb.append("<br>");
    }
    ((TextView) findViewById(R.id.domain_admin_value)).setText(Html.fromHtml(sb.toString()));

    TextView domainNoteValue = findViewById(R.id.domain_note_value);
    // Only NO_SYNC_DELETED gets the inactive note; every other sync state shows the active one.
    if (domain.getSyncState() == SyncState.NO_SYNC_DELETED) {
      domainNoteValue.setText(context.getResources().getString(R.string.domain_sync_note_value_inactive_deleted));
    } else {
      domainNoteValue.setText(context.getResources().getString(R.string.domain_sync_note_value_active));
    }

    show();
  }
}
