import java.io.File;
import java.util.List;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Starts Apache FtpServer (from Maven Central) on this machine for a run of FTPReceiver:
 * java -cp "../target/tools/ftp/*" tools/FtpServer.java [port] [root folder] [user] [password]
 * (defaults 2121 ftp-root wak wak).
 */
public class FtpServer {
    public static void main(String[] args) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("localhost");
        listener.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 2121);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        File root = new File(args.length > 1 ? args[1] : "ftp-root");
        root.mkdirs();
        user.setHomeDirectory(root.getAbsolutePath());
        user.setName(args.length > 2 ? args[2] : "wak");
        user.setPassword(args.length > 3 ? args[3] : "wak");
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        factory.createServer().start();
        System.out.println("FTP server on localhost:" + listener.getPort() + ", root " + root.getAbsolutePath());
    }
}
