/*
 * Event with a fixed type string and a mutable extra; the Builder makes one from the type alone,
 * leaving extra null.
 */
package com.evlemex.android.swhj.event;

/**
 * EventBus event: a type and an optional extra.
 */
public class MessageEvent {

    private final String type;
    private Object extra;

    public MessageEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Object getExtra() {
        return extra;
    }

    /**
     * Takes a String even though the field and getExtra are Object, so readers must cast back to
     * String.
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }

    public static class Builder {
        private final String type;

        public Builder(String type) {
            this.type = type;
        }

        public MessageEvent build() {
            return new MessageEvent(type);
        }
    }
}
