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

    public void setStartHour(int i)
    {
        startHour = i;
    }

    public void setEndHour(int i)
    {
        endHour = i;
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
}
