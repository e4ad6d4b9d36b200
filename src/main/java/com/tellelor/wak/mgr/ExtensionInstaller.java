/*
 * Contract for installer classes that ExtensionInstallerManager creates from configuration;
 * getInstallerData returns bytes for a name, and install and upgrade take those bytes with an
 * action, a target path and a server flag.
 */
package com.tellelor.wak.mgr;

import com.tellelor.wak.Action;

public interface ExtensionInstaller {
    public byte[] getInstallerData(String name) throws Exception;
    public void install(Action action, byte[] installerData, String installationPath, boolean withServer) throws Exception;
    public void upgrade(String version, Action action, byte[] installerData, String installationPath, boolean withServer) throws Exception;
    public void uninstall(Action action, String installationPath, String options) throws Exception;
}
