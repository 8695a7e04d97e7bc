/*
 * Holds one date's blood glucose readings for seven slots (before and after each meal, plus before
 * sleep) and a memo, all as strings. The four constructors differ in how absent readings are
 * filled: the date-only one uses empty strings, while both constructors taking isGraphType use
 * "0". The flag is stored but has no getter in this class.
 */
package rensavik.mobile.hospital.library.control;

import android.text.TextUtils;

public class S01GlucoseData {
	private final String date;
	private final String memo;
	private final String beforeBreakfast;
	private final String afterBreakfast;
	private final String beforeLunch;
	private final String afterLunch;
	private final String beforeDinner;
	private final String afterDinner;
	private final String beforeSleep;
	
	/**
	 * Stays false unless one of the two constructors taking the flag is used.
	 */
	private boolean isGraphType;
	
	/**
	 * Blank entry for a date: every reading and the memo are empty strings.
	 */
	public S01GlucoseData(String date) {
		this.date = date;
		this.memo = "";
		this.beforeBreakfast = "";
		this.afterBreakfast = "";
		this.beforeLunch = "";
		this.afterLunch = "";
		this.beforeDinner = "";
		this.afterDinner = "";
		this.beforeSleep = "";
	}
	
	/**
	 * Stores every argument as given, including null or empty readings, with no substitution.
	 */
	public S01GlucoseData(String date, String beforeBreakfast, String afterBreakfast, String beforeLunch, String afterLunch, String beforeDinner, String afterDinner, String beforeSleep, String memo) {
	    this.date = date;
	    this.memo = memo;
	    this.beforeBreakfast = beforeBreakfast;
	    this.afterBreakfast = afterBreakfast;
	    this.beforeLunch = beforeLunch;
	    this.afterLunch = afterLunch;
	    this.beforeDinner = beforeDinner;
	    this.afterDinner = afterDinner;
	    this.beforeSleep = beforeSleep;
	}
	
	/**
	 * Placeholder entry where every reading is "0" and the memo is empty.
	 */
	public S01GlucoseData(String date, boolean isGraphType) {
	    this.date = date;
		this.memo = "";
	    this.beforeBreakfast = "0";
	    this.afterBreakfast = "0";
	    this.beforeLunch = "0";
	    this.afterLunch = "0";
	    this.beforeDinner = "0";
	    this.afterDinner = "0";
	    this.beforeSleep = "0";
	    this.isGraphType = isGraphType;
	}
	
	/**
	 * TextUtils.isEmpty is true for both null and "", so either becomes "0" and the extra equals
	 * check never changes the result. For example, null gives "0", "" gives "0", "105" stays
	 * "105", and "  " stays "  " because nothing is trimmed. The memo is not normalized and may
	 * stay null.
	 */
	public S01GlucoseData(String date, String beforeBreakfast, String afterBreakfast, String beforeLunch, String afterLunch, String beforeDinner, String afterDinner, String beforeSleep, String memo, boolean isGraphType) {
		String beforeBreakfasttemp = TextUtils.isEmpty(beforeBreakfast) || beforeBreakfast.equals("") ? "0" : beforeBreakfast;
		String afterBreakfasttemp = TextUtils.isEmpty(afterBreakfast) || afterBreakfast.equals("") ? "0" : afterBreakfast;
		String beforeLunchtemp = TextUtils.isEmpty(beforeLunch) || beforeLunch.equals("") ? "0" : beforeLunch;
		String afterLunchtemp = TextUtils.isEmpty(afterLunch) || afterLunch.equals("") ? "0" : afterLunch;
		String beforeDinnertemp = TextUtils.isEmpty(beforeDinner) || beforeDinner.equals("") ? "0" : beforeDinner;
		String afterDinnerttemp = TextUtils.isEmpty(afterDinner) || afterDinner.equals("") ? "0" : afterDinner;
		String beforeSleeptemp = TextUtils.isEmpty(beforeSleep) || beforeSleep.equals("") ? "0" : beforeSleep;
	    
		this.date = date;
		this.memo = memo;
		this.beforeBreakfast = beforeBreakfasttemp;
	    this.afterBreakfast = afterBreakfasttemp;
	    this.beforeLunch = beforeLunchtemp;
	    this.afterLunch = afterLunchtemp;
	    this.beforeDinner = beforeDinnertemp;
	    this.afterDinner = afterDinnerttemp;
	    this.beforeSleep = beforeSleeptemp;
	    this.isGraphType = isGraphType;
	}
	
	public String getDate() {
		return date;
	}
	
	public String getBeforeBreakfast() {
		return beforeBreakfast;
	}
	
	public String getAfterBreakfast() {
		return afterBreakfast;
	}
	
	public String getBeforeLunch() {
		return beforeLunch;
	}
	
	public String getAfterLunch() {
		return afterLunch;
	}
	
	public String getBeforeDinner() {
		return beforeDinner;
	}
	
	public String getAfterDinner() {
		return afterDinner;
	}
	
	public String getBeforeSleep() {
		return beforeSleep;
	}
	
	public String getMemo() {
		return memo;
	}
}
