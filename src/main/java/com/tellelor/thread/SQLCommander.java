/*
 * Runs one configured SQL command per session on a new connection and copies the server's
 * DBMS_OUTPUT buffer into the monitor log, whether the command succeeds or fails. The connection
 * comes from createConnection, which a subclass can override to target another database. The
 * connection is closed at the end of every session.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.sql.Database;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.mgr.DataSourceManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;

public class SQLCommander extends ManageableThread {

	protected String sqlCommand;

	@Override
	public DictionaryNode getParameterDefinition() {
		DictionaryNode nd=new DictionaryNode();
		nd.addChild(createParameterDefinition("SQLCommand","TextArea","SQL command need to be executed each session.",createTextParameterDefinition(16536,null)));
		nd.children.addAll(super.getParameterDefinition().getChildList());
		return nd;
	}

	@Override
	public void fillParameter() throws Exception {
		sqlCommand=loadMandatory("SQLCommand");
		super.fillParameter();
	}

	public void processSession() throws Exception {
		Connection cn=null;
		try{
			cn=createConnection();
			logMonitor("Start executing command\n"+sqlCommand);
			Statement stmt=null;
			try{
				stmt=cn.createStatement();
				// Output buffering is enabled before the command runs, so lines the command writes
				// with DBMS_OUTPUT can be read back afterwards.
				stmt.executeUpdate("{ call DBMS_OUTPUT.ENABLE }");
				stmt.executeUpdate(sqlCommand);
			}
			finally{
				//--fetch server output, also when the command failed
				CallableStatement lineCall=null;
				try{
					lineCall=cn.prepareCall("{ call DBMS_OUTPUT.GET_LINE(?,?) }");
					lineCall.registerOutParameter(1,Types.VARCHAR);
					lineCall.registerOutParameter(2,Types.NUMERIC);
					// GET_LINE returns status 0 while a line was read, and any other status ends
					// the loop. A null line is logged as empty text.
					while(true){
						lineCall.executeUpdate();
						if(lineCall.getString(2).equals("0")){
							logMonitor(StringUtil.nvl(lineCall.getString(1),""));
						}
						else{break;}
					}
					// Disabling is attempted only if the statement was created.
					if(stmt!=null){
						stmt.executeUpdate("{ call DBMS_OUTPUT.DISABLE }");
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
				finally{
					Database.closeObject(lineCall);
				}
				Database.closeObject(stmt);
			}
			// This is reached only when the command succeeded.
			logMonitor("Completed");
		}
		finally{
			Database.closeObject(cn);
		}
	} /*End of processSession*/

	protected Connection createConnection() throws Exception{
		return DataSourceManager.getInstance().getDataSource().getConnection();
	}

}
