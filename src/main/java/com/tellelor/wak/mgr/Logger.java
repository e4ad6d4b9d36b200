/*
 * Contract for audit loggers that LoggerManager instantiates once per request and sets up through
 * init with a connection, an application id and a client address before handing them out.
 * logBeforeUpdate returns the List<String> type that logAfterUpdate takes back together with an
 * error code.
 */
package com.tellelor.wak.mgr;

import com.tellelor.sql.SqlClause;

import java.sql.Connection;
import java.util.List;

public interface Logger {
    public void init(Connection connection, String applicationId, String ipAddress) throws Exception;
    public String logSessionStart(String userName) throws Exception;
    public void logSessionDestroyed(String errorCd) throws Exception;
    public String logHeader(String moduleName, String actionName, String hostName, String type, String refId) throws Exception;
    public List<String> logBeforeUpdate(String logId, String tableName, SqlClause where) throws Exception;
    public void logAfterUpdate(List<String> logIds, String errorCd) throws Exception;
    public void logAfterInsert(String tableName, String logId, SqlClause where) throws Exception;
    public void logBeforeDelete(String tableName, String logId, SqlClause where) throws Exception;
    public void logParameter(String logId, String nmParam, String valParam) throws Exception;
}
