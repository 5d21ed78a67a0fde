/*
 * Checks that NotificationID.getID counts up from 1 to 30 and skips 22.
 */
package com.evrezo.halwarsingnetchat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NotificationIDTest {
    @Test
    public void idsRunUpWithout22() {
        for (int expected = 1; expected <= 30; expected++) {
            if (expected == 22) {
                expected++;
            }
            assertEquals(expected, NotificationID.getID());
        }
    }
}
