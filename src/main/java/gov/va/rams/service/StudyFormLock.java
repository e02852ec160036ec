package gov.va.rams.service;

import gov.va.rams.entities.Form;
import gov.va.rams.entities.Study;
import gov.va.rams.entities.User;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.Singleton;

/**
 * Keeps which user edits which form of which study. At most one user holds the lock of a study's
 * form, and a lock lapses LEASE milliseconds after its last acquire or renew. Calls are serialised
 * by the singleton's default write lock.
 */
@Singleton
public class StudyFormLock {

    static final long LEASE = 5 * 60 * 1000;

    private static class Held {
        User holder;
        Date until;
    }

    private final Map<String, Held> locks = new LinkedHashMap<>();

    private static String key(Study study, Form form) {
        return study.getAssignedID() + " form " + form.getFormsID();
    }

    /**
     * @return the live lock of the study's form, dropping all lapsed ones first
     */
    private Held current(Study study, Form form) {
        Date now = new Date();
        for (Iterator<Held> i = locks.values().iterator(); i.hasNext();) {
            if (!i.next().until.after(now)) {
                i.remove();
            }
        }
        return locks.get(key(study, form));
    }

    public boolean acquire(Study study, Form form, User user) {
        Held held = current(study, form);
        if (held != null && !held.holder.equals(user)) {
            return false;
        }
        if (held == null) {
            held = new Held();
            held.holder = user;
            locks.put(key(study, form), held);
        }
        held.until = new Date(System.currentTimeMillis() + LEASE);
        return true;
    }

    public boolean release(Study study, Form form, User user) {
        Held held = current(study, form);
        if (held == null || !held.holder.equals(user)) {
            return false;
        }
        locks.remove(key(study, form));
        return true;
    }

    public boolean administrativeRelease(Study study, Form form, User user) {
        return current(study, form) != null && locks.remove(key(study, form)) != null;
    }

    public void renew(Study study, Form form, User user) {
        Held held = current(study, form);
        if (held != null && held.holder.equals(user)) {
            held.until = new Date(System.currentTimeMillis() + LEASE);
        }
    }

    /**
     * @return one line a held lock: study, form, holder and until when
     */
    public String inspect() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Held> e : locks.entrySet()) {
            if (e.getValue().until.after(new Date())) {
                sb.append("study ").append(e.getKey()).append(" held by ").append(e.getValue().holder.getLoginName())
                        .append(" until ").append(e.getValue().until).append('\n');
            }
        }
        return sb.toString();
    }
}
