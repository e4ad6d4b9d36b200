/*
 * Runs the inherited SQL command session against a database given by its own URL, user name and
 * password instead of the shared data source, by overriding createConnection. Its connection
 * parameters are declared ahead of the inherited ones. They are loaded before the superclass loads
 * SQLCommand.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.sql.Database;
import com.tellelor.util.StringUtil;

import java.sql.Connection;

public class SQLCommanderEx extends SQLCommander {

	protected String dbUrl;
	protected String dbUserName;
	protected String dbPassword;

	@Override
	public DictionaryNode getParameterDefinition() {
		DictionaryNode nd=new DictionaryNode();
		nd.addChild(createParameterDefinition("DBUrl","Text","Connection url to database.",createTextParameterDefinition(256,null)));
		nd.addChild(createParameterDefinition("DBUserName","Text","User name to connect to database (this user should have DBA priviledge).",createTextParameterDefinition(256,null)));
		nd.addChild(createParameterDefinition("DBPassword","Password","Password of user to connect to database.",createTextParameterDefinition(128,null)));
		nd.children.addAll(super.getParameterDefinition().getChildList());
		return nd;
	}

	@Override
	public void fillParameter() throws Exception {
		dbUrl=loadMandatory("DBUrl");
		dbUserName=loadMandatory("DBUserName");
		// The password is optional and a missing value becomes an empty string, while the URL and
		// user name are mandatory.
		dbPassword=StringUtil.nvl(getParameter("DBPassword"),"");
		super.fillParameter();
	}

	@Override
	protected Connection createConnection() throws Exception{
		// Called from the inherited processSession, which closes this connection at the end of
		// each session.
		return Database.getConnection(dbUrl,dbUserName,dbPassword);
	}
}
