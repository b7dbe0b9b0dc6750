package com.almetix.app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateValidator {

	private final String first;
	private final String second;

	public DateValidator()
	{
		first="";
		second="";
	}

	/**
	 * A due date ("yyyy-M-d", as the date picker gives it) is valid from today up to ten months
	 * ahead.
	 */
	public boolean isValidDueDate(String date) throws ParseException
	{
		Date due = parse(date);
		Calendar latest = today();
		latest.add(Calendar.MONTH, 10);
		// today() is local midnight, so any date equal to today passes. The upper bound is the
		// same day of the month ten months on, and that day is included.
		return !due.before(today().getTime()) && !due.after(latest.getTime());
	}

	/**
	 * A child's date of birth ("yyyy-M-d") is valid up to today.
	 */
	public boolean isValidDob(String date) throws ParseException
	{
		return !parse(date).after(today().getTime());
	}

	private static Date parse(String date) throws ParseException
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d", Locale.US);
		// Non-lenient parsing rejects values such as month 13 instead of rolling them into the
		// next year; zero-padded parts like "05" still parse.
		format.setLenient(false);
		return format.parse(date);
	}

	private static Calendar today()
	{
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today;
	}
}
