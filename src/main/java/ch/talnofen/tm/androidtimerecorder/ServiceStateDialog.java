/*
 * Dialog that shows the state of the sync subscription and shows itself at the end of its
 * constructor, so callers only construct it. The account email and last sync time come from the
 * activity's private preferences. The provider, renewal, expiration date and state come from the
 * SyncUtil singleton. A web subscription is checked before Google Play, and only the Google Play
 * case makes the provider and email rows clickable. When the sync service is not in use, the state
 * reads not subscribed and the four detail rows are hidden.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.auth.AuthorizationHelper;
import ch.talnofen.tm.androidtimerecorder.guide.ChangeSubscribtionActivity;
import ch.talnofen.tm.androidtimerecorder.sync.SyncUtil;

import java.text.DateFormat;
import java.util.Date;

public class ServiceStateDialog extends Dialog {

    private static final String TAG = "ExportDialog";
    private static final int PROJECTS_MAX_CHARACTERS_TO_SHOW = 100000;

    private TimeRecorderActivity timeRecorderActivity;

    private DateFormat dateFormatDate;

    private DateFormat dateFormatTime;

    public ServiceStateDialog(final TimeRecorderActivity activity) {
        super(activity);
        dateFormatDate = android.text.format.DateFormat.getDateFormat(activity);
        dateFormatTime = android.text.format.DateFormat.getTimeFormat(activity);

        timeRecorderActivity = activity;

        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.service_state_dialog);

        final Button closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // All four detail rows start visible; only the not-in-use branch below hides them again.
        final View synstateGoogleAccountsLayoutSelectAccount = findViewById(R.id.service_subscription_payment_provider);
        synstateGoogleAccountsLayoutSelectAccount.setVisibility(View.VISIBLE);

        final View synstateEmailLayoutSelectAccount = findViewById(R.id.service_email);
        synstateEmailLayoutSelectAccount.setVisibility(View.VISIBLE);

        final View synstateNextPayLayout = findViewById(R.id.service_exp_date);
        synstateNextPayLayout.setVisibility(View.VISIBLE);

        final View lastSyncLayout = findViewById(R.id.service_last_sync);
        lastSyncLayout.setVisibility(View.VISIBLE);

        final TextView synstateValue = findViewById(R.id.service_state_value);

        final TextView synstateSubscriptionPaymentProviderValue = findViewById(R.id.service_subscription_payment_provider_value);


        final TextView synstateEmailValue = findViewById(R.id.service_email_value);

        final TextView synstateExpDateTitle = findViewById(R.id.service_exp_date_title);
        final TextView synstateExpDateValue = findViewById(R.id.service_exp_date_value);

        final TextView synstateLastSyncValue = findViewById(R.id.service_last_sync_value);

        final SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

        // The defaults mean no account stored and never synced; a stored value of 0 is later shown
        // as -.
        final String emailAccountSyncService = sharedPref.getString("syncServiceSyncEmailAccount", "-");
        final String lastSyncServiceTS = sharedPref.getString("syncServicelastSyncTs", "0");

        String provider;
        // When both kinds are available the web branch wins, so the rows stay without click
        // handlers.
        if (SyncUtil.getInstance().isWebSubscriptionAvailable(activity)) {
            provider = getContext().getResources().getString(R.string.service_subscription_payment_provider_Stripe);
        } else if (SyncUtil.getInstance().isGooglePlaySubscriptionAvailable()) {
            provider = getContext().getResources().getString(R.string.service_subscription_payment_provider_GooglePlay);
            // A Google Play subscription is changed in the change-subscription screen; its sync email by picking
            // another account.
            synstateGoogleAccountsLayoutSelectAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result returns to the activity under CHANGE_SUBSCRIPTION_REQUEST_CODE.
                    activity.startActivityForResult(new Intent(activity, ChangeSubscribtionActivity.class),
                            TimeRecorderActivity.CHANGE_SUBSCRIPTION_REQUEST_CODE);
                }
            });
            synstateEmailLayoutSelectAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before account selection starts, and the current sync
                    // email is passed along.
                    dismiss();
                    AuthorizationHelper.getInstance().selectAccount(activity, AuthorizationHelper.SubscriptionType.ANDROID,
                            emailAccountSyncService);
                }
            });
        } else {
            // With neither subscription kind available, a question mark is shown as provider.
            provider = "?";
        }
        synstateSubscriptionPaymentProviderValue.setText(provider);

        // The date row is titled next payment if either subscription renews automatically, and
        // expiration date otherwise.
        if (SyncUtil.getInstance().isGooglePlaySubscriptionAutorenew() || SyncUtil.getInstance().isSubscriptionWebAutorenew()) {
            synstateExpDateTitle.setText(activity.getResources().getString(R.string.service_state_next_pay));
        } else {
            synstateExpDateTitle.setText(activity.getResources().getString(R.string.service_state_exp_date));
        }
        if (SyncUtil.getInstance().isSyncServiceInUse(activity)) {

            // The email is only filled in while the service is in use; the preference default -
            // shows when none is stored.
            synstateEmailValue.setText(emailAccountSyncService);


            // The expiration value is a string. Null shows ?. A value of 0 shows a hint to look in
            // Google Play when that subscription exists, and ? otherwise. Any other value is read
            // as epoch milliseconds and shown in the locale's date format.
            String nextPayTS = SyncUtil.getInstance().getSubscriptionExpirationDate();
            if (nextPayTS != null) {
                if (nextPayTS.equals("0")) {
                    if (SyncUtil.getInstance().isGooglePlaySubscriptionAvailable()) {
                        synstateExpDateValue.setText(activity.getResources().getString(R.string.service_see_in_GooglePlay));
                    } else {
                        synstateExpDateValue.setText("?");
                    }
                } else {
                    DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
                    synstateExpDateValue.setText(dateFormat.format(Long.parseLong(nextPayTS)));
                }

            } else {
                synstateExpDateValue.setText("?");
            }

            // For a web subscription, ACTIVE, UNPAID and CANCELLED map to their texts and anything
            // else to ?; for Google Play only the auto-renew flag decides between subscribed and
            // canceled.
            if (SyncUtil.getInstance().isWebSubscriptionAvailable(activity)) {
                if (SyncUtil.getInstance().getSubscriptionWebState() == SyncUtil.SubscriptionWebState.ACTIVE) {
                    synstateValue.setText(activity.getResources().getString(R.string.service_state_subscribed));
                } else if (SyncUtil.getInstance().getSubscriptionWebState() == SyncUtil.SubscriptionWebState.UNPAID) {
                    synstateValue.setText(activity.getResources().getString(R.string.service_state_unpaid));
                } else if (SyncUtil.getInstance().getSubscriptionWebState() == SyncUtil.SubscriptionWebState.CANCELLED) {
                    synstateValue.setText(activity.getResources().getString(R.string.service_state_subscription_canceled));
                } else {
                    synstateValue.setText("?");
                }
            } else {
                if (SyncUtil.getInstance().isGooglePlaySubscriptionAutorenew()) {
                    synstateValue.setText(activity.getResources().getString(R.string.service_state_subscribed));
                } else {
                    synstateValue.setText(activity.getResources().getString(R.string.service_state_subscription_canceled));
                }
            }

            dateFormatDate = android.text.format.DateFormat.getDateFormat(activity);
            dateFormatTime = android.text.format.DateFormat.getTimeFormat(activity);

            // A stored 0 shows -; any other value is parsed as epoch milliseconds and shown as the
            // locale date, a space and the locale time.
            synstateLastSyncValue.setText(!lastSyncServiceTS.equals("0") ? dateFormatDate.format(new Date(Long.parseLong(lastSyncServiceTS))) + " " +
                    dateFormatTime.format(new Date(Long.parseLong(lastSyncServiceTS))) : "-");


        } else {
            synstateValue.setText(activity.getResources().getString(R.string.service_state_not_subscribed));
            synstateGoogleAccountsLayoutSelectAccount.setVisibility(View.GONE);
            synstateEmailLayoutSelectAccount.setVisibility(View.GONE);
            synstateNextPayLayout.setVisibility(View.GONE);
            lastSyncLayout.setVisibility(View.GONE);
        }

        show();
    }

}
