/*
 * Counter guarded by its own monitor, with an await that polls once a second until the count falls
 * to a threshold.
 */
package com.veltatia.android.utils;

import java.util.concurrent.TimeUnit;

public class SyncCountLatch {
    private int count = 0;


    public SyncCountLatch(){
    }
    public SyncCountLatch(int count){
        this.count = count;
    }

    public  int getCount(){
        synchronized (this) {
            return count;
        }
    }
    public void  countUp(){
        synchronized (this) {
            count++;
        }
    }
    public void countDown(){
        synchronized (this) {
            count--;
        }
    }
    public void await(){await(0);}
    /**
     * time is a count threshold, not a duration, so await(2) returns once the count is 2 or less.
     * It always sleeps at least one second, swallows interrupts and has no timeout.
     */
    public void await(int time){
        try {
            TimeUnit.SECONDS.sleep(1L);
        } catch (InterruptedException e) {
        }
        while (getCount()  > time) {
            try {
                TimeUnit.SECONDS.sleep(1L);
            } catch (InterruptedException e) {
            }
        }
    }
}
