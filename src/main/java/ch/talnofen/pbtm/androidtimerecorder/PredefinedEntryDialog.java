/*
 * Shows a dialog that lists the predefined entries of one type (pause or fix entry). Tapping an
 * entry hands it to the callback and closes the dialog. The constructor builds the views and calls
 * updateList. updateList filters DataMediator's shared list, sorts the result and rebuilds the
 * adapter and click listeners. It runs again after a delete from the long-press menu and whenever
 * the edit or new-entry dialogs call back. The static helpers take the owning dialog so they can
 * refresh it.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ch.talnofen.pbtm.androidtimerecorder.model.PredefinedEntry;
import ch.talnofen.pbtm.androidtimerecorder.model.PredefinedEntryType;
import ch.talnofen.pbtm.androidtimerecorder.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class PredefinedEntryDialog extends Dialog {

    private static final String TAG = "PredefinedEntryDialog";
    private Context context;
    /**
     * Only entries of this type are listed. It also picks the texts for the new button and the
     * empty-list message.
     */
    private PredefinedEntryType predefinedEntryType;
    private ListView listView;
    /**
     * Receives the tapped entry from the item click, just before the dialog is dismissed.
     */
    private PredefinedEntryCallback predefinedEntryCallback;

    public PredefinedEntryDialog(Context context, String titleText, final PredefinedEntryType predefinedEntryType, PredefinedEntryCallback predefinedEntryCallback) {
        super(context);

        this.context = context;
        this.predefinedEntryType = predefinedEntryType;
        this.predefinedEntryCallback = predefinedEntryCallback;

        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.predefined_entry_dialog);

        TextView title = (TextView) findViewById(R.id.alertTitle);
        title.setText(titleText);

        listView = (ListView) findViewById(R.id.list);
        // The cache colour hint is cleared so the white background set next also shows while
        // scrolling.
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setBackgroundColor(Color.WHITE);

        // Must follow the assignment of listView, because updateList configures that view.
        updateList();

        Button newButton = (Button) findViewById(R.id.new_button);
        newButton.setText(predefinedEntryType == PredefinedEntryType.PAUSE ? R.string.new_pause : R.string.new_fix_entry);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewPredefinedEntryDialog(context, PredefinedEntryDialog.this, predefinedEntryType);
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Rebuilds the whole list from the shared in-memory entries each time. Only entries whose type
     * equals predefinedEntryType are kept, in the list's existing order.
     */
    private void updateList() {
        final ArrayList<PredefinedEntry> predefinedEntries = DataMediator.INSTANCE.getPredefinedEntries();
        final ArrayList<PredefinedEntry> predefinedEntriesOfType = new ArrayList<PredefinedEntry>();

        for (final PredefinedEntry predefinedEntry : predefinedEntries) {
            if (predefinedEntry.getPredefinedEntryType() == predefinedEntryType) {
                predefinedEntriesOfType.add(predefinedEntry);
            }
        }

        Logger.info(TAG, "updateList predefinedEntriesOfType = " + predefinedEntriesOfType);

        // Uses PredefinedEntry's natural ordering. Positions from the click listeners index into
        // this sorted list.
        Collections.sort(predefinedEntriesOfType);

        final TextView textView = (TextView) findViewById(R.id.no_predefined_entry_text);
        // With no matching entries, the "none found" text is shown and the list is hidden.
        // Otherwise the reverse applies.
        final boolean mustShowFirstPredefinedEntryText = predefinedEntriesOfType.isEmpty();
        textView.setVisibility(mustShowFirstPredefinedEntryText ? View.VISIBLE : View.GONE);
        textView.setText(predefinedEntryType == PredefinedEntryType.PAUSE ? R.string.no_pause_found : R.string.no_fix_entry_found);

        listView.setVisibility(mustShowFirstPredefinedEntryText ? View.GONE : View.VISIBLE);

        // Each call replaces the adapter and listeners, so they always capture the newest filtered
        // list.
        listView.setAdapter(new ArrayAdapter<PredefinedEntry>(context, android.R.layout.simple_list_item_1, predefinedEntriesOfType) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // reuse view
                if (convertView == null) {
                    // Inflated without a parent and coloured black once, when the view is created.
                    // Recycled views keep that colour, so only the text is reset.
                    convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                    ((TextView) convertView.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                }

                // set item content in view
                TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
                // Shows the interval text instead of the entry's toString.
                textView.setText(predefinedEntriesOfType.get(position).getHumanReadableInterval());

                return convertView;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches predefinedEntriesOfType, the same list that backs the
                // adapter.
                PredefinedEntry predefinedEntry = predefinedEntriesOfType.get(position);
                predefinedEntryCallback.commit(predefinedEntry);
                dismiss();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showContextMenu(context, PredefinedEntryDialog.this, predefinedEntriesOfType.get(position));
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
    }

    /**
     * Offers two actions for one entry: index 0 edits it, index 1 deletes it.
     */
    public static void showContextMenu(@NotNull final Context context, @NotNull final PredefinedEntryDialog predefinedEntryDialog, @NotNull final PredefinedEntry predefinedEntry) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final String[] items = new String[]{
                context.getResources().getString(predefinedEntry.getPredefinedEntryType() == PredefinedEntryType.PAUSE ? R.string.edit_pause : R.string.edit_fix_entry),
                context.getResources().getString(R.string.delete)};
        // A one-element holder lets the item listener, created before the dialog exists, dismiss
        // it. It is filled in before show(), so it is set by the time any click arrives.
        @SuppressWarnings("prefer_integral_object_array") final AlertDialog[] alertDialogs = {null};
        dialogBuilder.setTitle(R.string.option_menu_title);
        dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {

                    // The list is not refreshed here. That happens when the edit dialog calls
                    // back.
                    showEditPredefinedEntryDialog(context, predefinedEntry, predefinedEntryDialog);

                    alertDialogs[0].dismiss();
                } else if (which == 1) {
                    // Deletes the stored row by its _id, passed as a string selection argument.
                    context.getContentResolver().delete(TimeRecorderProvider.PredefinedEntry.CONTENT_URI, "_id=?", new String[]{predefinedEntry.getPredefinedEntryId() + ""});

                    // Also removes the entry from the shared in-memory list, because updateList
                    // reads from that list rather than from the provider.
                    DataMediator.INSTANCE.getPredefinedEntries().remove(predefinedEntry);

                    alertDialogs[0].dismiss();

                    predefinedEntryDialog.updateList();
                }
            }
        });
        alertDialogs[0] = dialogBuilder.create();
        alertDialogs[0].show();
    }

    /**
     * Chooses the title from the entry's own type. It refreshes the owning dialog's list whenever
     * the edit dialog invokes the listener.
     */
    public static void showEditPredefinedEntryDialog(final Context context, @NotNull final PredefinedEntry predefinedEntry, @NotNull final PredefinedEntryDialog predefinedEntryDialog) {
        String title = context.getResources().getString(predefinedEntry.getPredefinedEntryType() == PredefinedEntryType.PAUSE ? R.string.edit_pause_title : R.string.edit_fix_entry_title);
        EditPredefinedEntryDialog dialog = new EditPredefinedEntryDialog(context, predefinedEntry, title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                predefinedEntryDialog.updateList();
            }
        });
        dialog.showEditDialog();
    }

    public static void showNewPredefinedEntryDialog(final Context context, @NotNull final PredefinedEntryDialog predefinedEntryDialog, final PredefinedEntryType predefinedEntryType) {
        // Builds a fresh PredefinedEntry from fixed constructor values and the requested type, and
        // opens it in the same edit dialog used for editing.
        final PredefinedEntry predefinedEntry = new PredefinedEntry(-1L, 32400000L, 36000000L, predefinedEntryType);
        String title = context.getResources().getString(predefinedEntryType == PredefinedEntryType.PAUSE ? R.string.new_pause_title : R.string.new_fix_entry_title);
        EditPredefinedEntryDialog dialog = new EditPredefinedEntryDialog(context, predefinedEntry, title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                predefinedEntryDialog.updateList();
            }
        });
        dialog.showEditDialog();
    }

    /**
     * Implemented by the caller to receive the entry the user picked.
     */
    public interface PredefinedEntryCallback {
        void commit(PredefinedEntry predefinedEntry);
    }
}
