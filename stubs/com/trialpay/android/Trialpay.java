package com.trialpay.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the offer SDK (not served by any registry). No reward comes by itself: like a
 * billing stand-in it answers unpaid, and only a test's own call to queueReward gives one.
 */
public class Trialpay {
    static String sAppKey;
    static EventListener sEventListener;
    static RewardsListener sRewardsListener;
    private static final List<Object[]> sRewards = new ArrayList<Object[]>();

    public interface EventListener {
        boolean shouldOpen(TrialpayEvent event);

        void onClosed(TrialpayEvent event);

        void onUnavailable(TrialpayEvent event);

        void openFlow(TrialpayEvent event, String url);
    }

    public interface RewardsListener {
        void onRewardAvailable();

        void onReward(String rewardId, int amount);
    }

    public static void initApp(Activity activity, String appKey, String sid) {
        sAppKey = appKey;
    }

    public static void setEventListener(EventListener listener) {
        sEventListener = listener;
    }

    public static void setRewardsListener(RewardsListener listener) {
        sRewardsListener = listener;
    }

    public static TrialpayEvent createEvent(String name) {
        return new TrialpayEvent(name);
    }

    /**
     * Hands each queued reward to the rewards listener.
     */
    public static void showRewards() {
        List<Object[]> rewards = new ArrayList<Object[]>(sRewards);
        sRewards.clear();
        for (Object[] reward : rewards) {
            sRewardsListener.onReward((String) reward[0], (Integer) reward[1]);
        }
    }

    /**
     * For tests only: queues a reward and tells the rewards listener that one is available.
     */
    public static void queueReward(String rewardId, int amount) {
        sRewards.add(new Object[]{rewardId, amount});
        sRewardsListener.onRewardAvailable();
    }
}
