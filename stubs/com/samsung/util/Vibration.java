package com.samsung.util;

/**
 * Stand-in for a phone vendor's vibration API, which no package registry serves. The emulator has
 * no vibrating motor, so a call only reports where the vibration would go.
 */
public final class Vibration {

    private Vibration() {
    }

    /** Vibrates for duration (in the vendor's units) at strength; here it prints the request. */
    public static void start(int duration, int strength) {
        System.out.println("Vibration.start(" + duration + ", " + strength + ")");
    }
}
