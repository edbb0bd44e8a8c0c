// Stand-in for Unity's player class, not Unity: it only records the messages the library sends to the game.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

  /** One message as Unity would deliver it: the receiving game object, its method, the argument. */
  public static final class Message {
    public final String gameObject;
    public final String method;
    public final String message;

    Message(String gameObject, String method, String message) {
      this.gameObject = gameObject;
      this.method = method;
      this.message = message;
    }

    @Override
    public String toString() {
      return gameObject + "." + method + "(\"" + message + "\")";
    }
  }

  private static final List<Message> sent = new ArrayList<>();

  /**
   * In Unity this call delivers the message to a method of the named GameObject; here it is only
   * queued for takeMessages.
   */
  public static void UnitySendMessage(String gameObject, String method, String message) {
    synchronized (sent) {
      sent.add(new Message(gameObject, method, message));
    }
  }

  /** Returns the messages recorded so far and forgets them. */
  public static List<Message> takeMessages() {
    synchronized (sent) {
      List<Message> copy = new ArrayList<>(sent);
      sent.clear();
      return copy;
    }
  }
}
