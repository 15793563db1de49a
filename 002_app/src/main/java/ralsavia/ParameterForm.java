/*
 * Edits the app's settings: sound and vibration are always shown, and camera mode, anti-blur and
 * debug choices are added only when TagDecodeMidlet.debugMode is set. Every setting is read from
 * and written back to shared static state in TagDecodeMidlet, Localization overrides and
 * CommandBar. The debug choices are applied on any command from the form. Only saveCommand stores
 * the sound and vibration choices, together with the operator and UUID, into record 1 of the
 * history store. It then redraws whichever camera canvas exists and sends code 1 to
 * MainActionHandler.
 */
package ralsavia;

import app.config.Localization;
import app.ui.menu.CommandBar;
import app.util.Log;
import app.util.TagAttributes;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class ParameterForm extends Form implements CommandListener
{
	/**
	 * Shown with the localized back label, but it is the only command that saves, because
	 * commandAction compares against it.
	 */
	private Command saveCommand = new Command(Localization.getStringAt(Localization.backIndex), Command.BACK, 2);

	/**
	 * Both empty-label commands are added only for certain device settings; pressing one applies
	 * the debug choices but skips saving.
	 */
	private Command sonyEricssonCommand = new Command("", Command.SCREEN, 1);
	private Command samsungCommand = new Command("", Command.BACK, 1);

	private ChoiceGroup soundChoice;
	private ChoiceGroup vibrationChoice;

	// Camera
	private ChoiceGroup cameraChoice;
	private ChoiceGroup debugChoice;
       private ChoiceGroup antiBlurChoice;

	public ParameterForm()
	{
		super(Localization.getStringAt(TagDecodeMidlet.parametersTitleIndex));
		
		// The device setting picks an extra command: SonyEricsson gets a SCREEN command, Samsung
		// or Sagem get a BACK command, and any other value gets neither.
		String appelmode = (Localization.getStringAt(Localization.setDeviceIndex));
		if (appelmode.compareTo("SonyEricsson") == 0)
			addCommand(sonyEricssonCommand);
		else
			if (appelmode.compareTo("Samsung") == 0
			    || appelmode.compareTo("Sagem") == 0)
			addCommand(samsungCommand);
		addCommand(saveCommand);
		setCommandListener(this);

		soundChoice = new ChoiceGroup(Localization.getStringAt(TagDecodeMidlet.soundLabelIndex), ChoiceGroup.POPUP, new String[]{
			Localization.getStringAt(TagDecodeMidlet.yesLabelIndex),
			Localization.getStringAt(TagDecodeMidlet.noLabelIndex),
		}, null);
		// The "yes" label sits at index 0 and is the default. "No" is selected only when the
		// stored state exactly equals the localized no label, so any other stored text leaves
		// "yes" selected.
		if (TagDecodeMidlet.soundState.compareTo(Localization.getStringAt(TagDecodeMidlet.noLabelIndex)) == 0)
			soundChoice.setSelectedIndex(1, true);
		append(soundChoice);

		vibrationChoice = new ChoiceGroup(Localization.getStringAt(TagDecodeMidlet.vibrationLabelIndex), ChoiceGroup.POPUP, new String[]{
			Localization.getStringAt(TagDecodeMidlet.yesLabelIndex),
			Localization.getStringAt(TagDecodeMidlet.noLabelIndex),
		}, null);
		if (TagDecodeMidlet.vibrationState.compareTo(Localization.getStringAt(TagDecodeMidlet.noLabelIndex)) == 0)
			vibrationChoice.setSelectedIndex(1, true);
		append(vibrationChoice);
                // The three debug choice groups exist only when debug mode is on at construction;
                // otherwise they stay null, and commandAction's null checks rely on that.
                if(TagDecodeMidlet.debugMode){
                    // CAMERA
                    cameraChoice = new ChoiceGroup("CAMERA", ChoiceGroup.EXCLUSIVE);
                    cameraChoice.append("snapshot", null);
                    cameraChoice.append("automatic", null);
                    append(cameraChoice);

                     // Anti flou param
                    antiBlurChoice = new ChoiceGroup("Anti-Flou", ChoiceGroup.EXCLUSIVE);
                    antiBlurChoice.append("true", null);
                    antiBlurChoice.append("false", null);
                    append(antiBlurChoice);

                    // DEBUG
                    debugChoice = new ChoiceGroup("DEBUG", ChoiceGroup.EXCLUSIVE);
                    debugChoice.append("true", null);
                    debugChoice.append("false", null);
                    append(debugChoice);

                 if(cameraChoice!=null){
                    // altMode true maps to index 1 ("automatic") and false to index 0
                    // ("snapshot"), the same mapping commandAction writes back.
                    if(TagDecodeMidlet.altMode == true){
                        cameraChoice.setSelectedIndex(1, true);
                    }else{
                       cameraChoice.setSelectedIndex(0, true);
                    }
                 }
                 if(debugChoice!=null){
                     // Index 0 means "true", so the selection mirrors the current L_DEV_DEBUG
                     // value.
                     if(Localization.getBoolean("L_DEV_DEBUG") == true){
                        debugChoice.setSelectedIndex(0, true);
                    }else{
                       debugChoice.setSelectedIndex(1, true);
                    }
                 }
                if(antiBlurChoice!=null){
                    if(Localization.getBoolean(TagDecodeMidlet.sharpenFilterKey) == true){
                        antiBlurChoice.setSelectedIndex(0, true);
                    }else{
                       antiBlurChoice.setSelectedIndex(1, true);
                    }
                }
           }
	}

	/**
	 * Runs for every command added to this form, so the debug block below applies changes whether
	 * or not saveCommand was pressed.
	 */
	public final void commandAction(Command c, Displayable d)
	{
             // Re-checks debug mode at action time. If it was off when the form was built, the
             // choice fields are null and every branch below is skipped.
             if(TagDecodeMidlet.debugMode){
                 if (cameraChoice != null) {

                    // Snapshot selects fullscreen with altMode off and state 0, and automatic
                    // selects the reverse with state 1. cameraCanvas2 takes precedence, and
                    // cameraCanvas is updated only when cameraCanvas2 is null.
                    if (cameraChoice.isSelected(0)) {
                            TagDecodeMidlet.fullscreenMode = true;
                            TagDecodeMidlet.altMode = false;
                            if (TagDecodeMidlet.cameraCanvas2 != null) TagDecodeMidlet.cameraCanvas2.setState((byte) 0);
                            else if (TagDecodeMidlet.cameraCanvas != null) TagDecodeMidlet.cameraCanvas.setMode((byte) 0);
                    }else{
                            TagDecodeMidlet.fullscreenMode = false;
                            TagDecodeMidlet.altMode = true;
                            if (TagDecodeMidlet.cameraCanvas2 != null) TagDecodeMidlet.cameraCanvas2.setState((byte) 1);
                            else if (TagDecodeMidlet.cameraCanvas != null) TagDecodeMidlet.cameraCanvas.setMode((byte) 1);
                    }
                }

               // Choosing "false" clears debugMode, so a ParameterForm built later shows no debug
               // choices.
               if(debugChoice!=null){
                     if(debugChoice.isSelected(0)) {
                         Localization.setOverride("L_DEV_DEBUG", "true");
                         CommandBar.debugEnabled = true;
                         TagDecodeMidlet.debugMode = true;
                     }else{
                         Localization.setOverride("L_DEV_DEBUG", "false");
                         CommandBar.debugEnabled = false;
                         TagDecodeMidlet.debugMode = false;
                     }

               }

               if(antiBlurChoice!=null){
                     if(antiBlurChoice.isSelected(0)){
                         Localization.setOverride("L_MTAG_FILTRE_SHARPEN", "true");
                     }else{
                         Localization.setOverride("L_MTAG_FILTRE_SHARPEN", "false");
                     }
               }
             }
		// The stored sound and vibration values are the localized yes/no labels, which is what the
		// constructor compares against when the form is opened again.
		if (c == saveCommand)
		{
			// Sound
			TagDecodeMidlet.soundState = soundChoice.getString(soundChoice.getSelectedIndex());
	
			// Vibration
			TagDecodeMidlet.vibrationState = vibrationChoice.getString(vibrationChoice.getSelectedIndex());
	
	
			// Save param
			String ret = "";
			// The attributes are concatenated in a fixed order: Operator, UUID, state_sound,
			// state_vibreur.
			String AttributeValue = TagAttributes.buildAttribute("Operator", TagDecodeMidlet.operator);
			ret = ret + AttributeValue;
			AttributeValue = TagAttributes.buildAttribute("UUID", TagDecodeMidlet.uuid);
			ret = ret + AttributeValue;
			AttributeValue = TagAttributes.buildAttribute("state_sound", TagDecodeMidlet.soundState);
			ret = ret + AttributeValue;
			AttributeValue = TagAttributes.buildAttribute("state_vibreur", TagDecodeMidlet.vibrationState);
			ret = ret + AttributeValue;
	
			// Record 1 is overwritten with the whole attribute string on every save.
			TagDecodeMidlet.historyStore.setRecord(1,ret);
	
			Log.log("ParameterForm.commandAction: "+ret,2);
	
			// redessine l'ecran de base
			if (TagDecodeMidlet.cameraCanvas2 != null)
				TagDecodeMidlet.cameraCanvas2.refreshScreen();
			else
				if (TagDecodeMidlet.cameraCanvas != null)
				TagDecodeMidlet.cameraCanvas.refresh();
	
			// Sent only after the camera screen has been asked to redraw.
			MainActionHandler.sendCode(1);
		}
	}
}
