package rensavik.mobile.hospital.library.control;

import java.util.Locale;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DataUtil;

public class VisitHistoryListItemData {
    //region Field(s)
    private final String m_HWResultId;                  //결과 ID
    private final String m_strDoctorName;               //의료 문서 작성자명
    private final String m_strTestDate;                 //검사날짜
    private final String m_strTestTime;                 //검사시간
    private final String m_strMemo;                     //메모
    private final boolean m_bIsCheckup;                 //종합검진여부
    private final int m_nImageCount;                    //첨부된 이미지 개수
    private final String m_strNoteType;                 //의료문서 유형
    //endregion

    //region 생성자
    public VisitHistoryListItemData(String ArgHWResultId, String ArgDoctorName, String ArgTestDate, String ArgTestTime, String ArgMemo, int ArgImageCount, boolean ArgIsCheckup, String ArgNoteType) {
        m_HWResultId = ArgHWResultId;
        m_nImageCount = ArgImageCount;
        m_strDoctorName = ArgDoctorName;
        m_strTestDate = ArgTestDate;
        m_strTestTime = ArgTestTime;
        m_strMemo = ArgMemo;
        m_bIsCheckup = ArgIsCheckup;
        m_strNoteType = ArgNoteType;
    }
    //endregion

    //region Getter(s)
    //결과 문서 ID
    public String GetHWResultId(){return m_HWResultId; }

    //의료문서 작성자명
    public String GetDoctorName() {
        return m_strDoctorName;
    }

    //검사날짜
    public String GetTestDate() {
        if (m_strTestDate.equals("")) {
            return "";
        }

        // Expects three dash-separated numbers. Each part is parsed, so leading zeros drop:
        // "1-02-03" passes 1, 2 and 3. Fewer parts or a non-numeric part throws, and a null date
        // throws at the equals above.
        String[] strArrTime = m_strTestDate.split("-"); //검사 날짜를 - 기준으로 연, 월, 일로 분할
        return String.format(ApplicationContextProvider.getAppContext().getString(R.string.format_date_year_month_day_int), Integer.valueOf(strArrTime[0]), Integer.valueOf(strArrTime[1]), Integer.valueOf(strArrTime[2]));
    }

    //검사 시간
    public String GetTestTime() {
        if (m_strTestTime.equals("")) {
            return "";
        }

        String[] strArrTime = m_strTestTime.split(":"); //검사 시간값을 : 기준으로 분할
        int nHour = Integer.valueOf(strArrTime[0]); //검사 시간 시(hour)
        // Hours 13 to 23 become 1 to 11, while 0 and 12 show unchanged. Minutes are padded to two
        // digits: "14:05" shows 2:05 and "9:7" shows 9:07. Seconds are ignored.
        return String.format(Locale.getDefault(), "%s %d:%02d", DataUtil.GetAMPM(nHour, true), (nHour > 12) ? (nHour - 12) : nHour, Integer.valueOf(strArrTime[1]));
    }

    //메모
    public String GetMemo() {
        // A null memo is returned as an empty string.
        return (m_strMemo == null) ? "" : m_strMemo;
    }

    //종합검진여부
    public boolean GetIsCheckup() {
        return m_bIsCheckup;
    }

    //이미지 개수
    public int GetImageCount() {
        return m_nImageCount;
    }

    //의료문서 유형
    public String GetNoteType() { return m_strNoteType; }
    //endregion
}
