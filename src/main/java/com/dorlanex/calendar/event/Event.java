package com.dorlanex.calendar.event;

/**
 * One event as EventManager.getEventById reads it from the calendar provider.
 */
public class Event {
    public long id;
    public String title;
    public String location;
    public boolean allDay;
    public String organizer;
    public int color;
}
