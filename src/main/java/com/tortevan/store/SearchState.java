package com.tortevan.store;

/**
 * Plain mutable holder. Every field stays zero or null until it is set.
 */
public final class SearchState {

    private int count;
    private String key;
    private String label;
    private PriceAlert alert;

    static {
        // Creates a Companion once when the class loads, but nothing keeps a reference to it.
        new Companion();
    }

    public final int getCount() { return count; }
    public final void setCount(int value) { count = value; }
    public final String getLabel() { return label; }
    public final void setLabel(String value) { label = value; }
    public final PriceAlert getAlert() { return alert; }
    public final void setAlert(PriceAlert value) { alert = value; }

    public final String getKey() {
        return key;
    }

    public final void setKey(String value) {
        key = value;
    }

    public static final class Companion {
        private Companion() {}
    }
}
