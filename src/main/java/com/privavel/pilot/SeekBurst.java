package com.privavel.pilot;

final class SeekBurst {
    long origin;
    /**
     * A value of -1000 makes the first press start a new burst even when now is 0.
     */
    long time = -1000L;
    int direction;
    int presses;

    // Repeated presses in one direction within 550 ms jump 10 s, 30 s, then 60 s from the burst origin.
    long target(long now, int direction, long position, long duration) {
        int signed = direction < 0 ? -1 : 1;
        if (now - time > 550L || signed != this.direction) {
            presses = 0;
            origin = position;
            this.direction = signed;
        }
        time = now;
        presses = Math.min(3, presses + 1);
        long delta = (presses == 1 ? 10L : presses == 2 ? 30L : 60L) * 1000L;
        // For example, with origin 5000, a third backward press gives -55000, which is clamped to
        // 0.
        return Math.max(0L, Math.min(Math.max(0L, duration), this.origin + signed * delta));
    }

    void reset() {
        time = -1000L;
        presses = 0;
    }
}
