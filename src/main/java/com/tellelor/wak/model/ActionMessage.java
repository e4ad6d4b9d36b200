/*
 * Holds one typed message (info or error) with its text. The static append builds such a message
 * and adds it to a caller's list.
 */
package com.tellelor.wak.model;

import java.io.Serializable;
import java.util.List;

public class ActionMessage implements Serializable {

  public static final int TYPE_INFOR = 0;
  public static final int TYPE_ERROR = 1;

  public int type;

  public String content;

  public static void append(List<ActionMessage> messages, int type, String content) {
    ActionMessage message = new ActionMessage();
    // The message goes into the list before its fields are set, so the list holds the same object
    // that is then filled in.
    messages.add(message);

    message.type = type;
    message.content = content;
  }
}
