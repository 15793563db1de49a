/**
 * Sets the inherited text fields to English labels for network and system errors, dialog buttons
 * and opening when constructed.
 */
public final class LanguageEN_GB extends LanguageStrings
{
 public LanguageEN_GB()
 {
  this.networkError = "Network error";
  this.systemError = "System error";
  this.okText = "OK";
  this.emptyText = "";
  this.cancelText = "Cancel";
  this.quitText = "Exit";
  this.blankText = "";
  this.okButton = "OK";
  this.openText = "Open";
  this.confirmText = "OK";
 }
}
