/**
 * Sets the same inherited text fields to Italian labels when constructed, except that emptyText
 * holds the Italian word for error.
 */
public final class LanguageIT_IT extends LanguageStrings
{
 public LanguageIT_IT()
 {
  this.networkError = "Errore rete";
  this.systemError = "Errore sistema";
  this.okText = "OK";
  this.emptyText = "Errore";
  this.cancelText = "Cancella";
  this.quitText = "Esci";
  this.blankText = "";
  this.okButton = "OK";
  this.openText = "Aprire";
  this.confirmText = "OK";
 }
}
