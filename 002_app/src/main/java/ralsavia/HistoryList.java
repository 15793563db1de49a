/*
 * Shows the stored history records as a scrollable list of rows, each an icon and two lines of
 * text, and handles opening, editing and deleting them. listRecords loads each record from the
 * history store, except record 1, as a list entry. The entry's text is the raw record with
 * attribute fields (type, date, content, no, history) and its value is the record id; paintItem
 * parses those fields for each row. onCommand maps menu keys to actions: open passes the "no"
 * field to the code parser, edit hands a derived string and the record id to HistoryEditForm, and
 * the two deletes raise a confirmation Alert. commandAction applies the Alert's answer according
 * to pendingAction, removing both the list row and the stored record.
 */
package ralsavia;

import app.action.Registry;
import app.config.Localization;
import app.ui.AppImage;
import app.ui.FontWrapper;
import app.ui.Painter;
import app.ui2.ScreenLayout;
import app.util.ImageUtil;
import app.util.Log;
import app.util.TagAttributes;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;

public final class HistoryList extends InfoScreen implements CommandListener {
    /**
     * Scrollbar width in pixels; the constructor also subtracts it, plus 5 pixels, from the screen
     * width when sizing the selection band, so the band stops before the bar.
     */
    private int scrollBarWidth = 6;
    private int rowHeight = 0;
    /**
     * Says which confirmation Alert is open: 1 means delete the selected entry, 2 means delete
     * all, and -1 means neither has been requested yet; commandAction reads it and nothing shown
     * resets it afterwards.
     */
    private int pendingAction = -1;
    private AppImage webIcon;
    private AppImage contactIndirectIcon;
    private AppImage contactDirectIcon;
    private AppImage callIcon;
    private AppImage smsIcon;
    private AppImage headerBand;
    /**
     * State of the yes/no dialog drawn inside the canvas: while confirmShown is true, selection
     * answers the dialog and the left/right keys flip confirmYesSelected.
     */
    private boolean confirmShown = false;
    private boolean confirmYesSelected = true;
    private boolean dirty = false;

    public HistoryList() {
        super("content");
        this.callIcon = TagDecodeMidlet.loadImage("/CALL.png");
        this.smsIcon = TagDecodeMidlet.loadImage("/SMS.png");
        this.webIcon = TagDecodeMidlet.loadImage("/URLi.png");
        this.contactIndirectIcon = TagDecodeMidlet.loadImage("/VCARD_INDIRECT.png");
        this.contactDirectIcon = TagDecodeMidlet.loadImage("/VCARD.png");
        int maxIconWidth = 0;
        // Only four of the five icons are measured, so the direct-contact icon affects neither the
        // text column nor the row height.
        int[] widths = new int[]{this.callIcon.image.getWidth(), this.smsIcon.image.getWidth(), this.webIcon.image.getWidth(), this.contactIndirectIcon.image.getWidth()};
        for (int i1 = 0; i1 < widths.length; i1++) {
            if (widths[i1] > maxIconWidth) {
                maxIconWidth = widths[i1];
            }
        }

        FontWrapper headerFont = TagDecodeMidlet.listFont;
        // A row holds two lines of list font plus 2 pixels; if an icon is wider than that, the row
        // becomes icon width + 4 instead. E.g. font height 12 gives 26, and a 30-pixel icon raises
        // it to 34.
        this.rowHeight = headerFont.font.getHeight() * 2 + 2;
        this.rowHeight = this.rowHeight < maxIconWidth ? maxIconWidth + 4 : this.rowHeight;
        int bandWidth = ScreenLayout.screenWidth - this.scrollBarWidth - 3 - 2;
        int bandHeight = this.rowHeight;
        // The selection band is either a generated fill in the theme colour with the configured
        // alpha, or a bundled bitmap scaled to the band width and 2 pixels taller than the row.
        if (Localization.getBooleanAt(TagDecodeMidlet.colorBannerKey)) {
            this.headerBand = ImageUtil.createColorImage(bandWidth, bandHeight, TagDecodeMidlet.themeColor, true, Localization.getIntAt(TagDecodeMidlet.bannerAlphaKey));
        } else {
            this.headerBand = TagDecodeMidlet.loadImage("/bandeau_select.png");
            this.headerBand = ImageUtil.scaleImage(this.headerBand, ScreenLayout.screenWidth - this.scrollBarWidth - 3 - 2, bandHeight + 2);
        }
        this.setSelectionImage(this.headerBand);
        // The configured spacing is added after the band is built, so the band covers the row
        // contents but not the gap between rows.
        this.rowHeight = this.rowHeight + Localization.getIntAt(TagDecodeMidlet.rowSpacingKey);
        this.setRowHeight(this.rowHeight);
        // Text starts 5 pixels right of the widest icon, and icons are drawn at x=2.
        this.setTextX(maxIconWidth + 5);
        this.setScrollOffset(0);
        this.setLeftLabel(Localization.getStringAt(Localization.optionsIndex));
        this.setRightLabel(Localization.getStringAt(Localization.backIndex));
        String operator = Localization.getStringAt(TagDecodeMidlet.operatorIndex).trim();
        // The menu depends on the trimmed operator setting: each of the two recognised values adds
        // open (1), delete (2) and delete-all (3), and one also adds edit (5); any other value
        // adds no menu items. These ids are the keys onCommand handles.
        if (operator.compareTo("orange") == 0) {
            this.addMenuItem(1, -9999999, Localization.getStringAt(TagDecodeMidlet.openLabelIndex), true);
            this.addMenuItem(2, -9999999, Localization.getStringAt(TagDecodeMidlet.deleteLabelIndex), true);
            this.addMenuItem(3, -9999999, Localization.getStringAt(TagDecodeMidlet.deleteLabelIndex) + " " + Localization.getStringAt(TagDecodeMidlet.allLabelIndex), true);
        } else if (operator.compareTo("sfr") == 0) {
            this.addMenuItem(1, -9999999, Localization.getStringAt(TagDecodeMidlet.openLabelIndex), true);
            this.addMenuItem(5, -9999999, Localization.getStringAt(TagDecodeMidlet.editLabelIndex), true);
            this.addMenuItem(2, -9999999, Localization.getStringAt(TagDecodeMidlet.deleteLabelIndex), true);
            this.addMenuItem(3, -9999999, Localization.getStringAt(TagDecodeMidlet.deleteLabelIndex) + " " + Localization.getStringAt(TagDecodeMidlet.allLabelIndex), true);
        }
    }

    /**
     * Picks the row icon from the start of the type attribute, and returns null when no prefix
     * matches.
     */
    private AppImage iconFor(String type) {
        if (type.startsWith("WEB")) return this.webIcon;
        if (type.startsWith("CONTACT INDIRECT")) return this.contactIndirectIcon;
        if (type.startsWith("CONTACT DIRECT")) return this.contactDirectIcon;
        if (type.startsWith("SMS")) return this.smsIcon;
        if (type.startsWith("TEL")) return this.callIcon;
        return null;
    }

    /**
     * Fills the list from the history store, skipping record id 1, and adds nothing when the store
     * holds at most one record. The array has room for every record except id 1. After an
     * ascending sort the loop runs backwards, so the highest id is listed first; each entry keeps
     * its id as a string value for later deletion and editing.
     */
    public final void listRecords() {
        int[] ids = null;
        RecordEnumeration recordEnumeration = TagDecodeMidlet.historyStore.enumerateRecords();
        int totalRecords = recordEnumeration.numRecords();
        if (totalRecords <= 1) {
            return;
        }
        ids = new int[totalRecords - 1];
        int nextId = 0;
        Log.log("------------------------- LISTING RMS ---------------------------", 2);
        while (recordEnumeration.hasNextElement()) {
            try {
                int rid = recordEnumeration.nextRecordId();
                if (rid != 1) {
                    ids[nextId++] = rid;
                }
            } catch (Exception e) {
                Log.logException("List Init", e);
            }
        }
        ids = Log.sortInts(ids);
        for (int idIdx = ids.length - 1; idIdx >= 0; idIdx--) {
            String record = new String(TagDecodeMidlet.historyStore.getRecord(ids[idIdx]));
            this.addEntryWithDescription(null, record, Integer.toString(ids[idIdx]));
            Log.log("recid: " + ids[idIdx] + " : " + record, 2);
        }
        Log.log("------------------------------------------------------------", 2);
    }

    /**
     * Draws one row: the icon at x=2, a label line, then the date in the small font one list-font
     * line lower. Indirect types label the row with the history field, or with a fixed name when
     * that field is "empty". Direct types take part of the "|"-separated content or number field.
     */
    public final void paintItem(Painter g, int x, int y, int index, int rowColor, FontWrapper font) {
        String entry = this.getText(index);
        String entryText = "";
        String type = TagAttributes.findAttribute(entry, "type");
        String date = TagAttributes.findAttribute(entry, "date");
        String content = TagAttributes.findAttribute(entry, "content");
        String number = TagAttributes.findAttribute(entry, "no");
        String history = TagAttributes.findAttribute(entry, "history");
        g.drawImage(this.iconFor(type), 2, y, Graphics.TOP | Graphics.LEFT);
        g.setFont(TagDecodeMidlet.listFont);
        int textY = y + Localization.getIntAt(TagDecodeMidlet.itemTextOffsetKey);
        if (type.indexOf("INDIRECT") != -1) {
            if (history.compareTo("empty") == 0) {
                if (type.compareTo("WEB INDIRECT") == 0) {
                    entryText = "Page Internet";
                } else if (type.compareTo("CONTACT INDIRECT") == 0) {
                    entryText = "Tag Contact";
                }
            } else {
                entryText = history;
                // Example: on an 'L' screen a 25-character history becomes its first 20 characters
                // plus "..", while a 16-character one fails the first test and is cut at 14 by the
                // second.
                if (TagDecodeMidlet.getScreenSize() == 'L' && history.length() >= 20) {
                    entryText = history.substring(0, 20) + "..";
                } else if (history.length() >= 14) {
                    entryText = history.substring(0, 14) + "..";
                }
            }
        } else {
            if (type.compareTo("SMS DIRECT") == 0 || type.compareTo("CONTACT DIRECT") == 0) {
                // Without a "|" in content, the label stays empty for these two types. For SMS, a
                // number field of three parts replaces the label with its third part, cut to 18
                // characters when longer.
                if (content.indexOf("|") != -1) {
                    String[] parts = Log.split(content, "|");
                    entryText = parts[0];
                    if (type.startsWith("SMS")) {
                        String[] numberParts = Log.split(number, "|");
                        if (numberParts.length == 3 && (entryText = numberParts[2]).length() > 18) {
                            entryText = entryText.substring(0, 18) + "..";
                        }
                    }
                }
            } else if (type.compareTo("TEL DIRECT") == 0) {
                String[] parts = Log.split(content, "|");
                if (parts.length > 1) {
                    // A blank second part, empty or a single space, falls back to the first part.
                    if (parts[1].compareTo("") == 0 || parts[1].compareTo(" ") == 0) {
                        parts[1] = parts[0];
                    }
                    entryText = parts.length > 1 ? parts[1] : parts[0];
                } else {
                    entryText = parts[0];
                }
            } else if (type.compareTo("WEB DIRECT") == 0) {
                if (history.compareTo("empty") == 0) {
                    String[] parts = Log.split(content, "|");
                    if (parts.length > 1) {
                        entryText = parts[1];
                    } else {
                        entryText = parts[0];
                    }
                } else {
                    entryText = history;
                }
            }
            // Direct labels get a second length cap: over 12 characters on 'S' or 'M' screens
            // keeps 12 plus "..", otherwise over 18 keeps 18. E.g. a 15-character label on an 'M'
            // screen shows 12 characters plus "..".
            if (entryText.length() > 12 && (TagDecodeMidlet.getScreenSize() == 'S' || TagDecodeMidlet.getScreenSize() == 'M')) {
                entryText = entryText.substring(0, 12) + "..";
            } else if (entryText.length() > 18) {
                entryText = entryText.substring(0, 18) + "..";
            }
        }
        g.drawString(entryText, x, textY, 0);
        g.setFont(TagDecodeMidlet.smallFont);
        g.drawString(date, x, textY + TagDecodeMidlet.listFont.font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * While the in-canvas dialog shows, selection answers it: yes deletes the selected row and its
     * record, and either answer closes the dialog. Otherwise the entry's fields are logged and its
     * "no" field is passed to the code parser.
     */
    public final void onItemSelected(int selectedIndex) {
        // When the service is unavailable, only back_screen is set and nothing else happens.
        if (!TagDecodeMidlet.isServiceAvailable()) {
            Registry.setText("back_screen", "content");
            return;
        }
        if (this.confirmShown) {
            if (this.confirmYesSelected) {
                int recordId = Integer.parseInt(this.getValue(this.getSelectedIndex()));
                this.removeEntry(this.getSelectedIndex());
                TagDecodeMidlet.historyStore.deleteRecord(recordId);
            }
            this.confirmShown = false;
            this.repaint();
            return;
        }
        Registry.setText("back_screen", "content");
        String entry = this.getText(selectedIndex);
        String date = TagAttributes.findAttribute(entry, "date");
        String type = TagAttributes.findAttribute(entry, "type");
        String content = TagAttributes.findAttribute(entry, "content");
        String number = TagAttributes.findAttribute(entry, "no");
        String history = TagAttributes.findAttribute(entry, "history");
        Log.log("HistoryList.onSelection()Date=" + date + "| Type=" + type + " | Content=" + content + " | no=" + number + "| History=" + history, 3);
        TagDecodeMidlet.codeParser.parse(number);
    }

    public final void onCommand(int key) {
        String selectedNumber;
        // Keys -5001 and 4 both leave the screen: the back target is "code" when the capture mode
        // is "code" and "Menu" otherwise, then sendCode(1) runs.
        if (key == -5001) {
            if (TagDecodeMidlet.captureMode.compareTo("code") == 0) {
                Registry.setText("back_screen", "code");
            } else {
                Registry.setText("back_screen", "Menu");
            }
            MainActionHandler.sendCode(1);
            return;
        }
        if (key == 1) {
            if (this.size() != 0) {
                Registry.setText("back_screen", "content");
                this.onItemSelected(this.getSelectedIndex());
            }
            return;
        }
        // Edit builds the starting text for HistoryEditForm and passes it along with the entry's
        // record id.
        if (key == 5) {
            if (this.size() != 0) {
                selectedNumber = null;
                int selectedIndex = this.getSelectedIndex();
                String savedNumber = this.getText(selectedIndex);
                int recordId = Integer.parseInt(this.getValue(selectedIndex));
                String type = TagAttributes.findAttribute(savedNumber, "type");
                String content = TagAttributes.findAttribute(savedNumber, "content");
                String no = TagAttributes.findAttribute(savedNumber, "no");
                String history = TagAttributes.findAttribute(savedNumber, "history");
                String phone = no;
                // Needs a "no" field of at least three characters: the first two are kept, the
                // third is dropped and leading zeros are stripped from the rest. Example:
                // "ab-0012" gives "ab" + "12" = "ab12".
                String part = phone.substring(0, 2);
                phone = phone.substring(3);
                // Strip leading zeros after the prefix
                int zeroPos;
                // Because phone starts with "0", indexOf returns 0, so each pass removes exactly
                // one leading zero.
                while ((zeroPos = phone.indexOf("0")) != -1 && phone.startsWith("0")) {
                    phone = phone.substring(zeroPos + 1);
                }
                String editablePhone = part + phone;
                // Indirect web and contact entries start with empty edit text, and other indirect
                // types keep the number-derived text. Web direct uses the second "|" part of
                // content, or the first if there is only one. Every other direct type shows the
                // edit-unavailable message and returns.
                if (type.indexOf("INDIRECT") != -1) {
                    if (type.indexOf("WEB") != -1 || type.indexOf("CONTACT") != -1) {
                        editablePhone = "";
                    }
                } else if (type.compareTo("WEB DIRECT") == 0) {
                    String[] parts = Log.split(content, "|");
                    if (parts.length > 1) {
                        editablePhone = parts[1];
                    } else {
                        editablePhone = parts[0];
                    }
                } else {
                    Registry.setText("back_screen", "content");
                    MessageScreen.showMessage(MessageScreen.detailsScreen, Localization.getStringAt(TagDecodeMidlet.editUnavailableIndex));
                    return;
                }
                // A history field other than "empty" overrides every choice above.
                if (history.compareTo("empty") != 0) {
                    editablePhone = history;
                }
                Registry.setText("back_screen", "content");
                HistoryEditForm modifiedHistory = new HistoryEditForm(editablePhone, recordId);
                Log.getDisplay().setCurrent(modifiedHistory);
            }
            return;
        }
        // Delete one: shows a confirmation Alert with the entry's date and type icon; the answer
        // arrives in commandAction.
        if (key == 2) {
            if (this.size() != 0) {
                this.pendingAction = 1;
                String entry = this.getText(this.getSelectedIndex());
                String type = TagAttributes.findAttribute(entry, "type");
                String date = TagAttributes.findAttribute(entry, "date");
                Command yesCommand = new Command(Localization.getStringAt(TagDecodeMidlet.yesLabelIndex), Command.SCREEN, 1);
                Command noCommand = new Command(Localization.getStringAt(TagDecodeMidlet.noLabelIndex), Command.BACK, 1);
                AppImage actualIcon = this.iconFor(type);
                // The icon is scaled to 24x24 on every screen size except 'L'.
                if (TagDecodeMidlet.getScreenSize() != 'L') {
                    actualIcon = ImageUtil.scaleImage(actualIcon, 24, 24);
                }
                Alert alert = new Alert("", date + "\n" + Localization.getStringAt(TagDecodeMidlet.deleteConfirmIndex), actualIcon.image, AlertType.CONFIRMATION);
                alert.addCommand(yesCommand);
                alert.addCommand(noCommand);
                alert.setCommandListener(this);
                this.pendingAction = 1;
                Log.getDisplay().setCurrent(alert);
            }
            return;
        }
        // Delete all: the same kind of Alert but with no image, and pendingAction set to 2.
        if (key == 3) {
            if (this.size() != 0) {
                this.pendingAction = 2;
                Command yesCommand = new Command(Localization.getStringAt(TagDecodeMidlet.yesLabelIndex), Command.SCREEN, 1);
                Command noCommand = new Command(Localization.getStringAt(TagDecodeMidlet.noLabelIndex), Command.BACK, 1);
                Alert alert = new Alert("", Localization.getStringAt(TagDecodeMidlet.deleteAllConfirmIndex), null, AlertType.CONFIRMATION);
                alert.addCommand(yesCommand);
                alert.addCommand(noCommand);
                alert.setCommandListener(this);
                Log.getDisplay().setCurrent(alert);
            }
            return;
        }
        if (key == 4) {
            if (TagDecodeMidlet.captureMode.compareTo("code") == 0) {
                Registry.setText("back_screen", "code");
            } else {
                Registry.setText("back_screen", "Menu");
            }
            MainActionHandler.sendCode(1);
        }
    }

    /**
     * Called by the Alert. The command is identified by comparing its label with the localized yes
     * label, so a no answer changes nothing. In every case the list is shown again.
     */
    public final void commandAction(Command command, Displayable d) {
        String selCommand = command.getLabel();
        if (selCommand.compareTo(Localization.getStringAt(TagDecodeMidlet.yesLabelIndex)) == 0 && this.pendingAction == 1) {
            int selectedIndex = this.getSelectedIndex();
            int recordId = Integer.parseInt(this.getValue(selectedIndex));
            this.removeEntry(selectedIndex);
            TagDecodeMidlet.historyStore.deleteRecord(recordId);
        } else if (selCommand.compareTo(Localization.getStringAt(TagDecodeMidlet.yesLabelIndex)) == 0 && this.pendingAction == 2) {
            // Deletes every record except id 1. clearEntries runs for each deleted record, so the
            // list is already empty after the first deletion. An exception on one record is logged
            // and the enumeration goes on.
            int recordId = 0;
            RecordEnumeration recordEnumeration = TagDecodeMidlet.historyStore.enumerateRecords();
            Log.log("------------------------- DELETE RMS ---------------------------", 2);
            while (recordEnumeration.hasNextElement()) {
                try {
                    recordId = recordEnumeration.nextRecordId();
                    if (recordId != 1) {
                        TagDecodeMidlet.historyStore.deleteRecord(recordId);
                        this.clearEntries();
                        Log.log("recid: " + recordId + "deleted", 2);
                    }
                } catch (Exception e) {
                    Log.logException("List Init", e);
                }
            }
            Log.log("------------------------------------------------------------", 2);
        }
        Log.getDisplay().setCurrent(this);
    }

    /**
     * After the base content and the title, draws a scrollbar only when there are more entries
     * than visible rows, then the confirmation dialog if confirmShown is set.
     */
    public final void drawContent(Painter g) {
        super.drawContent(g);
        g.drawString(Localization.getStringAt(TagDecodeMidlet.historyTitleIndex), 5, TagDecodeMidlet.titleY, 0);
        g.setColor(0xFF000000);
        // Scrollbar: count, visible rows, compute heights and draw
        int count = 0;
        int visibleRows = this.getVisibleRows();
        count = this.size();
        if (count != 0 && visibleRows < count) {
            // Track height visibleRows*rowHeight-2 is split equally per entry, and the integer
            // remainder is added to the thumb so its last position reaches the bottom. Example: 5
            // rows of 30 give 148; with 7 entries the slot is 21 with remainder 1, and index 6
            // puts the thumb at 126 with height 22, ending at 148.
            int scrollHeight = visibleRows * this.rowHeight - 2;
            int slotHeight = scrollHeight / count;
            int offset = this.getSelectedIndex() * slotHeight;
            int covered = slotHeight * this.size();
            int extra = 0;
            if (covered != scrollHeight) extra = scrollHeight - covered;
            g.setColor(TagDecodeMidlet.themeColor);
            AppImage arrowImg = TagDecodeMidlet.headerImage;
            // The track starts 5 pixels below the header image, which sits under contentTop.
            int scrollY = ScreenLayout.contentTop + arrowImg.image.getHeight() + 5;
            g.drawRect(ScreenLayout.screenWidth - (this.scrollBarWidth + 3), scrollY, this.scrollBarWidth, scrollHeight);
            g.fillRect(ScreenLayout.screenWidth - (this.scrollBarWidth + 3), scrollY + offset, this.scrollBarWidth, slotHeight + extra);
        }

        if (!this.confirmShown) return;
        int alertX = 20;
        // The dialog is inset 20 pixels on each side of the inner area. The chosen answer is drawn
        // red and the other white; yes sits at the left edge and no is right-aligned 4 pixels
        // inside the right edge.
        int width = ScreenLayout.innerWidth - 40;
        int height = ScreenLayout.innerHeight - 40;

        g.setFont(TagDecodeMidlet.dialogFont);
        g.setColor(TagDecodeMidlet.themeColor);
        g.fillRoundRect(20, ScreenLayout.contentTop + 20, width, height, 10, 10);
        g.setColor(0xFFFFFFFF);
        g.drawString(Localization.getStringAt(TagDecodeMidlet.deleteConfirmIndex), alertX + 5, ScreenLayout.contentTop + 20 + 10, 0);

        if (this.confirmYesSelected) {
            g.setColor(0xFFFF0000);
            g.drawString(Localization.getStringAt(TagDecodeMidlet.yesLabelIndex), alertX + 4, ScreenLayout.contentTop + 20 + height - TagDecodeMidlet.dialogFont.font.getHeight(), 0);
            g.setColor(0xFFFFFFFF);
            g.drawString(Localization.getStringAt(TagDecodeMidlet.noLabelIndex), width + alertX - 4 - TagDecodeMidlet.dialogFont.measureWidth(Localization.getStringAt(TagDecodeMidlet.noLabelIndex)), ScreenLayout.contentTop + 20 + height - TagDecodeMidlet.dialogFont.font.getHeight(), 0);
        } else {
            g.setColor(0xFFFFFFFF);
            g.drawString(Localization.getStringAt(TagDecodeMidlet.yesLabelIndex), alertX + 4, ScreenLayout.contentTop + 20 + height - TagDecodeMidlet.dialogFont.font.getHeight(), 0);
            g.setColor(0xFFFF0000);
            g.drawString(Localization.getStringAt(TagDecodeMidlet.noLabelIndex), width + alertX - 4 - TagDecodeMidlet.dialogFont.measureWidth(Localization.getStringAt(TagDecodeMidlet.noLabelIndex)), ScreenLayout.contentTop + 20 + height - TagDecodeMidlet.dialogFont.font.getHeight(), 0);
        }
    }

    /**
     * LEFT falls through to RIGHT, so either key flips the yes/no choice while the dialog shows
     * and does nothing otherwise. The method always repaints and returns false.
     */
    public final boolean handleSoftKey(int key) {
        switch (this.getGameAction(key)) {
            case LEFT:
                if (this.confirmShown) {
                    this.confirmYesSelected = !this.confirmYesSelected;
                    break;
                }
            case RIGHT:
                if (this.confirmShown) {
                    this.confirmYesSelected = !this.confirmYesSelected;
                    break;
                }
                break;
        }
        this.repaint();
        return false;
    }
}
