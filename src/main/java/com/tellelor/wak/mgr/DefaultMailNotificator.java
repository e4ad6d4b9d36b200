/*
 * Sends an HTML mail now or defers it, and records every mail as a row in MAIL_OUT_QUEUE on the
 * action's database connection. A future expectedTime only inserts the row, with SENT_TIME set to
 * the Global.NULL_DATE_SQL expression. Otherwise the mail goes out through Mailer first, and the
 * row is written afterwards with LAST_TRY_TIME and SENT_TIME set to the current time.
 */
package com.tellelor.wak.mgr;

import com.tellelor.sql.Database;
import com.tellelor.util.AppException;
import com.tellelor.util.Global;
import com.tellelor.util.Log;
import com.tellelor.wak.DBAction;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;

import javax.mail.Session;
import javax.mail.Transport;

public class DefaultMailNotificator extends AbstractMailNotificator {
    private static final java.util.logging.Logger logger = Log.getLogger();

    /**
     * If sending fails, the exception is rethrown as AppException SendMailFailed and no row is
     * inserted, because the insert comes after the send.
     */
    @Override
    public void sendMail(DBAction action, String sender, String recipient, String subject,
            String content, Date expectedTime, String referenceId) throws Exception {
        logger.log(Level.INFO, "Sending mail with subject {0} from {1} to {2}", new Object[] { subject, sender, recipient });

        // A null expectedTime, or one at or before the current millisecond, counts as due now; a
        // time one second ahead takes the queue branch.
        if (expectedTime != null && expectedTime.getTime() > System.currentTimeMillis()) {
            PreparedStatement stmt = null;
            try {
                // The id comes from SEQ_MAIL_OUT_QUEUE and try_count starts at 0. The NVL fallback
                // never applies in this branch, because expectedTime is non-null here.
                String sql = "insert into MAIL_OUT_QUEUE(message_id,message_time,sender,recipient,subject,MESSAGE,expected_time,try_count,REFERENCE_ID,SENT_TIME) values(SEQ_MAIL_OUT_QUEUE.nextval,current_timestamp,?,?,?,?,NVL(?,current_timestamp),0,?," + Global.NULL_DATE_SQL + ")";
                stmt = action.getConnection().prepareStatement(sql);
                stmt.setString(1, sender);
                stmt.setString(2, recipient);
                stmt.setString(3, subject);
                stmt.setString(4, content);
                stmt.setTimestamp(5, new Timestamp(expectedTime.getTime()));
                stmt.setString(6, referenceId);
                stmt.executeUpdate();
            } finally {
                // Closing in finally releases the statement even when the insert throws.
                Database.closeObject(stmt);
            }
        } else {
            try {
                Session session = Mailer.createMailSession();
                Transport transport = Mailer.createMailTransport(session);
                // Each call opens its own session and transport, and the content type marks the
                // body as UTF-8 HTML.
                Mailer.sendMessage(session, transport, sender, recipient, subject, content, "text/html; charset=UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new AppException("SendMailFailed", ex.getMessage());
            }

            PreparedStatement stmt = null;
            try {
                String sql = "insert into MAIL_OUT_QUEUE(message_id,message_time,sender,recipient,subject,MESSAGE,expected_time,try_count,REFERENCE_ID,LAST_TRY_TIME,SENT_TIME) values(SEQ_MAIL_OUT_QUEUE.nextval,current_timestamp,?,?,?,?,NVL(?,current_timestamp),0,?,current_timestamp,current_timestamp)";
                stmt = action.getConnection().prepareStatement(sql);
                stmt.setString(1, sender);
                stmt.setString(2, recipient);
                stmt.setString(3, subject);
                stmt.setString(4, content);
                // A null expectedTime binds SQL NULL, so NVL stores current_timestamp as
                // expected_time.
                if (expectedTime == null) {
                    stmt.setTimestamp(5, null);
                } else {
                    stmt.setTimestamp(5, new Timestamp(expectedTime.getTime()));
                }
                stmt.setString(6, referenceId);
                stmt.executeUpdate();
            } finally {
                Database.closeObject(stmt);
            }
        }
    }
}
