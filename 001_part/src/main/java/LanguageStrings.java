/**
 * The texts of the MIDlet's dialogs in one language; a subclass per language fills them.
 */
public abstract class LanguageStrings
{
	public String networkError;
	public String systemError;
	public String okText;
	public String emptyText;
	public String cancelText;
	public String quitText;
	public String blankText;
	public String okButton;
	public String openText;
	public String confirmText;
}
