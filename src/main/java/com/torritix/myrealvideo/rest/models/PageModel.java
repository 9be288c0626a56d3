package com.torritix.myrealvideo.rest.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A list reply: {"records": [...]}.
 */
public class PageModel<T> {

    private List<T> records;

    /**
     * Never null: a reply without records gives an empty list.
     */
    public List<T> getRecords() {
        return records != null ? records : new ArrayList<>();
    }
}
