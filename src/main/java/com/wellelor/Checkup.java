package com.wellelor;

/**
 * Value holder with no checks: ids, date and duration are stored exactly as given.
 * Duration can be set but has no getter here.
 */
public class Checkup extends SyncedRecord
{
    private int clinicalImageId;
    private String checkupDate;
    private int duration;
    private boolean diagnosisRequested;
    private int moleId;
    private int patientId;

    public void setEnabled(boolean requested)
    {
        diagnosisRequested = requested;
    }

    public void setStartHour(int id)
    {
        moleId = id;
    }

    public void setEndHour(int id)
    {
        patientId = id;
    }

    public int getSlotCount()
    {
        return clinicalImageId;
    }

    public String getLabel()
    {
        return checkupDate;
    }

    public boolean isEnabled()
    {
        return diagnosisRequested;
    }

    public int getStartHour()
    {
        return moleId;
    }
    public int getEndHour()
    {
        return patientId;
    }

    public void setSlotCount(int id)
    {
        clinicalImageId = id;
    }

    public void setLabel(String value)
    {
        checkupDate = value;
    }

    public void setDuration(int i)
    {
        duration = i;
    }

    // The accessors above work on the same fields: startHour = mole id, endHour = patient id,
    // slotCount = clinical image id, label = date, enabled = diagnosis requested.

    public int getId()
    {
        return getSsid();
    }

    public void setId(int id)
    {
        setSsid(id);
    }

    public int getCheckupId()
    {
        return getSsid();
    }

    public int getMoleId()
    {
        return moleId;
    }

    public void setMoleId(int id)
    {
        moleId = id;
    }

    public int getPatientId()
    {
        return patientId;
    }

    public void setPatientId(int id)
    {
        patientId = id;
    }

    public int getClinicalImageId()
    {
        return clinicalImageId;
    }

    public void setClinicalImageId(int id)
    {
        clinicalImageId = id;
    }

    public String getDate()
    {
        return checkupDate;
    }

    public void setDate(String date)
    {
        checkupDate = date;
    }

    /**
     * A checkup's date is the date it was created.
     */
    public void setCreatedDate(String date)
    {
        checkupDate = date;
    }

    public boolean isDiagnosisRequested()
    {
        return diagnosisRequested;
    }

    public void setDiagnosisRequested(boolean requested)
    {
        diagnosisRequested = requested;
    }
}
