/*
 * Holds a schedule as a bean: an id, a name and its day windows. The list of windows is final and
 * returned as is by getDetails, so it is never null.
 */
package com.tellelor.wak.model.adm;

import java.util.ArrayList;
import java.util.List;

/**
 * A named access schedule made of day and time windows.
 */
public class Schedule {
    private int id;
    private String scheduleName;
    private final List<ScheduleDetail> details = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public List<ScheduleDetail> getDetails() {
        return details;
    }
}
