package com.tellelor.wak.model.adm;

/**
 * A time window of a schedule on one day of the week (1 Sunday … 7 Saturday).
 */
public class ScheduleDetail {
    private int dayId;
    private String startTime;
    private String endTime;

    public int getDayId() {
        return dayId;
    }

    public void setDayId(int dayId) {
        this.dayId = dayId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
