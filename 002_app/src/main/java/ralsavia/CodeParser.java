/*
 * Turns a scanned code string into a kind of content and opens or queues the screen for it. The
 * first two digits pick the kind: 1 to 4 for plain content, 51 to 54 for content read through the
 * decode key. Each kind must also be enabled in Localization. The pieces of the code are left in
 * public static fields (payload, service, extra, decodedValue), which other classes read. In
 * pending mode a branch only records pendingText and pendingResult and calls
 * AnimationScreen.show(2). Each accepted branch then reports its screen id through
 * MainActionHandler.sendCodeWithText(2, ...); rejected codes go to the error screen instead.
 */
package ralsavia;

import app.config.Localization;
import app.util.Log;

public final class CodeParser
{
  /**
   * Set before any validation, so it also keeps codes that are later rejected.
   */
  public static String rawCode = "";
  /**
   * Read once when the class initializes, so Localization must already hold this string before
   * CodeParser is first used.
   */
  private static final String decodeKey = Localization.getStringAt(TagDecodeMidlet.decodeKeyIndex);
  public static String service = "";
  public static String payload = "";
  public static String extra = "";
  /**
   * When true, branches don't open their screen; they leave text and a target id in pendingText
   * and pendingResult and switch AnimationScreen to state 2.
   */
  public static boolean pendingMode = false;
  public static String pendingText;
  /**
   * Holds a MessageScreen id, or 1 on the encoded paths whose local flag is off.
   */
  public static int pendingResult;
  /**
   * Keeps the last parsed prefix after parse returns; showError reads it to choose its message.
   */
  public static int code = 0;
  public static String decodedValue;
  
  public final void parse(String scannedCode)
  {
    rawCode = scannedCode;
    try
    {
      // For example "03555|hi" gives 3. A string shorter than two characters or a non-numeric
      // prefix throws, and the catch below shows the invalid-code message.
      code = Integer.parseInt(scannedCode.substring(0, 2));
    }
    catch (Exception e)
    {
      MessageScreen.showMessage(MessageScreen.errorId, Localization.getStringAt(TagDecodeMidlet.invalidCodeIndex));
      return;
    }
    // Only 1 to 10 and 51 to 60 pass this test. Inside those ranges, only 1 to 4 and 51 to 54 have
    // a branch below; the rest fall through to showError.
    if (((code < 1) || (code > 10)) && ((code < 51) || (code > 60)))
    {
      MessageScreen.showMessage(MessageScreen.errorId, Localization.getStringAt(TagDecodeMidlet.invalidCodeIndex));
      return;
    }
    // The payload drops the two prefix digits. Service is cleared so that branches which don't set
    // it leave it empty. Extra is not reset here.
    payload = scannedCode.substring(2);
    
    service = "";
    
    // Computed for every code that passes the range test, although only the 51 to 54 branches read
    // it.
    decodedValue = TagDecodeMidlet.decode(decodeKey, scannedCode);
    
    Log.log("ParseDecodage.parse() CC:" + scannedCode, 2);
    // Each branch needs its kind enabled. If the flag is off, control falls through to the final
    // showError.
    if ((code == 1) && (Localization.getBooleanAt(TagDecodeMidlet.contactEnabledIndex)))
    {
      if (pendingMode)
      {
        pendingText = payload;
        pendingResult = MessageScreen.contactScreen;
        AnimationScreen.show(2);
      }
      else
      {
        new ContactSaveForm(payload).show();
      }
      MainActionHandler.sendCodeWithText(2, Integer.toString(MessageScreen.contactScreen));
      return;
    }
    if ((code == 2) && (Localization.getBooleanAt(TagDecodeMidlet.vcardEnabledIndex)))
    {
      if (pendingMode)
      {
        pendingText = null;
        pendingResult = MessageScreen.vcardScreen;
        AnimationScreen.show(2);
      }
      else
      {
        new VCardScreen(payload).refresh();
      }
      MainActionHandler.sendCodeWithText(2, Integer.toString(MessageScreen.vcardScreen));
      return;
    }
    if ((code == 3) && (Localization.getBooleanAt(TagDecodeMidlet.smsEnabledIndex)))
    {
      // The SMS payload is recipient|message[|extra]. Without a '|', the format error is shown,
      // but the send after the else still reports the SMS screen.
      int separatorIndex = payload.indexOf("|");
      if (separatorIndex < 0)
      {
        MessageScreen.showMessage(MessageScreen.errorId, Localization.getStringAt(TagDecodeMidlet.smsFormatErrorIndex));
      }
      else
      {
        // For example, "555|hello|x" gives service "555", payload "hello" and extra "x".
        String[] parts = Log.split(payload, "|");
        service = parts[0];
        // A blank recipient returns right after the error, so nothing is reported for this code.
        if (service.trim().compareTo("") == 0)
        {
          showError();
          return;
        }
        if (parts.length > 1)
        {
          payload = parts[1];
          // An empty message is replaced by a fixed placeholder text so the screen has something
          // to show.
          if (payload.compareTo("") == 0) {
            payload = "(vide)";
          }
        }
        // Extra is only set when there are exactly three parts; otherwise it keeps its earlier
        // value.
        if (parts.length == 3) {
          extra = parts[2];
        }
        // The text has the form recipient label + service + " $" + message label + "$" + message.
        // The '$' characters stay in the string that the screen receives.
        String smsText = Localization.getStringAt(TagDecodeMidlet.smsRecipientLabelIndex) + service + " $" + Localization.getStringAt(TagDecodeMidlet.smsMessageLabelIndex) + "$" + payload;
        if (pendingMode)
        {
          pendingText = smsText;
          pendingResult = MessageScreen.smsScreen;
          AnimationScreen.show(2);
        }
        else
        {
          new SmsScreen(smsText).show();
        }
      }
      MainActionHandler.sendCodeWithText(2, Integer.toString(MessageScreen.smsScreen));
      return;
    }
    if ((code == 4) && (Localization.getBooleanAt(TagDecodeMidlet.urlEnabledIndex)))
    {
      int urlType = Integer.parseInt(scannedCode.substring(0, 3));
      String prefix = null;
      if (urlType == 41) {
        prefix = "http://";
      } else if (urlType == 42) {
        prefix = "http://www.";
      } else if (urlType == 43) {
        prefix = "https://";
      } else if (urlType == 44) {
        prefix = "https://www.";
      } else if (urlType == 45) {
        prefix = "rtsp://";
      }
      payload = (prefix + payload.substring(1));
      
      // A trailing "|extra" is split off only when the split gives exactly two parts.
      String[] parts = Log.split(payload, "|");
      if (parts.length == 2)
      {
        payload = parts[0];
        extra = parts[1];
      }
      if (pendingMode)
      {
        pendingText = null;
        pendingResult = MessageScreen.urlScreen;
        AnimationScreen.show(2);
      }
      else
      {
        MessageScreen.showMessage(MessageScreen.encodedUrlScreen, Localization.getStringAt(TagDecodeMidlet.encodedUrlTitleIndex));
      }
      MainActionHandler.sendCodeWithText(2, Integer.toString(MessageScreen.urlScreen));
      return;
    }
    // The encoded branches 51 to 54 share one pattern. Service becomes the code as text and
    // payload becomes the decoded value. If the local flag is on, a titled MessageScreen item is
    // opened or queued. If it is off, "&java=true" is appended to the payload and AnimationScreen
    // goes to state 1, or in pending mode the unsupported-code text is queued with result 1.
    if ((code == 51) && (Localization.getBooleanAt(TagDecodeMidlet.encodedContactEnabledIndex)))
    {
      service = "" + code;
      payload = decodedValue;
      if (Localization.getBooleanAt(TagDecodeMidlet.encodedContactLocalIndex))
      {
        if (pendingMode)
        {
          pendingText = Localization.getStringAt(TagDecodeMidlet.encodedContactTitleIndex);
          pendingResult = MessageScreen.encodedContactScreen;
          AnimationScreen.show(2);
        }
        else
        {
          MessageScreen.showMessage(MessageScreen.encodedContactScreen, Localization.getStringAt(TagDecodeMidlet.encodedContactTitleIndex));
        }
      }
      else
      {
        payload += "&java=true";
        if (pendingMode)
        {
          pendingText = Localization.getStringAt(TagDecodeMidlet.unsupportedCodeIndex);
          pendingResult = 1;
          AnimationScreen.show(2);
        }
        else
        {
          AnimationScreen.show(1);
        }
      }
      MainActionHandler.sendCodeWithText(2, Integer.toString(MessageScreen.encodedContactScreen));
      return;
    }
    // Same pattern as code 51, using the vCard flags, title and screen id.
    if ((code == 52) && (Localization.getBooleanAt(TagDecodeMidlet.encodedVCardEnabledIndex)))
    {
      service = "" + code;
      payload = decodedValue;
      if (Localization.getBooleanAt(TagDecodeMidlet.encodedVCardLocalIndex))
      {
        if (pendingMode)
        {
          pendingText = Localization.getStringAt(TagDecodeMidlet.encodedVCardTitleIndex);
          pendingResult = MessageScreen.encodedVCardScreen;
          AnimationScreen.show(2);
        }
        else
        {
          MessageScreen.showMessage(MessageScreen.encodedVCardScreen, Localization.getStringAt(TagDecodeMidlet.encodedVCardTitleIndex));
        }
      }
      else
      {
        payload += "&java=true";
        if (pendingMode)
        {
          pendingText = Localization.getStringAt(TagDecodeMidlet.unsupportedCodeIndex);
          pendingResult = 1;
          AnimationScreen.show(2);
        }
        else
        {
          AnimationScreen.show(1);
        }
      }
      MainActionHandler.sendCodeWithText(2, Integer.toString(MessageScreen.encodedVCardScreen));
      return;
    }
    // Same pattern as code 51, using the SMS flags, title and screen id.
    if ((code == 53) && (Localization.getBooleanAt(TagDecodeMidlet.encodedSmsEnabledIndex)))
    {
      service = "" + code;
      payload = decodedValue;
      if (Localization.getBooleanAt(TagDecodeMidlet.encodedSmsLocalIndex))
      {
        if (pendingMode)
        {
          pendingText = Localization.getStringAt(TagDecodeMidlet.encodedSmsTitleIndex);
          pendingResult = MessageScreen.encodedSmsScreen;
          AnimationScreen.show(2);
        }
        else
        {
          MessageScreen.showMessage(MessageScreen.encodedSmsScreen, Localization.getStringAt(TagDecodeMidlet.encodedSmsTitleIndex));
        }
      }
      else
      {
        payload += "&java=true";
        if (pendingMode)
        {
          pendingText = Localization.getStringAt(TagDecodeMidlet.unsupportedCodeIndex);
          pendingResult = 1;
          AnimationScreen.show(2);
        }
        else
        {
          AnimationScreen.show(1);
        }
      }
      MainActionHandler.sendCodeWithText(2, Integer.toString(MessageScreen.encodedSmsScreen));
      return;
    }
    // Same pattern as code 51, using the URL flags, title and screen id.
    if ((code == 54) && (Localization.getBooleanAt(TagDecodeMidlet.encodedUrlEnabledIndex)))
    {
      service = "" + code;
      payload = decodedValue;
      if (Localization.getBooleanAt(TagDecodeMidlet.encodedUrlLocalIndex))
      {
        if (pendingMode)
        {
          pendingText = Localization.getStringAt(TagDecodeMidlet.encodedUrlTitleIndex);
          pendingResult = MessageScreen.encodedUrlScreen;
          AnimationScreen.show(2);
        }
        else
        {
          MessageScreen.showMessage(MessageScreen.encodedUrlScreen, Localization.getStringAt(TagDecodeMidlet.encodedUrlTitleIndex));
        }
      }
      else
      {
        payload += "&java=true";
        if (pendingMode)
        {
          pendingText = Localization.getStringAt(TagDecodeMidlet.unsupportedCodeIndex);
          pendingResult = 1;
          AnimationScreen.show(2);
        }
        else
        {
          AnimationScreen.show(1);
        }
      }
      MainActionHandler.sendCodeWithText(2, Integer.toString(MessageScreen.encodedUrlScreen));
      return;
    }
    // Reached by codes in range that have no branch, and by kinds whose enabled flag is off.
    showError();
  }
  
  /**
   * Shows the generic unsupported-code text. Code 2 gets the vCard-specific text instead, and it
   * only arrives here when the vCard flag is off. A blank SMS recipient also lands here and, with
   * code 3, gets the generic text.
   */
  private static void showError()
  {
    String message = Localization.getStringAt(TagDecodeMidlet.unsupportedCodeIndex);
    if (code == 2) {
      message = Localization.getStringAt(TagDecodeMidlet.vcardUnsupportedIndex);
    }
    MessageScreen.showMessage(MessageScreen.errorId, message);
  }
}
