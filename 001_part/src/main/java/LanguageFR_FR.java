/**
 * Sets the inherited message and button texts to French; it is loaded by class name for the locale
 * code fr-FR.
 */
public final class LanguageFR_FR extends LanguageStrings
{
 public LanguageFR_FR()
 {
  this.networkError = "Erreur r\u00e9seau";
  this.systemError = "Erreur syst\u00e8me";
  this.okText = "OK";
  this.emptyText = "";
  this.cancelText = "Annuler";
  this.quitText = "Quitter";
  this.blankText = "";
  this.okButton = "OK";
  this.openText = "Ouvrir";
  this.confirmText = "OK";
 }
}
