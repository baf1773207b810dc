/*
 * Represents one numbered feeding event with a time, three string fields (groups, groups10 and
 * feeds) and a ready flag. Equality and hashing cover eventNo, time and the three strings and
 * tolerate nulls; ready is left out of both. serialize writes the same five fields into a JSON
 * string.
 */
package fi.almedex.android.if2droid;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedingEvent {

    private boolean ready;
    private int eventNo;
    private String time;

    private String groups;
    private String groups10;
    private String feeds;


    public String getGroups10() {
        return groups10;
    }

    public void setGroups10(String groups10) {
        this.groups10 = groups10;
    }

    /**
     * Leaves every string null and eventNo at zero. equals, hashCode and toString handle that,
     * while the other two constructors start from empty strings instead.
     */
    public FeedingEvent() {
    }

    /**
     * Sets ready to false and the three string fields to empty, and takes time as given, which may
     * be null.
     */
    public FeedingEvent(int eventNo, String time) {
        this.eventNo = eventNo;
        this.time = time;
        ready = false;
        feeds = "";
        groups = "";
        groups10 = "";
    }

    public FeedingEvent(int eventNo, String time, String groups, String groups10, String feeds) {
        this.eventNo = eventNo;
        this.time = time;
        ready = false;
        this.groups = groups;
        this.groups10 = groups10;
        this.feeds = feeds;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getEventNo() {
        return eventNo;
    }

    public void setEventNo(int eventNo) {
        this.eventNo = eventNo;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public String getFeeds() {
        return feeds;
    }

    public void setFeeds(String feeds) {
        this.feeds = feeds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // FeedingEvent.
        if (o == null || getClass() != o.getClass()) return false;

        FeedingEvent that = (FeedingEvent) o;

        if (eventNo != that.eventNo) return false;
        // Null-aware comparisons: two null fields match, but a null and an empty string do not.
        if (feeds != null ? !feeds.equals(that.feeds) : that.feeds != null) return false;
        if (groups != null ? !groups.equals(that.groups) : that.groups != null) return false;
        if (groups10 != null ? !groups10.equals(that.groups10) : that.groups10 != null) return false;
        if (time != null ? !time.equals(that.time) : that.time != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals, so toggling ready never changes the hash of an event
        // held in a hash-based collection.
        int result = eventNo;
        result = 31 * result + (time != null ? time.hashCode() : 0);
        result = 31 * result + (groups != null ? groups.hashCode() : 0);
        result = 31 * result + (groups10 != null ? groups10.hashCode() : 0);
        result = 31 * result + (feeds != null ? feeds.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FeedingEvent{" +
                "ready=" + ready +
                ", eventNo=" + eventNo +
                ", time='" + time + '\'' +
                ", groups='" + groups + '\'' +
                ", groups10='" + groups10 + '\'' +
                ", feeds='" + feeds + '\'' +
                '}';
    }

    public String serialize() {
        final JSONObject obj = new JSONObject();
        try {
            // ready is not written, matching equals and hashCode.
            obj.put("eventNo", eventNo);
            obj.put("time", time);
            obj.put("groups", groups);
            obj.put("groups10", groups10);
            obj.put("feeds", feeds);
        } catch (JSONException e) {
            // On a JSONException the partly built object is still returned.
            e.printStackTrace();
        }
        return obj.toString();
    }
}
