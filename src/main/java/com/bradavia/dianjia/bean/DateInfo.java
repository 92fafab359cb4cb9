package com.bradavia.dianjia.bean;

/**
 * A day of the date picker. Java, so that Kotlin callers can use both the field and the setter
 * forms they use.
 */
public class DateInfo {
    public String dateTime = ""; // yyyy-MM-dd
    public String showDate = ""; // MM月dd日
    public String week = ""; // 今天, 昨天 or the weekday

    public void setDateTime(String dateTime) { this.dateTime = dateTime; }
    public void setShowDate(String showDate) { this.showDate = showDate; }
    public void setWeek(String week) { this.week = week; }
}
