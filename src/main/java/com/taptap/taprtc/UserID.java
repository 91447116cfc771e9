package com.taptap.taprtc;

/**
 * Equal by value, so the same user seen twice is one member of a room.
 */
public class UserID {
    private final String value;

    public UserID(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserID && value.equals(((UserID) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
