package com.tellelor.wak;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.wak.mgr.DBHelper;

import java.sql.Connection;

/**
 * Installs data into the application's database.
 */
public class WakInstaller {

    /**
     * Runs a batch script node: SQL templates (Declare) filled with tab-separated rows (Data),
     * $applicationId$ replaced.
     */
    public static void executeBatchScript(DictionaryNode node, Connection connection, String applicationId) throws Exception {
        DBHelper.batchUpdate(node, connection, applicationId);
    }
}
