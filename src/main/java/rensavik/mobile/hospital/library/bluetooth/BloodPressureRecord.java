/*
 * Holds one blood pressure reading as a mutable, serializable set of public fields, with every
 * field zero when first constructed.
 */
package rensavik.mobile.hospital.library.bluetooth;

import java.io.Serializable;

public class BloodPressureRecord implements Serializable {
    public BloodPressureRecord() 
    {
        sequenceNumber = 0;
        time = 0;

        systolic = 0;
        diastolic = 0;

        pulseRate = 0;
    }
    
    public int sequenceNumber;
    public long time;
    
    public short systolic;
    public short diastolic;
    
    public short pulseRate;
}
