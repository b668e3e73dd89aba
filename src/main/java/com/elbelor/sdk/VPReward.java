/*
 * Holds one granted reward fixed at construction: its type (only Video exists), name, amount and
 * an extra string; only name and amount have getters.
 */
package com.elbelor.sdk;

public class VPReward {
    public enum RewardType {
        Video
    }

    private final RewardType type;
    private final String name;
    private final int amount;
    private final String extra;

    public VPReward(RewardType type, String name, int amount, String extra) {
        this.type = type;
        this.name = name;
        this.amount = amount;
        this.extra = extra;
    }

    public String getName() {
        return name;
    }

    public int getAmount() {
        return amount;
    }
}
