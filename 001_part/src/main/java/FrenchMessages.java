/**
 * Sets each inherited LanguageStrings text field to its French wording when constructed.
 */
final class FrenchMessages extends LanguageStrings
	{
    FrenchMessages(RichMedia player)
		{
		networkError = "Erreur r\u00e9seau";
		systemError = "Erreur syst\u00e8me";
		okText = "OK";
		emptyText = "";
		cancelText = "Annuler";
		quitText = "Quitter";
		blankText = "";
		okButton = "OK";
		openText = "Ouvrir";
		confirmText = "OK";
    	}
	}
