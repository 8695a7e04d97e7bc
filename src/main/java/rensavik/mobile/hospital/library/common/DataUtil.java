/*
 * Static helpers that turn date and time strings or numbers into display text. Most of them split
 * fixed layouts such as yyyy-MM-dd and HH:mm and join the parts with localized captions read from
 * string resources through ApplicationContextProvider. Weekday names come from Calendar. The AM/PM
 * label comes either from GetAMPM or from an inline hour test that uses the same 12 o'clock
 * boundary. Every caption lookup needs the application context to be set up, and each parser
 * throws on input shorter than, or split differently from, its expected layout. Other helpers
 * convert dp to pixels, URL-encode query values, MD5-hash strings, parse bracketed byte lists and
 * compare a date against today.
 */
package rensavik.mobile.hospital.library.common;

import android.util.TypedValue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import rensavik.mobile.hospital.library.R;

public class DataUtil {
	
	/**
	 * 
	 * @divDayOfWeek true: 요일명만 사용, false: 요일 접미사 붙임
	 * @divbracket 소괄호 사용 여부 (divDayOfWeek 가 true 인 경우)
	 */
	public static String GetDayOfWeek(int year, int month, int day, boolean divDayOfWeek, boolean divbracket) {
		String strDayOfWeek = "";

		// Calendar.getInstance() starts from the current moment and only year, month and date are
		// overwritten, which is all DAY_OF_WEEK depends on. Months are zero-based, hence month -
		// 1, and the default lenient calendar rolls an out-of-range day such as 32 into the next
		// month.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DATE, day);
		// For 2013, 9, 8 the calendar holds 8 September 2013, a Sunday, so the Sunday caption is
		// chosen.
		int nDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

		switch (nDayOfWeek) {
			case Calendar.SUNDAY:
				strDayOfWeek = ApplicationContextProvider.getAppContext().getString(R.string.caption_sunday);
				break;

			case Calendar.MONDAY:
				strDayOfWeek = ApplicationContextProvider.getAppContext().getString(R.string.caption_monday);
				break;

			case Calendar.TUESDAY:
				strDayOfWeek = ApplicationContextProvider.getAppContext().getString(R.string.caption_tuesday);
				break;

			case Calendar.WEDNESDAY:
				strDayOfWeek = ApplicationContextProvider.getAppContext().getString(R.string.caption_wednesday);
				break;

			case Calendar.THURSDAY:
				strDayOfWeek = ApplicationContextProvider.getAppContext().getString(R.string.caption_thursday);
				break;

			case Calendar.FRIDAY:
				strDayOfWeek = ApplicationContextProvider.getAppContext().getString(R.string.caption_friday);
				break;

			case Calendar.SATURDAY:
				strDayOfWeek = ApplicationContextProvider.getAppContext().getString(R.string.caption_saturday);
				break;

			default:
				strDayOfWeek = "";
				break;
		}

		// Three outputs are possible: the bare name, the name in parentheses, or the name followed
		// by the weekday suffix caption. divbracket is ignored when divDayOfWeek is false.
		if (divDayOfWeek) {
			if (divbracket)
				strDayOfWeek = "(" + strDayOfWeek + ")";//소괄호 사용
		}
		else
			strDayOfWeek = strDayOfWeek + ApplicationContextProvider.getAppContext().getString(R.string.caption_week_of_day);//요일 접미사 사용

		return strDayOfWeek;
	}

	/**
	 * @category: 1: 2013Y 9M 8D 요일
			  	  2: 2013년 9월 8일
	 */
	public static String ConvertDateTimeFormat2(String strDate, int category){

		// Any category other than 1 or 2 returns this empty string.
		String strRetDate = "";
		
		
		switch(category){
			case 1:

				// Fixed offsets read yyyy, MM and dd from a layout like 2013-09-08, whatever
				// single separator is used. Integer.valueOf drops leading zeros, so 09 becomes 9.
				int nYear = Integer.valueOf(strDate.substring(0, 4));
				int nMonth = Integer.valueOf(strDate.substring(5,7));
				int nDay = Integer.valueOf(strDate.substring(8, 10));
				
				// Year, month and day each get their unit caption and a space, and then the
				// weekday with its suffix is appended. For 2013-09-08 this gives 2013 plus the
				// year caption, 9 plus the month caption, 8 plus the day caption, then Sunday's
				// caption plus the suffix.
				strRetDate = String.valueOf(nYear) + ApplicationContextProvider.getAppContext().getString(R.string.caption_year) + " "
						   + String.valueOf(nMonth) + ApplicationContextProvider.getAppContext().getString(R.string.caption_month) + " " 
						   + String.valueOf(nDay) + ApplicationContextProvider.getAppContext().getString(R.string.caption_day) + " " 
						   + GetDayOfWeek(nYear, nMonth, nDay, false, false); 
				break;
						   
			case 2:

				int nTempYear = Integer.valueOf(strDate.substring(0, 4));
				int nTempMonth = Integer.valueOf(strDate.substring(5,7));
				int nTempDay = Integer.valueOf(strDate.substring(8, 10));
				
				// Same parse as category 1 but without the weekday.
				strRetDate = String.valueOf(nTempYear) + ApplicationContextProvider.getAppContext().getString(R.string.caption_year) + " "
							+ String.valueOf(nTempMonth) + ApplicationContextProvider.getAppContext().getString(R.string.caption_month) + " "
							+ String.valueOf(nTempDay) + ApplicationContextProvider.getAppContext().getString(R.string.caption_day);
				break;
		}
		
		return strRetDate;
	}

	/**
	 * 배정관리 대기 인날짜 표시 포맷으로 반환
	 * @param strDate	날짜 (yyyy-MM-dd)
	 * @param strAMPM 시간 (HH:mm)
	 */
	public static String convertDateTimeFormatWaitingManager(String strDate, String strAMPM){

		String strResult = "";
		// strDate needs three dash-separated parts, and they are copied unchanged, so zero padding
		// survives: 2017-09-18 becomes 2017.09.18.
		String[] arrDateTime = strDate.split("-");

		String[] arrTime = strAMPM.split(":");

		// strAMPM must contain a colon; without a minute part arrTime[1] throws
		// ArrayIndexOutOfBoundsException.
		int nHour = Integer.valueOf(arrTime[0]);
		int nMinute = Integer.valueOf(arrTime[1]);

		strResult = arrDateTime[0] + "." + arrDateTime[1] + "." + arrDateTime[2] + " ";

		// isKor true makes GetAMPM use the caption resources, so 22:05 gives the PM caption
		// followed by 10:05. Minutes are zero-padded but the hour is not.
		strResult = strResult + GetAMPM(nHour, true);

		//12 시간 설정이므로 12시 초과 시간은 12를 뺀 결과 사용 22:00 -> 10:00
		//00 시일경우는 설정 하지 않음
		strResult = strResult + ((nHour > 12) ? nHour - 12 : nHour) + ":" + String.format("%02d", nMinute);
		return strResult;
	}
	
	public static String FormattedDate(String year, String month, String day){
		// Month and day are parsed to drop leading zeros (09 becomes 9), while the year string is
		// used as given. Non-numeric parts throw NumberFormatException.
		int nMonth = Integer.valueOf(month);
		int nDay = Integer.valueOf(day);

		return year + ApplicationContextProvider.getAppContext().getString(R.string.caption_year)
					+ " " + String.valueOf(nMonth) + ApplicationContextProvider.getAppContext().getString(R.string.caption_month)
					+ " " + String.valueOf(nDay) + ApplicationContextProvider.getAppContext().getString(R.string.caption_day);
	}
	
	public static String FormattedDate2(String strFormat, String year, String month, String day){
		
		int nMonth = Integer.valueOf(month);
		int nDay = Integer.valueOf(day);
		
		// The format receives three strings in year, month, day order, so it must use %s
		// placeholders. For example "%s.%s.%s" with "2017", "09", "08" gives 2017.9.8.
		return String.format(strFormat, year, String.valueOf(nMonth),
				String.valueOf(nDay));
	}
	
	public static String FormattedDate3(String month, String day){
		
		// Month-and-day form of FormattedDate with the same zero stripping.
		int nMonth = Integer.valueOf(month);
		int nDay = Integer.valueOf(day);
		
		return String.valueOf(nMonth) + ApplicationContextProvider.getAppContext().getString(R.string.caption_month)
					+ " " + String.valueOf(nDay) + ApplicationContextProvider.getAppContext().getString(R.string.caption_day);
	}
	
	public static String DashedDate(String strDate) {
		// Removing every dash first lets both 20170918 and 2017-09-18 produce 2017-09-18.
		// Characters past the eighth are dropped, and fewer than eight throw
		// StringIndexOutOfBoundsException.
		String rtnDate = strDate.replace("-", "");
		String year = rtnDate.substring(0, 4);
		String month = rtnDate.substring(4, 6);
		String day = rtnDate.substring(6, 8);
		
		return year + "-" + month + "-" + day;
	}
	
	/**
	 * 주어진 일자로 요일명칭을 구한다
	 * 
	 * @param year 연도
	 * @param month 월
	 * @param day 일
	 * @return 요일
	 */
	public static String GetDayOfWeek(int year, int month, int day) {
		
		String strDayOfWeek = "";
		
		// Same Calendar lookup as the five-argument overload, but it uses the history captions and
		// has no formatting options.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DATE, day);
		int nDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		
		switch(nDayOfWeek) {
			case Calendar.SUNDAY:
				strDayOfWeek = ApplicationContextProvider.getAppContext().getString(R.string.caption_history_day_of_week_sun);
				break;
			case Calendar.MONDAY:
				strDayOfWeek = ApplicationContextProvider.getAppContext().getString(R.string.caption_history_day_of_week_mon);
				break;
			case Calendar.TUESDAY:
				strDayOfWeek = ApplicationContextProvider.getAppContext().getString(R.string.caption_history_day_of_week_tue);
				break;
			case Calendar.WEDNESDAY:
				strDayOfWeek = ApplicationContextProvider.getAppContext().getString(R.string.caption_history_day_of_week_wed);
				break;
			case Calendar.THURSDAY:
				strDayOfWeek = ApplicationContextProvider.getAppContext().getString(R.string.caption_history_day_of_week_thu);
				break;
			case Calendar.FRIDAY:
				strDayOfWeek = ApplicationContextProvider.getAppContext().getString(R.string.caption_history_day_of_week_fri);
				break;
			case Calendar.SATURDAY:
				strDayOfWeek = ApplicationContextProvider.getAppContext().getString(R.string.caption_history_day_of_week_sat);
				break;
			default:
				strDayOfWeek = ApplicationContextProvider.getAppContext().getString(R.string.caption_history_day_of_week_mon);
				break;
		}
		
		return strDayOfWeek;
	}

	/**
	 * 주어진 시간으로 오전,오후 텍스트 반환
	 * 
	 * @param arg_nHour 시간
	 * @param isKor 국문 여부
	 * @return 오전,오후 문자열
	 */
	public static String GetAMPM(int arg_nHour, boolean isKor)
	{
		String strRetValue = "";
		// Only the hour is set, on a calendar holding the current date. AM_PM is AM for 0 to 11
		// and PM for 12 to 23, so 12 gives PM.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, arg_nHour);
		int nAMPMValue = cal.get(Calendar.AM_PM);

		if(Calendar.AM == nAMPMValue)
		{
			// isKor selects the localized caption resources; otherwise the fixed English labels
			// are returned.
			if( isKor )
			{
				strRetValue = ApplicationContextProvider.getAppContext().getString(R.string.caption_history_am);
			}
			else
			{
				strRetValue = "AM";
			}
		}
		else
		{
			if( isKor )
			{
				strRetValue = ApplicationContextProvider.getAppContext().getString(R.string.caption_history_pm);
			}
			else
			{
				strRetValue = "PM";
			}
		}

		return strRetValue;
	}// end-method GetAMPM

	/**
	 * dp 값을 픽셀 값으로 변환하여 리턴
	 * 
	 * @param arg_dp
	 * @TypedValue.COMPLEX_UNIT_DIP [단위]
	 */
	public static int ApplyDimension(int arg_dp)
	{
		// Multiplies dp by the display density and truncates the result: 3 dp at density 1.5 is
		// 4.5 px, returned as 4.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, arg_dp, ApplicationContextProvider.getAppContext().getResources().getDisplayMetrics());
	}// end-method ApplyDimension

	/**
	 * Encodes a value for a URL query as UTF-8, or returns it unchanged if that fails.
	 */
	public static String encodeQuery(String value) {
		try {
			// URLEncoder turns spaces into + and percent-encodes reserved characters, so "a b&c"
			// becomes "a+b%26c".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * 문자열의 MD5 해시(소문자 16진수)를 구하는 메서드
	 * 
	 * @param pw
	 */
	public static String MD5Hash(String pw) {
	    // Stays null, and is returned as null, only when MD5 is unavailable.
	    String s = null;

	    try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");

	        try
			{
	            // Bytes are taken in EUC-KR, so non-ASCII input hashes differently than it would
	            // under UTF-8. If that charset is missing, the update is skipped and the digest
	            // covers zero bytes.
	            digest.update(pw.getBytes("EUC-KR"));
	        }
			catch (UnsupportedEncodingException e)
	        {
	            e.printStackTrace();
	        }

	        //get MD5 byte array
	        byte messageDigest[] = digest.digest();

            //create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
            {
            	// Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair:
            	// byte 0x0A gives 266, then "10a", then "0a". The 16 digest bytes give 32
            	// characters.
            	hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
            }
            s = hexString.toString();
	    }
		catch (NoSuchAlgorithmException e)
	    {
	        e.printStackTrace();
	    }

	    return s;
	}

	public static byte[] StringToBytePng(String arg_string) {
		// Accepts a bracketed, comma-separated list such as [-1,0,255], and each token is narrowed
		// to a byte, so 255 becomes -1. Tokens with spaces, or an empty list, make
		// Integer.parseInt throw NumberFormatException.
		arg_string = arg_string.replace("[", "").replace("]", "");
		String[] byteTokens = arg_string.split(",");
		byte[] array = new byte[byteTokens.length];
		for(int i=0;i<byteTokens.length;i++) {
			byte value = (byte) Integer.parseInt(byteTokens[i]);
			array[i]=value;
		}
		return array;
	}


	public static String getToDay() {
		long lNow = System.currentTimeMillis();
		Date dateNow = new Date(lNow);
		// Returns the current date as yyyyMMdd in the device's time zone, for example 20170918.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		return dateFormat.format(dateNow);
	}

	/**
	 * 오늘 날짜가 파라메터로 들어온 날짜와 일치 하는지 판단하는 메서드
	 * @param strDate
	 * @return 오늘이면 true, 아니면 false 반환
	 */
	public static boolean IsToday(String strDate){

		// Matches only an exact yyyy-MM-dd string in the device's time zone, so 2017-9-18 or a
		// value with a time part never counts as today.
		SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

		String today = defaultFormat.format(new Date());

		return today.equals(strDate);
	}

	/**
	 * 화면 표시를위한 시간으로 변환하는 메서드
	 * 2017-09-18 12:09:08 --> 오후12:09
	 * @param strDate 화면에 사용하려는 원본 문자열
	 * @return 문자열 형변환된 결과 반환
	 */
	public static String ConvertFormatToHWMessageSendDate(String strDate)
	{
		// 최종 결과 객체 선언
		String strResult = "";

		// 원본 문자열 전처리
		String strSearchTime = strDate;
		// Expects the date and the time separated by a single space; the date half and any seconds
		// are ignored.
		String[] arrSplitTime = strSearchTime.split(" ");
		String strOnlyTime = arrSplitTime[1];
		arrSplitTime = strOnlyTime.split(":");

		// 오전/오후 표시를 위해 단순 문자열 split
		int nHour = Integer.valueOf(arrSplitTime[0]);

		// Index 1 (PM) is chosen from hour 12 on, and 12 is subtracted only above 12. So 12:09
		// gives the PM caption plus 12:09, and 00:30 gives the AM caption plus 0:30, with the hour
		// unpadded.
		String[] ampmArr = { ApplicationContextProvider.getAppContext().getString(R.string.caption_history_am),ApplicationContextProvider.getAppContext().getString(R.string.caption_history_pm) };
		// 최종 문자열 반환 (%02d: 최소 2자리...0을 채움)
		strResult = String.format(Locale.getDefault(), "%s%d:%02d",
				ampmArr[nHour > 11 ? 1 : 0],
				nHour > 12 ? nHour - 12 : nHour,
				Integer.valueOf(arrSplitTime[1]));

		// 최종 결과 반환
		return strResult;
	}


	/**
	 * 조회 레이어 데이타 날짜 표시 포멧
	 * DB 데이타 -> 2016-01-19 23:35:00  ->  2016.1.19 PM11:35
	 * @param strDate
	 * @return 포맷 변환된 결과
	 */
	public static String ConvertFormatHistoryDataDate(String strDate){

		// Splits the value into dash and colon parts; month and day lose their leading zeros
		// through Integer.valueOf.
		String[] arrSplitTime = strDate.split(" ");
		String[] arrDate = arrSplitTime[0].split("-");
		arrSplitTime = arrSplitTime[1].split(":");

		int nYear = Integer.valueOf(arrDate[0]);
		int nMonth = Integer.valueOf(arrDate[1]);
		int nDay = Integer.valueOf(arrDate[2]);

		int nHour = Integer.valueOf(arrSplitTime[0]);

		String[] strAMPM = {ApplicationContextProvider.getAppContext().getString(R.string.caption_history_am), ApplicationContextProvider.getAppContext().getString(R.string.caption_history_pm)};

		StringBuilder strFormattedDate = new StringBuilder();
		strFormattedDate.append(nYear).append(".").append(nMonth).append(".").append(nDay).append(" ");
		// Unlike ConvertFormatToHWMessageSendDate, the hour is zero-padded here: 23:35 gives the
		// PM caption plus 11:35, and 09:05 gives the AM caption plus 09:05.
		strFormattedDate.append(strAMPM[(nHour > 11 ? 1 : 0)]).append(String.format("%02d", (nHour > 12 ? nHour - 12 : nHour))).append(":").append(String.format("%02d", Integer.valueOf(arrSplitTime[1])));
		return strFormattedDate.toString();
	}
	
}
