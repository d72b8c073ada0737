/*
 * Groups a notification id, title, text and a PriceAlert as mutable fields with getters and
 * setters and no logic of its own.
 */
package com.tortevan.store;

public final class SearchState {

    /**
     * notificationId defaults to 0 and the other fields to null until their setters are called.
     */
    private int notificationId;
    private String title;
    private String text;
    private PriceAlert alert;

    public final int getNotificationId() { return notificationId; }
    public final void setNotificationId(int value) { notificationId = value; }
    public final String getText() { return text; }
    public final void setText(String value) { text = value; }
    public final PriceAlert getAlert() { return alert; }
    public final void setAlert(PriceAlert value) { alert = value; }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String value) {
        title = value;
    }
}
