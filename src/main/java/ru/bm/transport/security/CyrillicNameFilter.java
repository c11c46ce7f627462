/*
 * Restricts a name field to Cyrillic letters and hyphens, with at most two spaces between two
 * parts of up to 50 characters each.
 */
package ru.bm.transport.security;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Фильтр для ввода имени
 */
public final class CyrillicNameFilter implements InputFilter
{
	// Имя
	Pattern namePattern = Pattern.compile("^([а-яА-ЯёЁъЪ-]){1,50}([ ]{0,2})([а-яА-ЯёЁъЪ-]){0,50}$");

	@Override
	public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		// Deletions and a lone space are let through unchecked. Any other input is accepted only
		// if the text it would produce still matches.
		if (source.length() <= 0 || source.toString().equals(" "))
			return null;
		
		String def = dest.subSequence(0, dstart).toString();
		String added = source.subSequence(start, end).toString();
		String after = dest.subSequence(dend, dest.length()).toString();

		String result = def + added + after;
		Matcher matcher = namePattern.matcher(result);
		// Returning "" drops the input; returning null keeps it as typed.
		if (!matcher.matches())
			return "";
		
		return null;
	}
}
