/*
 * Holds what is left of a passback chain as a queue that popPassbackItem drains from the front,
 * plus the backup ads for when the chain runs out; isEmpty and isInitial tell callers how far the
 * chain has gone. The queue methods are synchronized on the controller, so one instance can be
 * shared between threads.
 */
package com.elbelor.sdk.ad.adapter;

import com.elbelor.sdk.ad.Ad;

import java.util.ArrayList;
import java.util.List;

/**
 * The rest of a passback chain and the backup ads for its end. It is initial until the first pop.
 */
public class PassbackController {
    private final ArrayList<PassbackItem> items;
    private final ArrayList<Ad> backupAds;
    private boolean initial = true;

    public PassbackController() {
        this(new ArrayList<PassbackItem>(), new ArrayList<Ad>());
    }

    public PassbackController(List<PassbackItem> items, ArrayList<Ad> backupAds) {
        // The items are copied, so popping never changes the caller's list; the backup ads list is
        // kept as given, and getBackupAds hands back that same list.
        this.items = new ArrayList<PassbackItem>(items);
        this.backupAds = backupAds;
    }

    /**
     * True when neither an item nor a backup ad is left.
     */
    public synchronized boolean isEmpty() {
        return items.isEmpty() && backupAds.isEmpty();
    }

    public synchronized boolean isInitial() {
        return initial;
    }

    /**
     * The next item, or null at the end of the chain.
     */
    public synchronized PassbackItem popPassbackItem() {
        initial = false;
        return items.isEmpty() ? null : items.remove(0);
    }

    public ArrayList<Ad> getBackupAds() {
        return backupAds;
    }
}
