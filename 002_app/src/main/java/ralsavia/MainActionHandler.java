/*
 * Maps numeric action ids to app behaviour: camera start, running decoded payloads, saving decode
 * results into the history store, a debug view of the last decoded image, and an exit or restart
 * prompt. The constructor registers the instance under action type 0, and the static senders build
 * type-0 actions. They carry an id and text, which perform receives as actionId and data. Most
 * state lives in static fields of TagDecodeMidlet and CodeParser. skipSaveNext links id 103 to the
 * next id 2. commandAction only reacts to the alert that id 110 creates, so 110 must run first.
 */
package ralsavia;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;

import app.action.Action;
import app.action.ActionHandler;
import app.action.Registry;
import app.codec.DataMatrixDecoder2;
import app.config.Localization;
import app.ui.AppImage;
import app.ui.Painter;
import app.util.Log;
import app.util.TagAttributes;

public final class MainActionHandler implements ActionHandler, CommandListener
	{
		// === FIELDS ===
		private static boolean skipSaveNext = false;
		
		/**
		 * Rebuilt each time id 110 runs; commandAction compares against these references by
		 * identity, so only the most recent alert and its two commands are recognised.
		 */
		private Alert alert;
		private Command confirmCommand;
		private Command cancelCommand;

		// === CONSTRUCTOR ===
		public MainActionHandler()
			{
				// Type 0 is the same first argument that sendCode and sendCodeWithText pass to
				// Action, which ties those senders to this handler's perform.
				Action.registerHandler(0, this);
			}

		// === ACTION SENDING ===
		public static void sendCode(int actionId)
		{
			// The data text is empty, which suits every branch except id 2; that branch parses
			// data as a decimal screen type, so it needs sendCodeWithText.
			Action action = new Action(0, actionId, "");
			action.execute();
		}

		/**
		 * Same as sendCode but forwards text, which reaches perform as data, for example the
		 * screen type for id 2 or the alert message for id 110.
		 */
		public static void sendCodeWithText(int actionId, String text)
		{
			Action action = new Action(0, actionId, text);
			action.execute();
		}

		// === ActionHandler interface ===
		public final boolean perform(int actionId, String data)
			{
				// A single if-chain picks one branch per id; every path, including unknown ids and
				// the early exits, returns true.
				if (actionId == 108)
					{
						// Id 108 hands the work to a SendingThread given this handler, so perform
						// returns without waiting for it.
						new SendingThread(this).start();
					}
				else if (actionId == 107)
					{
						// Id 107 does nothing until the midlet reports ready.
						if (!TagDecodeMidlet.isReady())
							return true;

						// With neither camera mode on, back_screen becomes "code" and id 1 is
						// issued, whose branch starts cameraCanvas or falls back to the
						// @back_screen action.
						if (!TagDecodeMidlet.cameraMode && !TagDecodeMidlet.guardedCameraMode)
							{
								Registry.setText("back_screen", "code");
								sendCode(1);
							}
						else
							{
								TagDecodeMidlet.captureMode = "video";
								Registry.setText("back_screen", "Menu");

								// A soundState of exactly "NONE" shows the ParameterForm instead
								// of starting any camera.
								if (TagDecodeMidlet.soundState.compareTo("NONE") == 0)
									{
										ParameterForm historyScreen = new ParameterForm();
										Log.getDisplay().setCurrent(historyScreen);
									}
								else
									{
										// When uuid is "NONE", CodeParser.pendingMode is set
										// before capture starts.
										if (TagDecodeMidlet.uuid.compareTo("NONE") == 0)
											{
												CodeParser.pendingMode = true;
											}

										// In plain camera mode cameraCanvas2 is preferred and
										// cameraCanvas is the fallback, and capture starts with no
										// running check.
										if (TagDecodeMidlet.cameraMode)
											{
												if (TagDecodeMidlet.cameraCanvas2 != null)
													{
														TagDecodeMidlet.cameraCanvas2.startCapture();
													}
												else if (TagDecodeMidlet.cameraCanvas != null)
													{
														TagDecodeMidlet.cameraCanvas.startCapture();
													}
											}
										else if (TagDecodeMidlet.guardedCameraMode)
											{
												// In guarded mode capture starts only if the chosen
												// canvas is not already running or recording;
												// otherwise the request is just logged.
												if (TagDecodeMidlet.cameraCanvas2 != null)
													{
														if (!TagDecodeMidlet.cameraCanvas2.isRunning())
															TagDecodeMidlet.cameraCanvas2.startCapture();
														else
															Log.log("EcranMain.commandAction(CMD_RIGHT) camera is running!!!", 2);
													}
												else if (TagDecodeMidlet.cameraCanvas != null)
													{
														if (!TagDecodeMidlet.cameraCanvas.isRecording())
															TagDecodeMidlet.cameraCanvas.startCapture();
														else
															Log.log("EcranMain.commandAction(CMD_RIGHT) camera is running!!!", 2);
													}
											}
									}
							}
					}
				else if (actionId == 21)
					{
						boolean actionResult;
						Action action;

						// Id 21 runs the decoded payload as a type-1 action. On failure it shows
						// the error message. On success the exit-after-decode setting quits and
						// returns. Otherwise, a device setting of "Samsung" issues id 1.
						action = new Action(1, CodeParser.payload);
						actionResult = action.execute();

						if (!actionResult)
							{
								MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.actionErrorIndex));
							}
						else if (Localization.getBoolean(TagDecodeMidlet.exitAfterDecodeIndex))
							{
								TagDecodeMidlet.quit();
								return true;
							}
						else if (Localization.getString(Localization.setDeviceIndex).compareTo("Samsung") == 0)
							{
								sendCode(1);
							}
					}
				else if (actionId == 23)
					{
						// Id 23 follows the same pattern with a type-4 action and the
						// exit-after-save setting, unless the profile-screen setting is on, in
						// which case SplashForm is shown and nothing is executed.
						if (Localization.getBoolean(TagDecodeMidlet.profileScreenIndex))
							{
								Log.getDisplay().setCurrent(new SplashForm());
							}
						else
							{
								boolean actionResult;
								Action action;

								action = new Action(4, CodeParser.payload);
								actionResult = action.execute();

								if (!actionResult)
									{
										MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.actionErrorIndex));
									}
								else if (Localization.getBoolean(TagDecodeMidlet.exitAfterSaveIndex))
									{
										TagDecodeMidlet.quit();
										return true;
									}
								else if (Localization.getString(Localization.setDeviceIndex).compareTo("Samsung") == 0)
									{
										sendCode(1);
									}
							}
					}
				else if (actionId == 22)
					{
						// Id 22 clears the typed code before showing animation 3.
						CodeEntryScreen.inputCode = "";
						AnimationScreen.show(3);
					}
				else if (actionId == 3)
					{
						skipSaveNext = false;
						sendCode(1);
					}
				else if (actionId == 101)
					{
						AnimationScreen.stopAll();
						MessageScreen.showMessage(MessageScreen.codeId, Localization.getString(TagDecodeMidlet.smsSentIndex));
					}
				else if (actionId == 102)
					{
						AnimationScreen.stopAll();
						MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.smsFailedIndex));
					}
				else if (actionId == 103)
					{
						// Id 103 fills service with the form input and payload with the localized
						// recommend text. It sets skipSaveNext so the next history save is
						// skipped, then shows animation 3.
						CodeParser.service = Registry.getText("iform.input");
						CodeParser.payload = Localization.getString(TagDecodeMidlet.recommendTextIndex);
						skipSaveNext = true;
						AnimationScreen.show(3);
					}
				else if (actionId == 104)
					{
						Action action;
						// Type-6 action whose text names the back_screen registry entry, the value
						// set by the id 107 branch.
						action = new Action(6, "@back_screen");
						action.execute();
					}

				else if (actionId == 100)
					{
						sendCode(1);
					}
				else if (actionId == 1)
					{
						// Id 1 asks for garbage collection before restarting capture; when
						// cameraCanvas is absent it takes the @back_screen action instead.
						System.gc();

						if (TagDecodeMidlet.cameraCanvas != null)
							{
								TagDecodeMidlet.cameraCanvas.startCapture();
							}
						else
							{
								Action action;
								action = new Action(6, "@back_screen");
								action.execute();
							}
					}
				else if (actionId == 2)
					{
						// Id 2 writes one history record per decode unless id 103 armed the skip,
						// in which case only the flag is reset.
						if (skipSaveNext)
							{
								skipSaveNext = false;

							}
						else
							{
								// Maps the screen type to a label; a type matching none of the
								// eight checks keeps the default "SMS".
								int typeService = Integer.parseInt(data);
								String typeName = "SMS";
								int indexHistory;
								RecordEnumeration existingRecords;

								// Format the current time
								String formattedTime = Log.formatDateTime(10);

								// Identify linkType
								if (typeService == MessageScreen.urlScreen)
									typeName = "WEB DIRECT";
								else if (typeService == MessageScreen.encodedUrlScreen)
									typeName = "WEB INDIRECT";
								else if (typeService == MessageScreen.vcardScreen)
									typeName = "CONTACT DIRECT";
								else if (typeService == MessageScreen.encodedVCardScreen)
									typeName = "CONTACT INDIRECT";
								else if (typeService == MessageScreen.contactScreen)
									typeName = "TEL DIRECT";
								else if (typeService == MessageScreen.encodedContactScreen)
									typeName = "TEL INDIRECT";
								else if (typeService == MessageScreen.smsScreen)
									typeName = "SMS DIRECT";
								else if (typeService == MessageScreen.encodedSmsScreen)
									typeName = "SMS INDIRECT";

								// Prepare payload
								String content = CodeParser.payload;
								// SMS entries store service and payload as "service|payload". URL
								// entries append extra after a bar only when extra is non-empty:
								// payload "abc" with extra "" stays "abc", with extra "x" becomes
								// "abc|x".
								if (typeService == MessageScreen.smsScreen)
									{
										content = CodeParser.service + "|" + CodeParser.payload;
									}
								else if (typeService == MessageScreen.urlScreen)
									{
										if (CodeParser.extra.compareTo("") != 0)
											content = CodeParser.payload + "|" + CodeParser.extra;
									}

								// New record text: date, type, content, raw code as "no" and
								// history "empty", space-separated attributes from TagAttributes.
								String buildString = TagAttributes.buildAttribute("date", formattedTime) + " " + TagAttributes.buildAttribute("type", typeName) + " " + TagAttributes.buildAttribute("content", content) + " " + TagAttributes.buildAttribute("no", CodeParser.rawCode) + " " + TagAttributes.buildAttribute("history", "empty");

								// Records are keyed by the raw code under "no", so a repeated scan
								// updates the existing entry instead of adding a duplicate.
								existingRecords = TagDecodeMidlet.historyStore.findRecords("no", CodeParser.rawCode);

								if (existingRecords.numRecords() == 0)
									{

										Log.log("ActionEngine.act(ACTION_SAVE_DB): " + buildString, 3);
										indexHistory = TagDecodeMidlet.historyStore.addRecord(buildString);
										// addRecord returns -1 when the store could not add the
										// record, which is shown as a save error.
										if (indexHistory == -1)
											{
												MessageScreen.showMessage(MessageScreen.errorId, Localization.getString(TagDecodeMidlet.saveErrorIndex));
											}
									}
								else
									{
										try
											{
												// Only the first matching record is rewritten; it
												// gets the new date, type and content but keeps its
												// stored history attribute.
												int recordId = existingRecords.nextRecordId();

												Log.log("--> update date for RMS ID: " + recordId, 2);

												String currentRecord = new String(TagDecodeMidlet.historyStore.getRecord(recordId));
												String existingHistory = TagAttributes.findAttribute(currentRecord, "history");

												String updatedRecord = TagAttributes.buildAttribute("date", formattedTime) + " " + TagAttributes.buildAttribute("type", typeName) + " " + TagAttributes.buildAttribute("content", content) + " " + TagAttributes.buildAttribute("no", CodeParser.rawCode) + " " + TagAttributes.buildAttribute("history", existingHistory);
												
												TagDecodeMidlet.historyStore.setRecord(recordId, updatedRecord);
											}
										catch (InvalidRecordIDException e)
											{
												// A record that vanished between findRecords and
												// getRecord or setRecord is only logged, and no
												// message is shown.
												Log.log("ActionEngine(SAVE_DB) " + e, 2);
											}
									}
							}
					}
				else if (actionId == 110)
					{
						// Id 110 builds a confirmation alert whose message is data. The OK command
						// takes the back label and the EXIT command the exit label; this handler
						// listens for both.
						alert = new Alert("", data, null, AlertType.CONFIRMATION);
						confirmCommand = new Command(Localization.getString(Localization.backIndex), Command.OK, 1);
						cancelCommand = new Command(Localization.getString(TagDecodeMidlet.exitLabelKey), Command.EXIT, 1);
						alert.addCommand(confirmCommand);
						alert.addCommand(cancelCommand);
						alert.setCommandListener(this);
						Log.getDisplay().setCurrent(alert);
					}
				else if (actionId == 105)
					{
						String info;

						// Id 105 draws a copy of the decoded image with the decoder's corner and
						// line geometry on top. Green lines mark the segments, and magenta 4 by 4
						// squares mark the four points. Each item is drawn only if the decoder
						// left it non-null.
						if (TagDecodeMidlet.decodedImage != null)
							{
								try
									{
										// Create a new image with the data matrix
										// cross-hair
										AppImage markedImage = AppImage.createEmpty(TagDecodeMidlet.decodedImage.getWidth(), TagDecodeMidlet.decodedImage.getHeight());

										Painter painter = markedImage.createPainter();

										// Draw source image
										painter.drawImage(TagDecodeMidlet.decodedImage, 0, 0, 0);

										// Draw cross-hair
										painter.setColor(0xFF00FF00);
										if (DataMatrixDecoder2.cornerSeg0 != null)
											painter.drawLine(DataMatrixDecoder2.cornerSeg0.getStart().getX(), DataMatrixDecoder2.cornerSeg0.getStart().getY(), DataMatrixDecoder2.cornerSeg0.getEnd().getX(), DataMatrixDecoder2.cornerSeg0.getEnd().getY());
										if (DataMatrixDecoder2.cornerSeg1 != null)
											painter.drawLine(DataMatrixDecoder2.cornerSeg1.getStart().getX(), DataMatrixDecoder2.cornerSeg1.getStart().getY(), DataMatrixDecoder2.cornerSeg1.getEnd().getX(), DataMatrixDecoder2.cornerSeg1.getEnd().getY());

										if (DataMatrixDecoder2.cornerSeg2 != null)
											painter.drawLine(DataMatrixDecoder2.cornerSeg2.getStart().getX(), DataMatrixDecoder2.cornerSeg2.getStart().getY(), DataMatrixDecoder2.cornerSeg2.getEnd().getX(), DataMatrixDecoder2.cornerSeg2.getEnd().getY());
										if (DataMatrixDecoder2.cornerSeg3 != null)
											painter.drawLine(DataMatrixDecoder2.cornerSeg3.getStart().getX(), DataMatrixDecoder2.cornerSeg3.getStart().getY(), DataMatrixDecoder2.cornerSeg3.getEnd().getX(), DataMatrixDecoder2.cornerSeg3.getEnd().getY());

										painter.setColor(0xFFFF00FF);
										if (DataMatrixDecoder2.cornerCurPoint != null)
											painter.fillRect(DataMatrixDecoder2.cornerCurPoint.getX(), DataMatrixDecoder2.cornerCurPoint.getY(), 4, 4);

										if (DataMatrixDecoder2.cornerNextPoint != null)
											painter.fillRect(DataMatrixDecoder2.cornerNextPoint.getX(), DataMatrixDecoder2.cornerNextPoint.getY(), 4, 4);

										if (DataMatrixDecoder2.cornerLastPoint != null)
											painter.fillRect(DataMatrixDecoder2.cornerLastPoint.getX(), DataMatrixDecoder2.cornerLastPoint.getY(), 4, 4);

										if (DataMatrixDecoder2.cornerPrecPoint != null)
											painter.fillRect(DataMatrixDecoder2.cornerPrecPoint.getX(), DataMatrixDecoder2.cornerPrecPoint.getY(), 4, 4);

										if (DataMatrixDecoder2.lSeg0 != null)
											painter.drawLine(DataMatrixDecoder2.lSeg0.getStart().getX(), DataMatrixDecoder2.lSeg0.getStart().getY(), DataMatrixDecoder2.lSeg0.getEnd().getX(), DataMatrixDecoder2.lSeg0.getEnd().getY());
										if (DataMatrixDecoder2.lSeg1 != null)
											painter.drawLine(DataMatrixDecoder2.lSeg1.getStart().getX(), DataMatrixDecoder2.lSeg1.getStart().getY(), DataMatrixDecoder2.lSeg1.getEnd().getX(), DataMatrixDecoder2.lSeg1.getEnd().getY());

										if (DataMatrixDecoder2.lSeg2 != null)
											painter.drawLine(DataMatrixDecoder2.lSeg2.getStart().getX(), DataMatrixDecoder2.lSeg2.getStart().getY(), DataMatrixDecoder2.lSeg2.getEnd().getX(), DataMatrixDecoder2.lSeg2.getEnd().getY());
										if (DataMatrixDecoder2.lSeg3 != null)
											painter.drawLine(DataMatrixDecoder2.lSeg3.getStart().getX(), DataMatrixDecoder2.lSeg3.getStart().getY(), DataMatrixDecoder2.lSeg3.getEnd().getX(), DataMatrixDecoder2.lSeg3.getEnd().getY());

										// The marked copy replaces decodedImage, so a second 105
										// draws over an image that already carries the earlier
										// marks.
										TagDecodeMidlet.decodedImage = new AppImage(markedImage.image);

										// The shot count comes from whichever screen class matches
										// the canvas in use, cameraCanvas2 taking priority.
										if (TagDecodeMidlet.cameraCanvas2 != null)
											info = CameraScreen.decodeCount + " shoots" + ", encoding:" + Localization.getString(Localization.camEncodingIndex);
										else if (TagDecodeMidlet.cameraCanvas != null)
											info = TagScanScreen.decodeCount + " shoots" + ", encoding:" + Localization.getString(Localization.camEncodingIndex);
										else
											info = null;

										// One line is appended per enabled image filter setting,
										// then the trial index, raw code and image size.
										if (Localization.getBoolean(TagDecodeMidlet.noiseFilterIndex))
											info = info + "\n" + "-> filtre noise/brightness/contrast enable!";

										if (Localization.getBoolean(TagDecodeMidlet.sharpenFilterKey))
											info = info + "\n" + "-> Filtre SHARPEN";
										if (Localization.getBoolean(TagDecodeMidlet.cleanerFilterIndex))
											info = info + "\n" + "-> FILTRE CLEANER";

										info = info + "\n" + "TRIAL" + ":" + DataMatrixDecoder2.trialIndex;
										info = info + "\n" + "CODE : " + CodeParser.rawCode;
										info = info + "\n" + "Size=" + " " + TagDecodeMidlet.decodedImage.image.getWidth() + "x" + TagDecodeMidlet.decodedImage.image.getHeight();

										// The details form shows the marked image and info, and
										// adds the original image with its size only when one
										// exists.
										Form imageForm = new Form("Details");
										imageForm.append(new StringItem("IMAGE DECODEUR", null));
										imageForm.append(TagDecodeMidlet.decodedImage.image);
										imageForm.append(info);
										if (TagDecodeMidlet.originalImage != null)
											{
												imageForm.append(new StringItem("IMAGE ORIGINAL", null));
												imageForm.append(TagDecodeMidlet.originalImage.image);
												imageForm.append("Size=" + " " + TagDecodeMidlet.originalImage.image.getWidth() + "x" + TagDecodeMidlet.originalImage.image.getHeight());
											}
										imageForm.addCommand(new Command("BACK", Command.BACK, 1));
										// BACK is handled by a BackCommandListener given this
										// handler, not by commandAction here.
										imageForm.setCommandListener(new BackCommandListener(this));

										Log.getDisplay().setCurrent(imageForm);
									}
								catch (IOException ioe)
									{
									}
							}
						else
							{
								// No decoded image: the request is only logged.
								Log.log("EcranMain.commandAction(IMAGE): images nulle!!", 3);
							}
					}

				else if (actionId == 106)
					{
						Log.log("ACTION_EXIT", 2);
						// Id 106 quits; commandAction's cancel command reaches it through
						// sendCode.
						TagDecodeMidlet.quit();
					}

				else if (actionId == 109)
					{
						// Id 109 only raises actionFlag for other code to read.
						TagDecodeMidlet.actionFlag = true;
					}
					
				return true;
			}

		// === CommandListener interface ===

		public final void commandAction(Command command, Displayable displayable)
			{
				// Commands from any other displayable are ignored. Confirm starts a RestartThread
				// and cancel issues id 106, which quits.
				if (displayable == alert)
					{
						if (command == confirmCommand)
							{
								new RestartThread(this).start();
							}
						else if (command == cancelCommand)
							{
								sendCode(106);
							}
					}

			}
	}
