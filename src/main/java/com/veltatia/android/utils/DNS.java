/*
 * Implements IDNS on top of the dnsjava Lookup class. get returns a new instance on every call.
 * getLookup builds the dnsjava lookup at once, so a constructor failure reaches the caller after
 * its stack trace is printed.
 */
package com.veltatia.android.utils;

import org.xbill.DNS.Record;

public class DNS implements IDNS {
    public static IDNS get() {
        return new DNS();
    }
    @Override
    public ILookup getLookup(String name, int type) throws Exception {
        return new Lookup(name, type);
    }

    private class Lookup implements ILookup {
        Lookup(String name, int type) throws Exception {
            try {
                _lookup = new org.xbill.DNS.Lookup(name, type);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }

        org.xbill.DNS.Lookup _lookup = null;

        /**
         * Returns null when no lookup was built; otherwise returns whatever the dnsjava run
         * yields.
         */
        @Override
        public Record[] run() {
            Record[] result = null;
            if (_lookup != null) {
                result = _lookup.run();
            }
            return result;
        }
    }
}
