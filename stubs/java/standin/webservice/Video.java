// Stand-in for the app's web service, for running the app on this machine: a video as the
// stand-in holds it, with the parts, CSV and frame uploaded for it. Tests read it through the
// public getters.
package standin.webservice;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class Video {

    static final int PART_SIZE = 5242880;

    final long id;
    final long userId;
    final long deviceId;
    final long fileSize;
    final long distance;
    final String creationDate;
    final JsonObject extra;
    volatile String title;
    volatile String start;
    volatile String end;
    volatile boolean personal;
    volatile String tags;
    volatile byte[] csv;
    volatile byte[] frame;
    final NavigableMap<Integer, byte[]> parts = new ConcurrentSkipListMap<>();

    Video(long id, long userId, long deviceId, long fileSize, long distance, String creationDate,
          JsonObject extra) {
        this.id = id;
        this.userId = userId;
        this.deviceId = deviceId;
        this.fileSize = fileSize;
        this.distance = distance;
        this.creationDate = creationDate;
        this.extra = extra;
    }

    int partCount() {
        return (int) ((fileSize + PART_SIZE - 1) / PART_SIZE);
    }

    List<Integer> missingParts() {
        List<Integer> missing = new ArrayList<>();
        for (int i = 1; i <= partCount(); i++) {
            if (!parts.containsKey(i)) {
                missing.add(i);
            }
        }
        return missing;
    }

    long uploadedSize() {
        return parts.values().stream().mapToLong(part -> part.length).sum();
    }

    /** The record as VideoActivity.Video(String) reads it: personal as 0/1, sizes as numbers. */
    JsonObject toJson() {
        JsonObject json = extra.deepCopy();
        json.addProperty("id", id);
        json.addProperty("userId", userId);
        json.addProperty("deviceId", deviceId);
        json.addProperty("title", title);
        json.addProperty("start", start);
        json.addProperty("end", end);
        json.addProperty("fileSize", fileSize);
        json.addProperty("distance", distance);
        json.addProperty("personal", personal ? 1 : 0);
        json.addProperty("uploadedSize", uploadedSize());
        json.addProperty("creationDate", creationDate);
        json.addProperty("tags", tags);
        return json;
    }

    public long id() { return id; }
    public long deviceId() { return deviceId; }
    public String title() { return title; }
    public String start() { return start; }
    public String end() { return end; }
    public boolean personal() { return personal; }
    public String tags() { return tags; }

    /** The stored parts joined in order: the whole file once every part is in. */
    public byte[] content() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> part : parts.entrySet()) {
            out.writeBytes(part.getValue());
        }
        return out.toByteArray();
    }

    /** True when every part of fileSize bytes is stored. */
    public boolean complete() {
        return missingParts().isEmpty() && uploadedSize() == fileSize;
    }

    public byte[] csv() { return csv; }
    public byte[] frame() { return frame; }
}
