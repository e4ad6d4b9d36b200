package com.tellelor.wak.mgr;

import com.tellelor.util.StringUtil;

import java.sql.Connection;

import javax.sql.DataSource;

/**
 * Base of the helpers that cache tables of the database, read by the SQL of the Data node of
 * their conf/&lt;class name&gt;.dic. The cache is read again when that file changes, and when
 * the file's RefreshInterval (seconds, 60 when absent) has passed since the last read.
 */
public abstract class AbstractWakDbHelper extends AbstractWakHelper {
    private final DataSource dataSource;
    private final String applicationId;
    private long nextRefreshTime = 0;

    public AbstractWakDbHelper(DataSource dataSource, String applicationId) {
        this.dataSource = dataSource;
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    @Override
    protected boolean refreshDue() {
        return System.currentTimeMillis() >= nextRefreshTime;
    }

    @Override
    protected void doReload() throws Exception {
        try (Connection cn = dataSource.getConnection()) {
            doReload(cn);
        }
        nextRefreshTime = System.currentTimeMillis() + 1000L * Long.parseLong(StringUtil.nvlEx(getConfig().getString("RefreshInterval"), "60"));
    }

    protected abstract void doReload(Connection cn) throws Exception;
}
