/*
 * Collects the editable video fields through setters before Gson serializes them into the
 * updateVideo body; a string never set is left out.
 */
package com.torritix.myrealvideo.rest.models;

/**
 * Body of updateVideo, with the names of the video record.
 */
public class UpdateVideoRequest {

    private String title;
    private String start;
    private String end;
    /**
     * Being a primitive, it is always sent, and it is false when setPersonal is never called.
     */
    private boolean personal;
    private String tags;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
