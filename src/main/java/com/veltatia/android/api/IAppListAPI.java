/*
 * Reports software as SoftwareBean lists: every entry, only updated entries, or only removed
 * entries.
 */
package com.veltatia.android.api;

import com.veltatia.android.beans.SoftwareBean;

import java.util.List;

public interface IAppListAPI {
    public List<SoftwareBean> query();

    public List<SoftwareBean> queryUpdatedSoftware();

    public List<SoftwareBean> queryRemovedSoftware();
}
