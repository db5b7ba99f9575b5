/*
 * Holds either a GSM or a CDMA cell location and exposes getters for both kinds. Getters for the
 * kind not held return 0 instead of failing.
 */
package com.veltatia.android.utils;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

public class CellLocationWrapper
{
    private boolean mIsCdma = false;
    private GsmCellLocation gsmLocation;
    private CdmaCellLocation cdmaLocation;

    /**
     * Leaves both locations null, so isCdma is false and every getter returns 0.
     */
    public CellLocationWrapper() {

    }
    /**
     * Anything not a GsmCellLocation is cast to CdmaCellLocation, so another subclass throws
     * ClassCastException. A null argument passes the cast, giving isCdma true with every getter
     * returning 0.
     */
    public CellLocationWrapper(CellLocation location_) {
        if (location_ instanceof GsmCellLocation)
        {
            gsmLocation = (GsmCellLocation) location_;
            mIsCdma = false;
        } else
        {
            cdmaLocation = (CdmaCellLocation)location_;
            mIsCdma = true;
        }
    }

    public boolean isCdma() {
        return mIsCdma;
    }

    /**
     * 0 when no GSM location is held, as with a CDMA location or the default constructor.
     */
    public int getCid() {
        int result = 0;
        if (gsmLocation != null)
            result = gsmLocation.getCid();
        return result;
    }

    public int getLac() {
        int result = 0;
        if (gsmLocation != null)
            result = gsmLocation.getLac();
        return result;
    }

    /**
     * 0 when no CDMA location is held, as with a GSM location or the default constructor.
     */
    public int getBaseStationLatitude() {
        int result = 0;
        if (cdmaLocation != null)
            result = cdmaLocation.getBaseStationLatitude();
        return result;
    }
    public int getBaseStationLongitude() {
        int result = 0;
        if (cdmaLocation != null)
            result = cdmaLocation.getBaseStationLongitude();
        return result;
    }

    public int getBaseStationId() {
        int result = 0;
        if (cdmaLocation != null)
            result = cdmaLocation.getBaseStationId();
        return result;
    }

}
