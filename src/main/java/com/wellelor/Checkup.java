package com.wellelor;

/**
 * Value holder with no checks: hours, slot count and duration are stored exactly as given.
 * Duration can be set but has no getter here.
 */
public class Checkup extends SyncedRecord
{
    private int slotCount;
    private String label;
    private int duration;
    private boolean enabled;
    private int startHour;
    private int endHour;

    public void setEnabled(boolean b)
    {
        enabled = b;
    }

    public void setStartHour(int hour)
    {
        startHour = hour;
    }

    public void setEndHour(int hour)
    {
        endHour = hour;
    }

    public int getSlotCount()
    {
        return slotCount;
    }

    public String getLabel()
    {
        return label;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public int getStartHour()
    {
        return startHour;
    }
    public int getEndHour()
    {
        return endHour;
    }

    public void setSlotCount(int count)
    {
        slotCount = count;
    }

    public void setLabel(String value)
    {
        label = value;
    }

    public void setDuration(int i)
    {
        duration = i;
    }

    // The visit record is kept in the slots above: startHour = mole id, endHour = patient id,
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
        return startHour;
    }

    public void setMoleId(int id)
    {
        startHour = id;
    }

    public int getPatientId()
    {
        return endHour;
    }

    public void setPatientId(int id)
    {
        endHour = id;
    }

    public int getClinicalImageId()
    {
        return slotCount;
    }

    public void setClinicalImageId(int id)
    {
        slotCount = id;
    }

    public String getDate()
    {
        return label;
    }

    public void setDate(String date)
    {
        label = date;
    }

    /**
     * A checkup's date is the date it was created.
     */
    public void setCreatedDate(String date)
    {
        label = date;
    }

    public boolean isDiagnosisRequested()
    {
        return enabled;
    }

    public void setDiagnosisRequested(boolean requested)
    {
        enabled = requested;
    }
}
