package com.torritix.myrealvideo.rest.models;

/**
 * Reply of getVideoMissingParts: the part numbers (from 1) still to send and the bytes already
 * stored.
 */
public class MissingPartsModel {

    private int[] indexes;
    private long uploadedSize;

    public int[] getIndexes() {
        return indexes != null ? indexes : new int[0];
    }

    public long getUploadedSize() {
        return uploadedSize;
    }
}
