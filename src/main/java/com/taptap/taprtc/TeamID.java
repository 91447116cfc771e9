/*
 * Holds a team's integer id, fixed at construction; equality is by identity.
 */
package com.taptap.taprtc;

public class TeamID {
    private final int value;

    public TeamID(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
