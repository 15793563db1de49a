/*
 * Lets the user edit the history note of one stored history record and writes the note back. The
 * constructor puts at most the first 20 characters into a text field. commandAction compares the
 * trimmed edit with that text and rewrites the record only when they differ, then rebuilds the
 * history list.
 */
package ralsavia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.config.Localization;
import app.util.TagAttributes;

public final class HistoryEditForm extends Form
  implements CommandListener
{
  /**
   * Because this is truncated to 20 characters, an unchanged longer note compares equal and causes
   * no write.
   */
  private String originalText = "";

  private Command saveCommand;

  private TextField textField;

  private int index;

  public HistoryEditForm(String text, int entryIndex)
  {
    super(Localization.getStringAt(TagDecodeMidlet.historyTitleIndex));

    this.originalText = text.length() > 20 ? text.substring(0, 20) : text; // as much as the field takes
    this.index = entryIndex;
    try
    {
      this.saveCommand = new Command(Localization.getStringAt(Localization.backIndex), Command.SCREEN, 1);

      // Maximum size 20 with constraint 0 (TextField.ANY) accepts any text up to the truncated
      // length.
      this.textField = new TextField(Localization.getStringAt(TagDecodeMidlet.historyLabelIndex), this.originalText, 20, 0);

      addCommand(this.saveCommand);
      setCommandListener(this);

      append(this.textField);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void commandAction(Command c, Displayable s)
  {
    // The single command carries the back label but both saves and returns to the list.
    if (c == this.saveCommand) {
      String newText = this.textField.getString().trim();

      // A blank entry is stored as "empty".
      if (newText.compareTo("") == 0) {
        newText = "empty";
      }
      if (newText.compareTo(this.originalText) != 0) {
        String record = new String(TagDecodeMidlet.historyStore.getRecord(this.index));

        String value_date = TagAttributes.findAttribute(record, "date");
        String value_cat = TagAttributes.findAttribute(record, "type");
        String value_text = TagAttributes.findAttribute(record, "content");
        String value_index = TagAttributes.findAttribute(record, "no");

        TagAttributes.findAttribute(record, "history");

        // The record is rebuilt from only the date, type, content, no and history attributes, in
        // that order; any other attribute it held is not carried over.
        record = TagAttributes.buildAttribute("date", value_date) + " " + TagAttributes.buildAttribute("type", value_cat) + " " + TagAttributes.buildAttribute("content", value_text) + " " + TagAttributes.buildAttribute("no", value_index) + " " + TagAttributes.buildAttribute("history", newText);

        TagDecodeMidlet.historyStore.setRecord(this.index, record);
      }

      // The list is reloaded and redrawn whether or not anything was written.
      HistoryList suppHandle = new HistoryList();

      suppHandle.listRecords();
      suppHandle.refresh();
    }
  }
}
