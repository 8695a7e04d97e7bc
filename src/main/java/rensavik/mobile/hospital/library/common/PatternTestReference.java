/*
 * Classifies a test-reference text into one of the Constants.TESTREFERENCE_TYPE_ codes by trying
 * eleven regular expressions, read from string resources, in a fixed order. The first pattern that
 * matches the whole trimmed text decides the type, and 0 means none matched.
 */
package rensavik.mobile.hospital.library.common;

import java.util.regex.Pattern;

import rensavik.mobile.hospital.library.R;

public class PatternTestReference 
{
	public static int TestString(String arg_strTestTarget) 
	{
		// Trimming first means surrounding spaces never block a match; a null argument throws
		// NullPointerException here.
		arg_strTestTarget = arg_strTestTarget.trim();

		String strRegex = "";

		strRegex = ApplicationContextProvider.getAppContext().getResources().getString(R.string.caption_test_result_pattern01_mf_range);//남자, 여자 정보 분리, 범위
		// Pattern.matches requires the entire string to match and compiles the expression again on
		// every call. Because the first hit returns, a text that fits several patterns gets the
		// earliest one, so reordering these blocks changes the results.
		if (Pattern.matches(strRegex, arg_strTestTarget) == true) {
			return Constants.TESTREFERENCE_TYPE_MF_RANGE;
		}

		strRegex = ApplicationContextProvider.getAppContext().getResources().getString(R.string.caption_test_result_pattern02_fm_range);//여자/남자 안에 범위
		if (Pattern.matches(strRegex, arg_strTestTarget) == true) {
			return Constants.TESTREFERENCE_TYPE_FM_RANGE;
		}

		strRegex = ApplicationContextProvider.getAppContext().getResources().getString(R.string.caption_test_result_pattern03_mf_gt);//남자, 여자 분리: 초과
		if (Pattern.matches(strRegex, arg_strTestTarget) == true) {
			return Constants.TESTREFERENCE_TYPE_MF_GT;
		}

		strRegex = ApplicationContextProvider.getAppContext().getResources().getString(R.string.caption_test_result_pattern04_fm_gt);//여자/남자 안에 초과 또는 이상
		if (Pattern.matches(strRegex, arg_strTestTarget) == true) {
			return Constants.TESTREFERENCE_TYPE_FM_GT;
		}

		strRegex = ApplicationContextProvider.getAppContext().getResources().getString(R.string.caption_test_result_pattern05_mf_lt);//남자, 여자 분리: 미만
		if (Pattern.matches(strRegex, arg_strTestTarget) == true) {
			return Constants.TESTREFERENCE_TYPE_MF_LT;
		}

		strRegex = ApplicationContextProvider.getAppContext().getResources().getString(R.string.caption_test_result_pattern06_fm_lt);//여자/남자 안에 미만, 또는 이하
		if (Pattern.matches(strRegex, arg_strTestTarget) == true) {
			return Constants.TESTREFERENCE_TYPE_FM_LT;
		}

		// The plain range pattern is tried only after all six sex-specific patterns have failed,
		// so a text carrying male/female parts never lands here if one of them matched.
		strRegex = ApplicationContextProvider.getAppContext().getResources().getString(R.string.caption_test_result_pattern07_range);//범위만 있는 경우
		if (Pattern.matches(strRegex, arg_strTestTarget) == true) {
			return Constants.TESTREFERENCE_TYPE_DEFAULT_RANGE;
		}

		strRegex = ApplicationContextProvider.getAppContext().getResources().getString(R.string.caption_test_result_pattern08_gt_oper_and_ator);//초과, 또는 이상 연산형식
		if (Pattern.matches(strRegex, arg_strTestTarget) == true) {
			return Constants.TESTREFERENCE_TYPE_GT_OPER_AND_ATOR;
		}

		strRegex = ApplicationContextProvider.getAppContext().getResources().getString(R.string.caption_test_result_pattern09_gt_oper_ator_and);//초과, 또는 연산형식
		if (Pattern.matches(strRegex, arg_strTestTarget) == true) {
			return Constants.TESTREFERENCE_TYPE_GT_OPER_ATOR_AND;
		}

		strRegex = ApplicationContextProvider.getAppContext().getResources().getString(R.string.caption_test_result_pattern10_lt_oper_and_ator);//미만, 또는 이하 연산형식
		if (Pattern.matches(strRegex, arg_strTestTarget) == true) {
			return Constants.TESTREFERENCE_TYPE_LT_OPER_AND_ATOR;
		}

		strRegex = ApplicationContextProvider.getAppContext().getResources().getString(R.string.caption_test_result_pattern11_lt_oper_ator_and);//미만, 또는 연산형식
		if (Pattern.matches(strRegex, arg_strTestTarget) == true) {
			return Constants.TESTREFERENCE_TYPE_LT_OPER_ATOR_AND;
		}
		
		return 0;//패턴 매칭 실패
	}// end-method TestString
}
