/*
 * Plain holder of one push entry's display fields: title, content, link, icon, type and priority.
 * They are set and read only through the setters and getters, with no checks.
 */
package com.torsano.visitor.ui.component.push;

/**
 * One entry of the push list returned at login.
 */
public class PushDetail {
    private String title;
    private String content;
    private String url;
    private String icon;
    /**
     * Stored as given; neither type nor priority is checked or interpreted in this class.
     */
    private int type;
    private int priority;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
