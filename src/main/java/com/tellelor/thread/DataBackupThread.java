/*
 * Archives, purges, or both, the aged rows of configured tables, one day, month or year unit at a
 * time, together with rows in tables that reference them by foreign key. processSession opens one
 * connection and calls process for each BackupSetting entry. process starts after the entry's
 * LastDataDate, finds the earliest remaining row, aligns it to a unit start, and handles each
 * whole unit older than the KeepingDuration cutoff. It runs the optional before and after SQL,
 * calls backup, then records the unit in LastDataDate through storeConfig. backup handles child
 * tables first, writes matching rows to a tab-separated file that it gzips into the backup
 * directory, and deletes them with a commit per table. The SQL reads Oracle dictionary views and
 * uses to_date.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.sql.Database;
import com.tellelor.util.AppException;
import com.tellelor.util.DateUtil;
import com.tellelor.util.FileUtil;
import com.tellelor.util.Global;
import com.tellelor.util.SmartZip;
import com.tellelor.util.StreamUtil;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.mgr.DataSourceManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DataBackupThread extends ManageableThread {
    /**
     * Write buffer for export files: 2097152 bytes, which is 2 × 1024 × 1024.
     */
    private static final int BUFFER_SIZE = 2097152;
    /**
     * One dictionary node per table setting; fillParameter substitutes an empty list when none is
     * configured, so processSession then does nothing.
     */
    protected List<DictionaryNode> backupSetting;
    protected String backupDir;
    protected String backupStyle;
    protected String backupFileFormat;
    protected String tempDir;
    /**
     * Byte 9 (tab) separates fields and byte 10 (newline) ends each record in export files.
     */
    protected int eofSymbol = 9;
    protected int eorSymbol = 10;
    /**
     * Pattern for date and time values in export files: a 17-digit timestamp down to milliseconds.
     */
    protected SimpleDateFormat rawDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * Builds a nested definition in which each BackupSetting group item is described by ndDetail,
     * followed by the global settings.
     */
    @Override
    public DictionaryNode getParameterDefinition() {
        // detail definition
        DictionaryNode ndDetail = new DictionaryNode();
        ndDetail.addChild(
            createParameterDefinition(
                "TableName",
                "Text",
                "Table need to be backup.",
                createTextParameterDefinition(50, null)
            )
        );
        ndDetail.addChild(
            createParameterDefinition(
                "DateFieldName",
                "Text",
                "Date field name to be compared with current time.",
                createTextParameterDefinition(50, null)
            )
        );
        // KeepingDuration is declared as text with default "99990"; process and validateParameter
        // parse it as an integer number of days.
        ndDetail.addChild(
            createParameterDefinition(
                "KeepingDuration",
                "Text",
                "The number of day data should be kept in database before backing up",
                createTextParameterDefinition(0, "99990")
            )
        );
        // These strings must match the comparisons in process. Any other or empty BackupMethod is
        // treated as "Backup only".
        List values = new ArrayList();
        values.add("Backup only");
        values.add("Clean only");
        values.add("Backup and clean");
        ndDetail.addChild(
            createParameterDefinition(
                "BackupMethod",
                "Combo",
                "Backup method, can be one of: Backup only: export old data to file; Clean only: delete old data; Backup and clean: export old data to file and delete them",
                createComboParameterDefinition(values)
            )
        );
        // Any other DataStyle value is treated as daily by process.
        values = new ArrayList();
        values.add("Daily");
        values.add("Monthly");
        values.add("Yearly");
        ndDetail.addChild(
            createParameterDefinition(
                "DataStyle",
                "Combo",
                "Style of datafile, can be daily (data file contain data of a day), Monthly, Yearly",
                createComboParameterDefinition(values)
            )
        );
        ndDetail.addChild(
            createParameterDefinition(
                "BeforeBackupSQL",
                "TextArea",
                "SQL to be executed before backup an unit. Can use $DataDate$ as parameter.",
                createTextParameterDefinition(16536, null)
            )
        );
        ndDetail.addChild(
            createParameterDefinition(
                "AfterBackupSQL",
                "TextArea",
                "SQL to be executed after backup an unit. Can use $DataDate$ as parameter.",
                createTextParameterDefinition(16536, null)
            )
        );
        // LastDataDate is both input and output: process rewrites it after each finished unit and
        // persists it.
        ndDetail.addChild(
            createParameterDefinition(
                "LastDataDate",
                "Date",
                "Last backup data date. Program will process data after this date only.",
                createTextParameterDefinition(30, null)
            )
        );
        // configuration definition
        DictionaryNode nd = new DictionaryNode();
        nd.addChild(createParameterDefinition("BackupSetting", "GroupList", "", ndDetail));
        nd.addChild(
            createParameterDefinition(
                "BackupDir",
                "Text",
                "Path to folder to store backup data file.",
                createTextParameterDefinition(1024, null)
            )
        );
        // BackupStyle is passed to FileUtil.backup when the gzipped file is placed.
        values = new ArrayList();
        values.add("Directly");
        values.add("Daily");
        values.add("Monthly");
        values.add("Yearly");
        nd.addChild(
            createParameterDefinition(
                "BackupStyle",
                "Combo",
                "Storage style of backup style, can be backup directly to the directory or backup to daily/monthly/yearly sub directory.",
                createComboParameterDefinition(values)
            )
        );
        nd.addChild(
            createParameterDefinition(
                "BackupFileFormat",
                "Text",
                "Format of backup file name, can use $TableName$, $Date$, $Time$, $DataDate$ as parameter.",
                createTextParameterDefinition(256, null)
            )
        );
        nd.addChild(
            createParameterDefinition(
                "TempDir",
                "Text",
                "Path to folder to store temp file created during backup process.",
                createTextParameterDefinition(1024, null)
            )
        );

        // The superclass parameters are appended after this class's own, so inherited settings
        // stay available.
        nd.children.addAll(super.getParameterDefinition().getChildList());
        return nd;
    }

    @Override
    public void fillParameter() throws Exception {
        DictionaryNode nd = getParameterList().getChild("BackupSetting");
        if (nd != null)
            backupSetting = nd.getChildList();
        else
            backupSetting = new ArrayList();
        backupDir = loadDirectory("BackupDir", true, true);
        backupStyle = loadMandatory("BackupStyle");
        backupFileFormat = loadMandatory("BackupFileFormat");
        // Requiring $DataDate$ gives each unit of a table its own file name even when $Date$ and
        // $Time$ are absent from the format.
        if (backupFileFormat.indexOf("$DataDate$") < 0) {
            throw new AppException(
                    "$DataDate$ have to be included in file name",
                    "this.fileNameFormat"
            );
        }
        tempDir = loadDirectory("TempDir", true, true);
        super.fillParameter();
    }

    /**
     * Checks every setting's mandatory, integer and date fields up front. A repeated table name
     * raises FTL-00010, so each table has at most one setting. The comparison is exact, so names
     * that differ only in case both pass.
     */
    @Override
    public void validateParameter() throws Exception {
        super.validateParameter();
        // check table name of detail
        List uniques = new ArrayList();
        for (Iterator iter = backupSetting.iterator(); iter.hasNext(); ) {
            DictionaryNode nd = (DictionaryNode) iter.next();
            String parameterName = "BackupSetting." + nd.getNodeName();
            String tableName = loadMandatory(parameterName + ".TableName", nd.getString("TableName"));
            loadMandatory(parameterName + ".DateFieldName", nd.getString("DateFieldName"));
            loadInteger(parameterName + ".KeepingDuration", nd.getString("KeepingDuration"));
            loadMandatory(parameterName + ".DataStyle", nd.getString("DataStyle"));
            loadDate(parameterName + ".LastDataDate", nd.getString("LastDataDate"));
            if (uniques.indexOf(tableName) >= 0) {
                throw new AppException(
                        "FTL-00010",
                        parameterName + ".TableName"
                );
            } else
                uniques.add(tableName);
        }
    }

    /**
     * All settings share one connection and run in configured order. An exception from one setting
     * stops the ones after it, and the connection is still closed in finally.
     */
    protected void processSession() throws Exception {
        logMonitor("Start backup process");
        Connection cn = null;
        try {
            cn = createConnection();
            for (Iterator iter = backupSetting.iterator(); iter.hasNext(); ) {
                DictionaryNode nd = (DictionaryNode) iter.next();
                process(cn, nd);
            }
        } finally {
            Database.closeObject(cn);
        }
        logMonitor("Backup process completed");
    }

    public void process(Connection cn, DictionaryNode nd) throws Exception {
        String parameterName = "BackupSetting." + nd.getNodeName();
        // gather common information
        String dataStyle = loadMandatory(parameterName + ".DataStyle", nd.getString("DataStyle"));
        Date dataDate = loadDate(parameterName + ".LastDataDate", nd.getString("LastDataDate"));
        String dateFormat;
        int additionType;
        // Picks the unit: for example, Monthly formats dates as yyyyMM and steps by one month,
        // while anything not Monthly or Yearly steps by one day.
        if ("Monthly".equals(dataStyle)) {
            dateFormat = "yyyyMM";
            additionType = Calendar.MONTH;
        } else if ("Yearly".equals(dataStyle)) {
            dateFormat = "yyyy";
            additionType = Calendar.YEAR;
        } else {
            dateFormat = "yyyyMMdd";
            additionType = Calendar.DATE;
        }
        // LastDataDate holds the start of the last finished unit, so adding one unit gives the
        // first unprocessed one. With Daily and LastDataDate on day 5, work starts at day 6.
        Calendar cl = Calendar.getInstance();
        cl.setTime(dataDate);
        cl.add(additionType, 1);
        dataDate = cl.getTime();
        // calculate date to be processed
        int keepingDuration = loadInteger(parameterName + ".KeepingDuration", nd.getString("KeepingDuration"));
        // Cutoff is today's trimmed date minus KeepingDuration days. With 30, only units ending
        // by the day 30 days ago are processed.
        Date keepingDate = DateUtil.trim(new Date());
        keepingDate = DateUtil.addDay(keepingDate, 0 - keepingDuration);
        // Returns early when even the first candidate unit does not start before the cutoff.
        if (!keepingDate.after(dataDate))
            return;
        // gather other information
        String tableName = loadMandatory(parameterName + ".TableName", nd.getString("TableName"));
        String dateFieldName = loadMandatory(parameterName + ".DateFieldName", nd.getString("DateFieldName"));
        String beforeBackupSql = nd.getString("BeforeBackupSQL");
        String afterBackupSql = nd.getString("AfterBackupSQL");
        String backupMethod = nd.getString("BackupMethod");
        boolean shouldExportData, shouldDeleteData;
        if ("Backup and clean".equals(backupMethod)) {
            shouldExportData = true;
            shouldDeleteData = true;
        } else if ("Clean only".equals(backupMethod)) {
            shouldExportData = false;
            shouldDeleteData = true;
        } else {
            shouldExportData = true;
            shouldDeleteData = false;
        }
        // start backing up by looping trough each unit need to be backed up
        logMonitor("Start backup table '" + tableName + "'");
        // Each pass handles one unit, checking the stop request and the cutoff before touching the
        // database.
        while (true) {
            // check for stop event
            if (shouldStopNow())
                break;
            // If there is still data need to be backed up
            if (!keepingDate.after(dataDate))
                break;
            // Find minimum date within the unit
            Statement stmt = null;
            ResultSet rs = null;
            try {
                // Finds the earliest date at or after dataDate, formatted to the hour, that is
                // also older than current_timestamp minus keepingDuration days. Stretches with no
                // rows are therefore skipped rather than producing empty units.
                String sql = "SELECT MIN("
                        + dateFieldName
                        + ") FROM "
                        + tableName
                        + " WHERE "
                        + dateFieldName
                        + " < current_timestamp-"
                        + keepingDuration
                        + " AND "
                        + dateFieldName
                        + " >= to_date('"
                        + StringUtil.format(dataDate, "yyyyMMddHH")
                        + "','YYYYMMDDHH24')";
                stmt = cn.createStatement();
                rs = stmt.executeQuery(sql);
                // MIN over no rows yields one row holding null, and that null ends this table's
                // processing.
                if (rs.next())
                    dataDate = rs.getDate(1);
                else
                    return;
                if (dataDate == null)
                    return;
            } finally {
                Database.closeObject(rs);
                Database.closeObject(stmt);
            }
            // Calculate the unit to be backed up
            if (additionType == Calendar.MONTH) {
                dataDate = DateUtil.trim(dataDate, Calendar.DATE);
            } else if (additionType == Calendar.YEAR) {
                dataDate = DateUtil.trim(dataDate, Calendar.DATE);
                dataDate = DateUtil.trim(dataDate, Calendar.MONTH);
            }
            //copy to datDate to nextDataDate.
            Calendar nextCl = Calendar.getInstance();
            nextCl.setTime(dataDate);
            nextCl.add(additionType, 1);
            Date nextDataDate = nextCl.getTime();
            // a unit that reaches past the cutoff still holds rows to keep
            if (nextDataDate.after(keepingDate))
                break;
            // start backing up data
            String formattedDataDate = StringUtil.format(dataDate, dateFormat);
            String formattedNextDataDate = StringUtil.format(nextDataDate, dateFormat);
            logMonitor("Start backing up data within " + formattedDataDate + " and " + formattedNextDataDate + " table " + tableName);
            // execute before backup sql if possible
            executeSql(cn, beforeBackupSql, formattedDataDate);
            // backup data
            SimpleDateFormat dataDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String dbDataDate = dataDateFormat.format(dataDate);
            String dbNextDataDate = dataDateFormat.format(nextDataDate);
            String condition = dateFieldName + ">=to_date('" + dbDataDate + "','YYYYMMDDHH24MISS')";
            condition += " and " + dateFieldName + "<to_date('" + dbNextDataDate + "','YYYYMMDDHH24MISS')";
            String fileName = formatBackupFileName(formattedDataDate, tableName);
            backup(cn, tableName, condition, fileName, shouldExportData, shouldDeleteData);
            // execute after backup sql if possible
            executeSql(cn, afterBackupSql, formattedDataDate);
            logMonitor("Backing up data within " + formattedDataDate + " and " + formattedNextDataDate + " table " + tableName + " completed");
            // save current data date
            nd.setString("LastDataDate", StringUtil.format(dataDate, Global.DATE_FORMAT));
            storeConfig();
            // loop each unit here
            dataDate = nextDataDate;
        }
        logMonitor("Backup table '" + tableName + "' completed");
    }

    /**
     * Null or empty SQL is skipped. Otherwise every $DataDate$ is replaced textually, for example
     * by a yyyyMM string for Monthly, and run with executeUpdate.
     */
    private void executeSql(Connection cn, String sql, String dataDate) throws SQLException {
        if (sql != null && !sql.isEmpty()) {
            String statement = StringUtil.replaceAll(sql, "$DataDate$", dataDate);
            Statement stmt = null;
            try {
                stmt = cn.createStatement();
                stmt.executeUpdate(statement);
            } finally {
                Database.closeObject(stmt);
            }
        }
    }

    /**
     * Recurses into referencing tables before handling this one, so child rows are exported and
     * deleted before the parent rows they point to. Export always runs before delete, so with both
     * flags set the rows are already in a file when removed.
     */
    protected void backup(Connection cn, String tableName, String condition, String fileName, boolean shouldExportData, boolean shouldDeleteData) throws Exception {
        // get all child tables
        List<ReferenceDefinition> references = queryTableReference(cn, tableName);
        for (Iterator iter = references.iterator(); iter.hasNext(); ) {
            ReferenceDefinition reference = (ReferenceDefinition) iter.next();
            // a table referring to itself holds its child rows in the rows handled here
            if (reference.foreignTableName.equalsIgnoreCase(tableName))
                continue;
            // A single-column key such as ORDER_ID referencing ORDERS(ID) gives "(ORDER_ID) in
            // (select ID from ORDERS where <condition>)". Deeper descendants nest this again
            // inside their own condition.
            String childCondition = "(" + StringUtil.join(reference.foreignColumns) + ") in (select " + StringUtil.join(reference.primaryColumns) + " from " + reference.primaryTableName + " where " + condition + ")";
            // Child files get the lowercase table name appended, as in "<fileName>.order_items".
            String childFileName = fileName + "." + reference.foreignTableName.toLowerCase();
            backup(cn, reference.foreignTableName, childCondition, childFileName, shouldExportData, shouldDeleteData);
        }
        // back up data of the table
        if (shouldExportData) {
            Statement stmt = null;
            ResultSet rs = null;
            try {
                // export data to a temporary file
                logMonitor("Start exporting data to file '" + fileName + "'");
                String sql = "select * from " + tableName + " where " + condition;
                stmt = cn.createStatement();
                rs = stmt.executeQuery(sql);
                // tempDir and fileName are joined by plain concatenation.
                String tempFilePath = tempDir + fileName;
                int exportedCount = export(tableName, rs, tempFilePath);
                // zip
                SmartZip.gzip(tempFilePath, tempFilePath + ".gz");
                FileUtil.deleteFile(tempFilePath);
                // move to backup dir
                String backupFileName = fileName + ".gz";
                backupFileName = FileUtil.backup(tempDir, backupDir, backupFileName, backupFileName, backupStyle, false);
                logMonitor("Completed, " + exportedCount + " records has been written to " + backupFileName);
            } finally {
                Database.closeObject(rs);
                Database.closeObject(stmt);
            }
        }
        // delete data of the table
        if (shouldDeleteData) {
            Statement stmt = null;
            try {
                logMonitor("Start deleting data '" + fileName + "'");
                String sql = "delete from " + tableName + " where " + condition;
                stmt = cn.createStatement();
                int deleted = stmt.executeUpdate(sql);
                // Each table's delete is committed on its own, so child rows deleted earlier stay
                // deleted even if a later step throws.
                cn.commit();
                logMonitor("Completed, " + deleted + " records has been deleted");
            } finally {
                Database.closeObject(stmt);
            }
        }
    }

    /**
     * One foreign key that points at a table: the constraint names and the ordered column lists on
     * each side.
     */
    private static class ReferenceDefinition {
        public String primaryKey;
        public String primaryTableName;
        public List<String> primaryColumns;
        public String foreignKey;
        public String foreignTableName;
        public List<String> foreignColumns;
    }

    /**
     * First finds every referential ('R') constraint in user_constraints whose referenced
     * constraint belongs to tableName, compared in upper case. Then it reads the column lists of
     * both constraints from user_cons_columns, ordered by position, so the lists pair up for the
     * tuple IN test in backup.
     */
    private List<ReferenceDefinition> queryTableReference(
            Connection cn,
            String tableName
    ) throws Exception {
        List<ReferenceDefinition> result = new LinkedList<ReferenceDefinition>();
        // query for foreign and primary table
        String sql = "SELECT f.table_name, f.constraint_name, p.constraint_name"
                + " FROM user_constraints f, user_constraints p"
                + " WHERE f.constraint_type = 'R'"
                + " AND f.r_constraint_name = p.constraint_name"
                + " AND UPPER (p.table_name) = '"
                + tableName.toUpperCase()
                + "'";
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = cn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                ReferenceDefinition reference = new ReferenceDefinition();
                reference.primaryTableName = tableName;
                reference.foreignTableName = rs.getString(1);
                reference.foreignKey = rs.getString(2);
                reference.primaryKey = rs.getString(3);
                result.add(reference);
            }
        } finally {
            Database.closeObject(rs);
            Database.closeObject(stmt);
        }
        // get columns for each foreign keys
        for (Iterator iter = result.iterator(); iter.hasNext(); ) {
            ReferenceDefinition reference = (ReferenceDefinition) iter.next();
            // primary columns
            reference.primaryColumns = new LinkedList<String>();
            sql = "SELECT column_name FROM user_cons_columns WHERE constraint_name = '"
                    + reference.primaryKey
                    + "' ORDER BY position";
            Statement primaryStmt = null;
            ResultSet primaryRs = null;
            try {
                primaryStmt = cn.createStatement();
                primaryRs = primaryStmt.executeQuery(sql);
                while (primaryRs.next())
                    reference.primaryColumns.add(primaryRs.getString(1));
            } finally {
                Database.closeObject(primaryRs);
                Database.closeObject(primaryStmt);
            }
            // foreign columns
            reference.foreignColumns = new LinkedList<String>();
            sql = "SELECT column_name FROM user_cons_columns WHERE constraint_name = '"
                    + reference.foreignKey
                    + "' ORDER BY position";
            Statement foreignStmt = null;
            ResultSet foreignRs = null;
            try {
                foreignStmt = cn.createStatement();
                foreignRs = foreignStmt.executeQuery(sql);
                while (foreignRs.next())
                    reference.foreignColumns.add(foreignRs.getString(1));
            } finally {
                Database.closeObject(foreignRs);
                Database.closeObject(foreignStmt);
            }
        }
        // finish
        return result;
    }

    /**
     * $Date$ and $Time$ come from the current clock in the Global formats, so repeated runs give
     * different names. $DataDate$ carries the unit in its own format.
     */
    protected String formatBackupFileName(String dataDate, String tableName) {
        String result = backupFileFormat;
        Date currentDate = new Date();
        result = StringUtil.replaceAll(result, "$TableName$", tableName);
        result = StringUtil.replaceAll(result, "$DataDate$", dataDate);
        result = StringUtil.replaceAll(result, "$Date$", StringUtil.format(currentDate, Global.DATE_FORMAT));
        result = StringUtil.replaceAll(result, "$Time$", StringUtil.format(currentDate, Global.TIME_FORMAT));
        return result;
    }

    protected int export(String tableName, ResultSet rs, String fileName) throws Exception {
        ResultSetMetaData metaData = rs.getMetaData();
        int fieldCount = metaData.getColumnCount();
        if (fieldCount == 0)
            throw new Exception("Export failed, no field selected");
        FileOutputStream os = null;
        BufferedOutputStream bos = null;
        try {
            // create output stream
            File file = new File(fileName);
            // Creates the parent folder if needed, so a nested temp path works on first use.
            FileUtil.forceFolderExist(file.getParent());
            os = new FileOutputStream(file);
            bos = new BufferedOutputStream(os, BUFFER_SIZE);
            // write table name
            bos.write(tableName.getBytes());
            bos.write(eorSymbol);
            // get field type
            char[] fieldTypes = new char[fieldCount];
            for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                int type = metaData.getColumnType(fieldIndex + 1);
                if ((type == Types.DATE) || (type == Types.TIMESTAMP) || (type == Types.TIME))
                    fieldTypes[fieldIndex] = 'D';
                else if ((type == Types.BIGINT)
                        || (type == Types.REAL)
                        || (type == Types.DECIMAL)
                        || (type == Types.TINYINT)
                        || (type == Types.FLOAT)
                        || (type == Types.DOUBLE)
                        || (type == Types.INTEGER)
                        || (type == Types.NUMERIC)
                        || (type == Types.SMALLINT))
                    fieldTypes[fieldIndex] = 'N';
                else
                    fieldTypes[fieldIndex] = 'S';
                // write field type to file
                bos.write(fieldTypes[fieldIndex]);
                // Separators go only between fields, never after the last one.
                if (fieldIndex < fieldCount - 1)
                    bos.write(eofSymbol);
            }
            bos.write(eorSymbol);
            // write column name to file
            for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                bos.write(StringEscapeUtil.escapeJava(metaData.getColumnName(fieldIndex + 1)).getBytes());
                if (fieldIndex < fieldCount - 1)
                    bos.write(eofSymbol);
            }
            bos.write(eorSymbol);
            // output data
            int recordCount = 0;
            while (rs.next()) {
                String fieldValue;
                for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                    if (fieldTypes[fieldIndex] == 'D') {
                        Timestamp timestampValue = rs.getTimestamp(fieldIndex + 1);
                        // Dates, times and timestamps are all read as Timestamp and written with
                        // rawDateFormat.
                        if (timestampValue != null)
                            bos.write(rawDateFormat.format(timestampValue).getBytes());
                    } else if (fieldTypes[fieldIndex] == 'N') {
                        fieldValue = rs.getString(fieldIndex + 1);
                        if (fieldValue != null)
                            bos.write(fieldValue.getBytes());
                    } else {
                        fieldValue = rs.getString(fieldIndex + 1);
                        if (fieldValue != null) {
                            // Backslashes are doubled first so the escapes added next stay
                            // distinguishable. A real tab becomes backslash-t, while a literal
                            // backslash-t in the data becomes backslash-backslash-t.
                            fieldValue = StringUtil.replaceAll(fieldValue, "\\", "\\\\");
                            fieldValue = StringUtil.replaceAll(fieldValue, "\t", "\\t");
                            fieldValue = StringUtil.replaceAll(fieldValue, "\n", "\\n");
                            fieldValue = StringUtil.replaceAll(fieldValue, "\r", "\\r");
                            bos.write(fieldValue.getBytes(Global.ENCODING));
                        }
                    }
                    if (fieldIndex < fieldCount - 1)
                        bos.write(eofSymbol);
                }
                bos.write(eorSymbol);
                ++recordCount;
            }
            return recordCount;
        } finally {
            // Closing the buffered stream flushes the remaining bytes before the file stream
            // itself is closed.
            StreamUtil.safeClose(bos);
            StreamUtil.safeClose(os);
        }
    }

    /**
     * Each call takes a new connection from the shared data source; processSession closes it.
     */
    protected Connection createConnection() throws Exception {
        return DataSourceManager.getInstance().getDataSource().getConnection();
    }
}
