/*
 * Orders messages by one timestamp, chosen by the constructor flags, in ascending or descending
 * order.
 */
package com.belvivan.belvivan.sms;

import java.util.Comparator;

public class SMSDateSort implements Comparator<Msg> {
    private final boolean descending;
    private final boolean byRecived;
    private final boolean byBoth;

    public SMSDateSort(boolean descending, boolean byRecived,boolean byBoth) {
        this.descending = descending;
        this.byRecived = byRecived;
        this.byBoth = byBoth;
    }

    @Override
    public int compare(Msg m1, Msg m2) {
        Long msg1;
        Long msg2;

        // byBoth overrides byRecived: the received date is used unless it is 0, in which case the
        // sent date is used. For example, m1 received 0 and sent 500 against m2 received 300
        // compares 500 with 300, so ascending order puts m2 first.
        if (!this.byBoth) {
            msg1 = this.byRecived ? m1.getDateReceived() : m1.getDateSent();
            msg2 = this.byRecived ? m2.getDateReceived() : m2.getDateSent();
        }else {
            msg1 = m1.getDateReceived() == 0 ? m1.getDateSent() : m1.getDateReceived();
            msg2 = m2.getDateReceived() == 0 ? m2.getDateSent() : m2.getDateReceived();
        }

        if (this.descending) {
            return msg2.compareTo(msg1);
        }else {
            return msg1.compareTo(msg2);
        }
    }
}
