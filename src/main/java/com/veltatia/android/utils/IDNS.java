/*
 * Abstracts DNS queries so callers get record arrays through ILookup.run without creating dnsjava
 * lookups themselves.
 */
package com.veltatia.android.utils;

import org.xbill.DNS.Record;

public interface IDNS {
    public ILookup getLookup(String name, int type) throws Exception;

    public interface ILookup {
        Record[] run() throws Exception;
    }

    IDNS.ILookup Lookup = null;
}
