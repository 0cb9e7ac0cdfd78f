/*
 * Holds one playlist entry's location, title, description and type, passed to the constructor in
 * that order.
 */
package com.dalravik.djmatamematameoffline;

/**
 * One track of a playlist; its location is a local path or an http(s) URL.
 */
public class AudioItem {
    String location;
    String title;
    String description;
    String type;

    AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
