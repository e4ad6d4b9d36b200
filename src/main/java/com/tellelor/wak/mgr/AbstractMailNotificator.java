package com.tellelor.wak.mgr;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.DateUtil;
import com.tellelor.util.Global;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.DBAction;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A notificator that mails: the node's Sender, Recipient, Subject, Content, ExpectedTime
 * (Global.DATE_TIME_FORMAT; none or past = now) and ReferenceId, with $name$ replaced by the
 * action's parameters. A recipient "user:&lt;name&gt;" or "group:&lt;name&gt;" stands for the
 * e-mail of that user or of the users of that group.
 */
public abstract class AbstractMailNotificator implements Notificator {

    public abstract void sendMail(DBAction action, String sender, String recipient, String subject, String content, Date expectedTime,
            String referenceId) throws Exception;

    @Override
    public void process(Object object, DictionaryNode node) throws Exception {
        DBAction action = (DBAction) object;
        List<String> recipients = new ArrayList<>();
        for (String recipient : StringUtil.toStringVector(text(action, node, "Recipient").replace(';', ','))) {
            recipients.addAll(expand(action.getConnection(), recipient.trim()));
        }
        if (recipients.isEmpty()) {
            throw new Exception("No recipient to notify, at " + node.getTrace());
        }
        String expectedTime = text(action, node, "ExpectedTime");
        sendMail(action, text(action, node, "Sender"), StringUtil.join(recipients, ","), text(action, node, "Subject"), text(action, node, "Content"),
                expectedTime.isEmpty() ? null : DateUtil.toDate(expectedTime, Global.DATE_TIME_FORMAT), text(action, node, "ReferenceId"));
    }

    /**
     * The node's child value with $name$ replaced by the action's parameters.
     */
    private static String text(DBAction action, DictionaryNode node, String name) throws Exception {
        return StringUtil.replaceAll(action.getString(node, name), action.getParameters());
    }

    private static List<String> expand(Connection cn, String recipient) throws Exception {
        List<String> result = new ArrayList<>();
        if (recipient.startsWith("user:")) {
            String email = NotificationHelper.getUserEmail(cn, recipient.substring(5));
            if (email != null && !email.isEmpty()) {
                result.add(email);
            }
        } else if (recipient.startsWith("group:")) {
            result.addAll(NotificationHelper.getGroupEmails(cn, recipient.substring(6)));
        } else if (!recipient.isEmpty()) {
            result.add(recipient);
        }
        return result;
    }
}
