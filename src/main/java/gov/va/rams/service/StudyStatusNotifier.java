package gov.va.rams.service;

import gov.va.rams.entities.StudyStatus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;

/**
 * Wakes the live response feeds of a study stage when its responses are saved. The bean manages
 * its own concurrency, so a waiting feed does not hold up the request that notifies it.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class StudyStatusNotifier {

    static final long TIMEOUT = 10 * 1000;

    private final Map<Integer, Date> updates = new HashMap<>();

    public synchronized void notifyUpdate(StudyStatus status) {
        updates.put(status.getStudyStatusID(), status.getUpdatedAt());
        notifyAll();
    }

    /**
     * Waits until the status is notified of an update after the given time, or TIMEOUT passes.
     *
     * @return true when an update came
     */
    public synchronized boolean awaitUpdate(StudyStatus status, Date since) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        for (long left = TIMEOUT; left > 0; left = end - System.currentTimeMillis()) {
            Date updated = updates.get(status.getStudyStatusID());
            if (updated != null && updated.after(since)) {
                return true;
            }
            wait(left);
        }
        return false;
    }
}
