/*
 * Runs one HTTP request on a worker thread and turns the reply into the next screen or an error
 * message, with the mode chosen at construction deciding how the reply is read. Mode 0 ignores the
 * given URL, fetches a configured one, pulls the text between <uuid> and </uuid>, saves it with
 * the operator and sound and vibration states in history record 1, and then resumes the result
 * left pending in CodeParser. Every other mode accepts only 200 or 302 and takes the Location
 * header on 302. Modes 54, 53, 51 and 52 then fill CodeParser's static fields and open a URL, SMS,
 * contact or vCard list screen, and any other mode reports an unsupported code. All results pass
 * through static fields of CodeParser and TagDecodeMidlet rather than return values.
 */
package ralsavia;

import app.config.Localization;
import app.net.HttpFetcher;
import app.util.Log;
import app.util.TagAttributes;

public final class ConnectTask
  implements Runnable
{
  /**
   * Used as given in every mode but 0, where run overwrites it with the configured UUID address.
   */
  private String url;
  /**
   * 0 selects the UUID exchange, and 51 to 54 select how a fetched reply is parsed; any other
   * value still fetches and then shows the unsupported-code message.
   */
  private int mode;
    
  public ConnectTask(String url, int mode){
    this.url = url;
    this.mode = mode;
  }

  public final void run()
  {
    if (this.mode == 0) {
     // Request the device UUID before continuing with the pending result
     this.url = Localization.getString(TagDecodeMidlet.uuidUrlKey);

      HttpFetcher connection = new HttpFetcher(this.url, Localization.getInt(TagDecodeMidlet.connectTimeoutKey));

      // Checked after the fetcher is built but before its thread starts; when networking is not
      // allowed the task ends with no message at all.
      if (!TagDecodeMidlet.isNetworkAllowed())
        return;
      Log.log(new StringBuffer().append("IndirectConnect.run_uuid() url:").append(this.url).append(":").toString(), 2);
      Thread t = new Thread(connection);
      t.start();

      int rc = connection.getResponseCode();
      Log.log(new StringBuffer().append("IndirectConnect.run_uuid() rc:").append(rc).append(":").toString(), 2);
      // Only 200 is accepted here, so a redirect or a failure code both show the connection error.
      if (rc != 200)
      {
        MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.connectionErrorKey));
        return;
      }

      String str = new String(connection.getBody());
      Log.log(new StringBuffer().append("IndirectConnec.run_uuid() header: ").append(str).toString(), 2);

      // Cleared before the reply is parsed, so it stays null even when the tags below turn out to
      // be missing.
      CodeParser.service = null;

      AnimationScreen.stopAll();

      // Holds the start of the opening tag, and adding 6 skips "<uuid>". For a body "x<uuid> ab
      // </uuid>" the cut gives " ab </uuid>", the closing tag is found at 4, and the trimmed UUID
      // is "ab".
      int end = str.indexOf("<uuid>");
      if (end < 0)
      {
        MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.invalidResponseKey));
        return;
      }

      TagDecodeMidlet.uuid = str.substring(end + 6);
      int i = TagDecodeMidlet.uuid.indexOf("</uuid>");

      if (i < 0)
      {
        MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.invalidResponseKey));

        return;
      }

      TagDecodeMidlet.uuid = TagDecodeMidlet.uuid.substring(0, i).trim();

      // Record 1 is rewritten as a whole, so the new UUID is stored next to the current operator
      // and sound and vibration states.
      TagDecodeMidlet.historyStore.setRecord(1, new StringBuffer().append(TagAttributes.buildAttribute("Operator", TagDecodeMidlet.operator)).append(TagAttributes.buildAttribute("UUID", TagDecodeMidlet.uuid)).append(TagAttributes.buildAttribute("state_sound", TagDecodeMidlet.soundState)).append(TagAttributes.buildAttribute("state_vibreur", TagDecodeMidlet.vibrationState)).toString());

      Log.log(new StringBuffer().append("IndirectConnect.run_uuid(): RMS: ").append(TagAttributes.buildAttribute("Operator", TagDecodeMidlet.operator)).append(TagAttributes.buildAttribute("UUID", TagDecodeMidlet.uuid)).append(TagAttributes.buildAttribute("state_sound", TagDecodeMidlet.soundState)).append(TagAttributes.buildAttribute("state_vibreur", TagDecodeMidlet.vibrationState)).toString(), 3);

      CodeParser.pendingMode = false;

      // Result 1 rebuilds the payload from the decoded value with the UUID and a java flag and
      // starts animation 1 instead of showing a message.
      if (CodeParser.pendingResult == 1)
      {
        CodeParser.payload = new StringBuffer().append(CodeParser.decodedValue).append("&uuid=").append(TagDecodeMidlet.uuid).append("&java=true").toString();

        AnimationScreen.show(1);
      }
      else if ((CodeParser.pendingResult == MessageScreen.encodedSmsScreen) || (CodeParser.pendingResult == MessageScreen.encodedUrlScreen) || (CodeParser.pendingResult == MessageScreen.encodedVCardScreen) || (CodeParser.pendingResult == MessageScreen.encodedContactScreen))
      {
        // For the four encoded screens the UUID is appended to the payload already built, and then
        // the pending message is shown.
        CodeParser.payload = new StringBuffer().append(CodeParser.payload).append("&uuid=").append(TagDecodeMidlet.uuid).toString();

        MessageScreen.showMessage(CodeParser.pendingResult, CodeParser.pendingText);
      }
      else
      {
        MessageScreen.showMessage(CodeParser.pendingResult, CodeParser.pendingText);
      }
    }
    else
    {
      HttpFetcher connection = new HttpFetcher(this.url, Localization.getInt(TagDecodeMidlet.connectTimeoutKey));

      if (!TagDecodeMidlet.isNetworkAllowed())
        return;
      // Registers the header so that getHeader can return the redirect target when the reply is a
      // 302.
      connection.addHeader("Location");

      Log.log(new StringBuffer().append("IndirectConnect.run() url:").append(this.url).append(":").toString(), 2);
      Thread t = new Thread(connection);
      t.start();

      int rc = connection.getResponseCode();
      Log.log(new StringBuffer().append("IndirectConnect.run() rc:").append(rc).append(":").toString(), 2);

      // The values -1 and 0 are treated as a failed connection, which gets a different message
      // from an unexpected HTTP status.
      if ((rc == -1) || (rc == 0))
      {
        MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.connectionErrorKey));
        return;
      }

      if ((rc != 200) && (rc != 302))
      {
        MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.invalidResponseKey));
        return;
      }

      String str = new String(connection.getBody());

      // On a redirect the Location value replaces the body, and a missing header gives the
      // connection error.
      if (rc == 302)
        str = connection.getHeader("Location");
      if (str == null)
      {
        MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.connectionErrorKey));

        return;
      }

      Log.log(new StringBuffer().append("IndirectConnect.run() header:").append(str).append(":").toString(), 2);

      AnimationScreen.stopAll();

      // The whole reply becomes the URL payload, and code is set to 1.
      if (this.mode == 54) {
        CodeParser.service = null;
        CodeParser.payload = str;
        CodeParser.code = 1;

        MessageScreen.showMessage(MessageScreen.urlScreen, CodeParser.payload);
        return;
      }

      if (this.mode == 53)
      {
        // The number lies between "sms:" and "?body=", and the text runs up to the first "&". For
        // "sms:123?body=hi&x=1" this gives number "123" and text "hi", shown as "123$hi".
        int start = str.indexOf("sms:");
        int end = str.indexOf("?body=");

        if ((start >= 0) && (end >= 0))
        {
          CodeParser.service = str.substring(start + 4, end);
          CodeParser.payload = str.substring(end + 6);

          int i = CodeParser.payload.indexOf("&");

          if (i >= 0)
          {
            CodeParser.payload = CodeParser.payload.substring(0, i);
            MessageScreen.showMessage(MessageScreen.smsScreen, new StringBuffer().append(CodeParser.service).append("$").append(CodeParser.payload).toString());

            return;
          }

          // A body with no following "&" is reported as an invalid response.
          MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.invalidResponseKey));

        }
        else
        {
          MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.invalidResponseKey));
        }

      }
      else if (this.mode == 51)
      {
        CodeParser.service = null;

        // Keeps what follows the first colon, cut at the first double quote when there is one, so
        // "tel:555\"x" yields "555".
        int start = str.indexOf(":");
        if (start < 0) {
          MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.invalidResponseKey));
        }
        else
        {
          CodeParser.payload = str.substring(start + 1);

          int i = CodeParser.payload.indexOf("\"");

          if (i >= 0)
          {
            CodeParser.payload = CodeParser.payload.substring(0, i);
            MessageScreen.showMessage(MessageScreen.contactScreen, CodeParser.payload);
          }
          else
          {
            MessageScreen.showMessage(MessageScreen.contactScreen, CodeParser.payload);
          }
        }
      }
      else
      {
        if (this.mode == 52)
        {
          CodeParser.payload = str;
          // The whole reply is handed to the list screen, and its items are loaded before refresh
          // draws them.
          VcardListScreen vcardListScreen = new VcardListScreen(CodeParser.payload);
          Log.log("IndirectConnect.run() PreINIT", 2);
          vcardListScreen.loadItems();
          Log.log("IndirectConnect.run() PostINIT", 2);
          vcardListScreen.refresh();
          return;
        }

        MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.unsupportedCodeIndex));
      }
    }
  }
}
