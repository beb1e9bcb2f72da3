/*
 * Describes one published poll found near a location, as sent to the client: its id, title, look,
 * dates, creator and position. Every field is a plain value with a getter and setter. No method
 * computes anything, so any check on dates or coordinates happens where the object is filled or
 * read.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.Date;

/**
 * A published poll near a location.
 */
public class NearbyPoll {

    private String pid;

    private String title;

    private String bgimage;

    private String color;

    private Date created;

    /**
     * Creator data comes in three fields: the display name here, the image in creatorimage and the
     * uid in creatoruid.
     */
    private String creator;

    private String creatorimage;

    private String creatoruid;

    private Date deadline;

    private Date published;

    /**
     * Boxed Double, so a poll without a known position can carry null, and unboxing it into a
     * double without a check throws NullPointerException.
     */
    private Double latitude;

    /**
     * Boxed like latitude, and each has its own setter, so one of the two can be null while the
     * other is not.
     */
    private Double longitude;

    /**
     * Primitive boolean, so it reads false when it was never set.
     */
    private boolean withconfirm;

    public String getPid() {
        return pid;
    }

    public void setPid( String pid ) {
        this.pid = pid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getBgimage() {
        return bgimage;
    }

    public void setBgimage( String bgimage ) {
        this.bgimage = bgimage;
    }

    public String getColor() {
        return color;
    }

    public void setColor( String color ) {
        this.color = color;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated( Date created ) {
        this.created = created;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator( String creator ) {
        this.creator = creator;
    }

    public String getCreatorimage() {
        return creatorimage;
    }

    public void setCreatorimage( String creatorimage ) {
        this.creatorimage = creatorimage;
    }

    public String getCreatoruid() {
        return creatoruid;
    }

    public void setCreatoruid( String creatoruid ) {
        this.creatoruid = creatoruid;
    }

    public Date getDeadline() {
        return deadline;
    }

    public void setDeadline( Date deadline ) {
        this.deadline = deadline;
    }

    public Date getPublished() {
        return published;
    }

    public void setPublished( Date published ) {
        this.published = published;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude( Double latitude ) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude( Double longitude ) {
        this.longitude = longitude;
    }

    public boolean isWithconfirm() {
        return withconfirm;
    }

    public void setWithconfirm( boolean withconfirm ) {
        this.withconfirm = withconfirm;
    }
}
