package com.torritix.myrealvideo.rest.models;

/**
 * Body of createVideo. The names are those of the video record the service returns (see
 * VideoActivity.Video(String)); sizes and distance travel as text, as VideoUploader builds them.
 */
public class CreateVideoRequest {

    private final String title;
    private final String start;
    private final String end;
    private final String fileSize;
    private final String format;
    private final String deviceId;
    private final boolean personal;
    private final String distance;
    private final String country;
    private final String version;
    private final String creationDate;
    private final int width;
    private final int height;
    private final String tags;

    /**
     * @param deviceId the video's internal id on this device
     * @param version  version of the request, "1"
     * @param creationDate in Utils.dateFormat
     */
    public CreateVideoRequest(String title, String start, String end, String fileSize, String format,
                              String deviceId, boolean personal, String distance, String country,
                              String version, String creationDate, int width, int height, String tags) {
        this.title = title;
        this.start = start;
        this.end = end;
        this.fileSize = fileSize;
        this.format = format;
        this.deviceId = deviceId;
        this.personal = personal;
        this.distance = distance;
        this.country = country;
        this.version = version;
        this.creationDate = creationDate;
        this.width = width;
        this.height = height;
        this.tags = tags;
    }
}
