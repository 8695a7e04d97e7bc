package rensavik.mobile.hospital.library.bluetooth;

import java.io.Serializable;

/**
 * One glucose measurement received from a meter, with the flags of its measurement context.
 * Serializable, so every field added here must be serializable too; all fields are primitives and
 * the constructor zeroes each one.
 */
public class GlucoseRecord implements Serializable {
    public GlucoseRecord()
    {
        sequenceNumber = 0;
        time = 0;
        timeoffset = 0;

        glucoseData = 0;

        flag_context = 0;
        flag_cs = 0;
        flag_hilow = 0;
        flag_meal = 0;
        flag_nomark = 0;
        flag_fasting = 0;
        flag_ketone = 0;
    }

    public int sequenceNumber;
    /** Measurement time in epoch seconds, time offset included */
    public long time;
    /** Time offset in minutes */
    public int timeoffset;

    /**
     * mg/dL. A float, so String.valueOf always gives a '.', which callers cut the value at.
     */
    public float glucoseData;

    /** 1 when the context notification for this record was received or is not expected */
    public int flag_context;
    /** 1 for a control solution measurement */
    public int flag_cs;
    /** -1 low, 1 high, 0 otherwise */
    public int flag_hilow;
    /** -1 before meal, 1 after meal, 0 unknown */
    public int flag_meal;
    public int flag_nomark;
    public int flag_fasting;
    public int flag_ketone;
}
