/*
 * Splits text at newlines, then cuts each line into chunks no wider than maxWidth as measured by
 * the given TextPaint; empty lines stay as empty entries. One shared, stateless instance is
 * returned by getInstance.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TextUtils
{

	private static TextUtils instance = new TextUtils();

	private static final Pattern NEWLINE = Pattern.compile("\n");

	public static TextUtils getInstance()
	{
		return instance;
	}

	public List<String> getWrappedTextLines(final String text, final float maxWidth, final TextPaint textPaint)
	{
		// Pattern.split drops trailing empty strings, so "a\n\n" yields only "a", while "" yields
		// one empty line.
		String[] lines = NEWLINE.split(text);

		List<String> result = new ArrayList<String>();

		for (String line : lines)
		{
			if (!line.isEmpty())
			{
				int i = 0;
				while (i < line.length())
				{
					// Measures forward from i; each chunk takes as many characters as fit within
					// maxWidth, and always at least one.
					int lengthToBreakAt = Math.max(1, textPaint.breakText(line, i, line.length(), true, maxWidth, null));
					result.add(line.substring(i, i + lengthToBreakAt));
					i += lengthToBreakAt;
				}
			}
			else
			{
				result.add(line);
			}
		}

		return result;
	}

}
