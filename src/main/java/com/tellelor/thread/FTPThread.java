/*
 * Runs FTP jobs over a list of locations, sharing one set of protected fields that hold whichever
 * location is loaded at the moment. processSession takes each location in turn:
 * loadOneLocationSetting fills the fields and the MVEL context, connect opens and logs in a fresh
 * FTPClient, and the subclass's listFile, getListedFileCount, process and changeProcessDate then
 * read those same fields and the client. Because each location overwrites the fields, subclass
 * code must only use them between loading and the next location. disconnect always runs after a
 * location, whether it succeeded or failed.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.mvel2.MVEL;

/**
 * Base of the jobs that move files over FTP. Each session goes through the locations of
 * LocationList: it loads the location's settings, connects and logs in, lists the files
 * (listFile), handles each listed file (process), and when nothing was listed moves the process
 * date to the next dated folder (changeProcessDate). A failing location is logged and the next one
 * is tried.
 */
public abstract class FTPThread extends ManageableThread {
	protected String remoteStyle, processDate, dateFormat, tempDir, locationName, remoteDir, wildcard, scanDir, backupDir, backupStyle;
	protected String additionChildPath, additionChildName, remoteFilePath, localDir, backupFilePath, localFilePath, localStyle;
	protected String backupFileFormat, localFileFormat;
	protected boolean isNewDirectory, isListing, recursive;
	protected DictionaryNode locationNode;
	protected Map<String, Object> context;
	protected FTPClient ftpClient;

	protected String host, userName, password;
	protected int port;

	@Override
	public DictionaryNode getParameterDefinition() {
		DictionaryNode ndDetail = new DictionaryNode();
		ndDetail.addChild(createParameterDefinition("Host", "Text", "FTP server host.", createTextParameterDefinition(256, null)));
		ndDetail.addChild(createParameterDefinition("Port", "Text", "FTP server port (21 when empty).", createTextParameterDefinition(0, "99990")));
		ndDetail.addChild(createParameterDefinition("UserName", "Text", "User name to log in.", createTextParameterDefinition(256, null)));
		ndDetail.addChild(createParameterDefinition("Password", "Password", "Password to log in.", createTextParameterDefinition(256, null)));
		ndDetail.addChild(createParameterDefinition("RemoteDir", "Text", "Folder on the FTP server.", createTextParameterDefinition(1024, null)));
		List<String> values = new ArrayList<>();
		values.add("Directly");
		values.add("Daily");
		values.add("Monthly");
		values.add("Yearly");
		// The FTPStyle combo gets the four storage styles, before "Delete file" is added to the
		// list.
		ndDetail.addChild(createParameterDefinition("FTPStyle", "Combo", "Files are directly in RemoteDir, or in its sub folder named by ProcessDate.", createComboParameterDefinition(values)));
		ndDetail.addChild(createParameterDefinition("DateFormat", "Text", "Format of the dated sub folder names.", createTextParameterDefinition(64, null)));
		ndDetail.addChild(createParameterDefinition("ProcessDate", "Text", "The dated sub folder being processed.", createTextParameterDefinition(64, null)));
		ndDetail.addChild(createParameterDefinition("Wildcard", "Text", "Wildcard of the file names to process.", createTextParameterDefinition(256, null)));
		ndDetail.addChild(createParameterDefinition("Recursive", "Check", "Process the sub folders too?", null));
		ndDetail.addChild(createParameterDefinition("FtpFileFormat", "Text", "MVEL expression of the remote file name (variable fileName).", createTextParameterDefinition(256, null)));
		ndDetail.addChild(createParameterDefinition("BackupDir", "Text", "Folder on the FTP server that processed files are moved to (empty: left in place).", createTextParameterDefinition(1024, null)));
		// A new list is built so that adding "Delete file" cannot alter the list already handed to
		// the FTPStyle combo.
		values = new ArrayList<>(values);
		values.add("Delete file");
		ndDetail.addChild(createParameterDefinition("BackupStyle", "Combo", "Storage style of the remote backup folder, or delete the processed file.", createComboParameterDefinition(values)));
		ndDetail.addChild(createParameterDefinition("BackupFileFormat", "Text", "MVEL expression of the backup file name (variable fileName).", createTextParameterDefinition(256, null)));
		ndDetail.addChild(createParameterDefinition("LocalDir", "Text", "Local folder that files are stored in.", createTextParameterDefinition(1024, null)));
		// The first four entries leave out "Delete file", because a local folder can only be a
		// storage place.
		ndDetail.addChild(createParameterDefinition("LocalStyle", "Combo", "Storage style of the local folder.", createComboParameterDefinition(values.subList(0, 4))));
		ndDetail.addChild(createParameterDefinition("LocalFileFormat", "Text", "MVEL expression of the local file name (variable fileName).", createTextParameterDefinition(256, null)));
		ndDetail.addChild(createParameterDefinition("TempDir", "Text", "Local folder that files are downloaded to first.", createTextParameterDefinition(1024, null)));
		DictionaryNode nd = new DictionaryNode();
		nd.addChild(createParameterDefinition("LocationList", "GroupList", "List of FTP locations.", ndDetail));
		// The parent's parameter definitions follow LocationList in the returned node.
		nd.children.addAll(super.getParameterDefinition().getChildList());
		return nd;
	}

	protected List<DictionaryNode> getLocationList() {
		DictionaryNode nd = getParameterList().getChild("LocationList");
		// Without a LocationList node there are no locations, so validation and sessions do
		// nothing.
		return nd == null ? new ArrayList<DictionaryNode>() : nd.getChildList();
	}

	/**
	 * Checks every location's settings; afterwards the fields hold the last location.
	 */
	@Override
	public void validateParameter() throws Exception {
		super.validateParameter();
		for (DictionaryNode nd : getLocationList()) {
			loadOneLocationSetting(nd);
		}
	}

	public void loadOneLocationSetting(DictionaryNode nd) throws Exception {
		// Key path prefix handed to the load helpers, e.g. a location named Main gives
		// "LocationList.Main.Host".
		String name = "LocationList." + nd.getNodeName() + ".";
		locationNode = nd;
		locationName = nd.getNodeName();
		host = loadMandatory(name + "Host", nd.getString("Host"));
		// A missing or empty Port gives the FTP default 21; otherwise the value must be an
		// unsigned integer.
		port = StringUtil.nvlEx(nd.getString("Port"), "").isEmpty() ? 21 : loadUnsignedInteger(name + "Port", nd.getString("Port"));
		userName = loadMandatory(name + "UserName", nd.getString("UserName"));
		password = StringUtil.nvl(nd.getString("Password"), "");
		// Remote folders always end with "/" so that file names can be appended directly.
		remoteDir = folder(loadMandatory(name + "RemoteDir", nd.getString("RemoteDir")));
		remoteStyle = StringUtil.nvl(nd.getString("FTPStyle"), "");
		dateFormat = StringUtil.nvl(nd.getString("DateFormat"), "");
		processDate = StringUtil.nvl(nd.getString("ProcessDate"), "");
		isNewDirectory = loadBoolean(name + "NewDirectory", nd.getString("NewDirectory"));
		wildcard = loadMandatory(name + "Wildcard", nd.getString("Wildcard"));
		recursive = loadBoolean(name + "Recursive", nd.getString("Recursive"));
		backupDir = StringUtil.nvl(nd.getString("BackupDir"), "");
		// An empty BackupDir stays empty instead of becoming "/", so it keeps meaning that
		// processed files are left in place.
		if (!backupDir.isEmpty()) {
			backupDir = folder(backupDir);
		}
		backupStyle = StringUtil.nvl(nd.getString("BackupStyle"), "");
		backupFileFormat = StringUtil.nvlEx(nd.getString("BackupFileFormat"), "fileName");
		localDir = loadDirectory(name + "LocalDir", nd.getString("LocalDir"), true, true);
		localStyle = StringUtil.nvl(nd.getString("LocalStyle"), "");
		localFileFormat = StringUtil.nvlEx(nd.getString("LocalFileFormat"), "fileName");
		tempDir = loadDirectory(name + "TempDir", nd.getString("TempDir"), true, true);
		// A new context per location, so values put in for one location do not carry over to the
		// next.
		context = new HashMap<String, Object>();
		context.put("locationName", locationName);
		context.put("processDate", processDate);
	}

	private static String folder(String path) {
		// "/in" becomes "/in/"; "/in/" is returned unchanged.
		return path.endsWith("/") ? path : path + "/";
	}

	/**
	 * The value of an MVEL expression over the location's context (fileName: the file at hand).
	 */
	public Object executeMVEL(String expression) throws Exception {
		return MVEL.eval(expression, context);
	}

	@Override
	protected void processSession() throws Exception {
		for (DictionaryNode nd : getLocationList()) {
			// A stop request is honoured between locations; a location already started finishes
			// its current file first.
			if (shouldStopNow()) {
				break;
			}
			try {
				// Settings must be loaded before connect, which reads host, port, userName and
				// password from the fields.
				loadOneLocationSetting(nd);
				connect();
				listFile();
				int count = getListedFileCount();
				logMonitor(locationName + ": " + count + " file(s) listed");
				// Files are handed over by index 0 to count - 1, and the stop flag is checked
				// before each one.
				for (int i = 0; i < count && !shouldStopNow(); i++) {
					process(i);
				}
				// Only an empty listing moves the process date on; when files were found the same
				// folder is listed again next session.
				if (count == 0) {
					changeProcessDate();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Uses the node's own name so the message is right even when loading the settings
				// failed; the loop then goes on with the next location.
				logMonitor(nd.getNodeName() + ": Error occured: " + ex.getMessage(), shouldAlertByMail());
			} finally {
				// Runs after a failure too, including one inside connect, so a half-opened
				// connection is closed before the next location.
				disconnect();
			}
		}
	}

	protected void connect() throws Exception {
		ftpClient = new FTPClient();
		ftpClient.connect(host, port);
		// A TCP connection can open while the server still answers with a refusal, so the reply
		// code of the greeting is checked.
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			throw new Exception("FTP server " + host + ":" + port + " refused the connection: " + ftpClient.getReplyString());
		}
		// login reports a rejected user or password by returning false rather than throwing.
		if (!ftpClient.login(userName, password)) {
			throw new Exception("Login to FTP server " + host + ":" + port + " as " + userName + " failed: " + ftpClient.getReplyString());
		}
		ftpClient.enterLocalPassiveMode();
		// Binary mode stops the client from converting line endings, which it does in its default
		// ASCII mode.
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
	}

	protected void disconnect() {
		try {
			// ftpClient is null before the first connect and may already be closed, so only an
			// open connection is logged out.
			if (ftpClient != null && ftpClient.isConnected()) {
				ftpClient.logout();
				ftpClient.disconnect();
			}
		} catch (Exception ex) {
			// Errors are only printed, so a failing logout can neither hide the location's own
			// error nor end the loop.
			ex.printStackTrace();
		}
	}

	/**
	 * fileIndex lies between 0 and getListedFileCount() - 1 for the listing made by the last
	 * listFile call.
	 */
	public abstract void process(int fileIndex) throws Exception;

	public abstract void changeProcessDate() throws Exception;

	public abstract void listFile() throws Exception;

	public abstract int getListedFileCount() throws Exception;
}
