package com.tellelor.wak.mgr;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.AppException;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.Action;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

/**
 * Validation failures of DBHelper's processes. A failure's message is the validation node's
 * Message child, else the action's text Message.&lt;code&gt; (e.g. Message.FTL-00002), else the
 * code; {0}, {1}… are replaced by the failure's values (the field's title first).
 */
public class ValidationHelper {

    /**
     * Whether the query returns a row.
     */
    public static boolean validateSql(Connection cn, String sql) throws Exception {
        try (Statement stmt = cn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next();
        }
    }

    public static Exception getValidationException(String code, String[] args, String message) {
        return new AppException(format(message == null || message.isEmpty() ? code : message, args), args);
    }

    public static Exception getValidationException(Action action, String code, String name, DictionaryNode node) throws Exception {
        return getValidationException(action, code, new String[]{title(action, name)}, node);
    }

    /**
     * As the other forms; $name$ in the message is replaced by the request's value of name.
     */
    public static Exception getValidationException(Action action, String code, String name, DictionaryNode node, Map<String, Object> request) throws Exception {
        AppException ex = (AppException) getValidationException(action, code, name, node);
        return new AppException(StringUtil.replaceAll(ex.getMessage(), request), ex.getParams());
    }

    public static Exception getValidationException(Action action, String code, String[] args, DictionaryNode node) throws Exception {
        String message = action.getString(node, "Message");
        if (message.isEmpty()) {
            message = action.getString(action.getDictionary(), "Message." + code);
        }
        return getValidationException(code, args, message);
    }

    private static String title(Action action, String name) throws Exception {
        String title = action.getString(action.getDictionary(), name);
        return title.isEmpty() ? name : title;
    }

    private static String format(String message, String[] args) {
        for (int i = 0; args != null && i < args.length; i++) {
            message = message.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return message;
    }
}
