/*
 * Shows a dialog that lists the UTC offsets in use at a given date and reports the one the user
 * taps. show groups the available time zone IDs by their offset at that date in a map, optionally
 * filtered by a list the caller passes. The offsets are sorted into one list that is shared by the
 * adapter, the click handler and the initial scroll position. Each row shows the offset text
 * followed by the zone IDs that have it, with the device's default zone first.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ZoneTimeDialog
{
	public interface SelectionCallback
	{
		void setSelectedTimeZoneOffset(int anOffsetInMillis);
	}

	/**
	 * aDate matters because offsets include daylight saving time, so the same zone can fall under
	 * different offsets on different dates. A null aTimeZoneIdList means all available zones are
	 * listed.
	 */
	public void show(Context context, Date aDate, List<String> aTimeZoneIdList,
	                 final SelectionCallback aSelectionCallback)
	{
		final Map<Integer, List<String>> mapTimeZoneOffsets = new Hashtable<Integer, List<String>>();

		final int currentOffset = TimeZone.getDefault().getOffset(aDate.getTime());
		final String currentTimeZoneID = TimeZone.getDefault().getID();
		for (String currentStringTimeZone : TimeZone.getAvailableIDs())
		{
			if (aTimeZoneIdList == null || aTimeZoneIdList.contains(currentStringTimeZone))
			{
				// getOffset returns milliseconds, so the map keys and the value passed to the
				// callback are offsets in milliseconds, e.g. 3600000 for one hour ahead of UTC.
				Integer currentOffsetSeconds = new Integer(TimeZone.getTimeZone(currentStringTimeZone).getOffset(aDate.getTime()));
				List<String> list = mapTimeZoneOffsets.get(currentOffsetSeconds);
				if (list == null)
				{
					list = new ArrayList<String>();
					mapTimeZoneOffsets.put(currentOffsetSeconds, list);
				}
				list.add(currentStringTimeZone);
			}
		}

		Set<Integer> currentSetOffsets = mapTimeZoneOffsets.keySet();
		final List<Integer> sortedListAvailableOffets = new ArrayList<Integer>(currentSetOffsets);
		// Sorts in ascending numeric order, e.g. -18000000 before 0 before 3600000. The list
		// positions used below depend on this order.
		Collections.sort(sortedListAvailableOffets, new Comparator<Integer>()
		{
			public int compare(Integer o1, Integer o2)
			{
				return o1.compareTo(o2);
			}
		});

		// The result is -1 when the filter list excluded every zone with the default zone's offset
		// at aDate, and then no initial scroll is done.
		int initialSelectedPosition = sortedListAvailableOffets.indexOf(new Integer(currentOffset));

		// Both the close button and cancelling only dismiss the dialog, so no offset is reported
		// unless a row is tapped.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}
		).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
			}
		});

		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = layoutInflater.inflate(R.layout.timezone_list_header, null);
		final TextView selectTimeZoneHintTextView = headerView.findViewById(R.id.select_timezone_hint);
		selectTimeZoneHintTextView.setMovementMethod(LinkMovementMethod.getInstance());

		String dateString = DateFormat.getMediumDateFormat(context).format(aDate);
		Calendar localCalendar = Calendar.getInstance();
		localCalendar.setTime(aDate);


		// The hint resource is rendered as HTML with {0} replaced by the formatted date and
		// FOREGROUND_COLOR by the link color. The LinkMovementMethod set above makes its links
		// respond to taps.
		selectTimeZoneHintTextView.setText(Html.fromHtml(context.getResources().getString(R.string.select_timezone_hint)
				.replace("{0}", dateString)
				.replace("FOREGROUND_COLOR", TimeRecorderColors.getInfoActivityHtmlContentLinkColor())));

		builder.setCustomTitle(headerView);

		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(context, R.layout.timezone_list_item, sortedListAvailableOffets)
		{
			public View getView(int position, View convertView, ViewGroup parent)
			{
				Integer currentOffset = sortedListAvailableOffets.get(position);
				View currentView = convertView;
				if (currentView == null)
				{
					currentView = layoutInflater.inflate(R.layout.timezone_list_item, parent, false);
				}

				TextView offsetTextView = currentView.findViewById(R.id.itemTextOffsetTitle);
				offsetTextView.setText(DateUtil.getTimeZoneText(currentOffset));

				TextView offsetDetailsTextView = currentView.findViewById(R.id.itemTextOffsetSummary);
				String detailsText = "";
				// Each ID is appended with a newline, except the default zone, which is prepended
				// so it appears at the top of the row's details.
				for (String currentTimeZone : mapTimeZoneOffsets.get(currentOffset))
				{
					// the current time zone is listed first
					if (currentTimeZone.equals(currentTimeZoneID))
					{
						detailsText = currentTimeZone + "\n" + detailsText;
					}
					else
					{
						detailsText += currentTimeZone + "\n";
					}
				}
				offsetDetailsTextView.setText(detailsText);

				return currentView;
			}
		};
		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// which is the tapped row's position, and it indexes the same sorted list the
				// adapter displays.
				int offsetCode = sortedListAvailableOffets.get(which);
				aSelectionCallback.setSelectedTimeZoneOffset(offsetCode);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		if (initialSelectedPosition != -1)
		{
			// Scrolls the list so that the row for the device's current offset is shown at the
			// start.
			alert.getListView().setSelection(initialSelectedPosition);
		}

		// The title divider is looked up by resource name, and getIdentifier returns 0 when no
		// such resource exists. The null check covers a dialog without such a view.
		int dividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
		View divider = alert.findViewById(dividerId);
		if (divider != null)
		{
			divider.setVisibility(View.GONE);
		}
	}
}
