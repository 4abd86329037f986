/*
 * Builds a form of options or entry details on the canvas and applies or discards what the user
 * changes in it. openOrClose either builds a FormModel, fills it through layoutItems and makes
 * this instance `current`, or, when `finishing` is set, hands the previous form back to the canvas
 * and flushes pending work. The add* helpers put items on the model and mark this screen as their
 * listener, so item changes come back through handleEvent. In mode 0, handleEvent records changes
 * in the `settings` array and copies them into Preferences only on apply (state 1). In modes 1 to
 * 5, apply edits the session entries. The usual order is open, then item events, then commit,
 * which the apply and cancel paths call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One instance is both the builder of the form and the listener of its active items. The static
 * `mode`, `current` and `pendingMessage` fields mean only one such form is in use at a time.
 */
public final class OptionsScreen implements OptionsListener {

    /**
     * Created in openOrClose before layout and set to null on teardown; every add* helper returns
     * 0 and adds nothing while it or its layer is null.
     */
    FormModel model;
    /**
     * Static, so constructing any OptionsScreen changes the mode seen by every instance. Mode 0
     * lays out options; modes 1 to 5 lay out an entry form and choose the apply path.
     */
    static int mode = 0;
    /**
     * Set true only while modes 2 and 3 look the label up in EntryStore during apply.
     */
    boolean checking = false;
    /**
     * While false, a mode 1 apply whose name matches an entry at another index shows an alert
     * instead of overwriting that entry.
     */
    boolean replacing = false;
    /**
     * Flipped between 0 and 1 by toggle presses outside mode 0; when it is 1, apply in modes 2 and
     * 3 checks whether the label is already in the entries.
     */
    private byte toggleState = 0;

    /**
     * Set when a form is built and cleared on teardown; the mode 4 and 5 apply path reads the
     * edited data through it.
     */
    static OptionsScreen current = null;
    /**
     * Set only by a mode 0 apply, so teardown after a cancel never changes the orientation.
     */
    private boolean applied = false;
    /**
     * Protocol lines waiting to be sent; the mode 0 layout resets it to empty, apply appends to
     * it, and teardown sends it and sets it to null.
     */
    static String pendingMessage = null;

    /**
     * One slot per option, where -1 means the option was not shown or seeded, and apply leaves
     * that preference alone. Slots: 0 font size index, 1 ipMode, 2 secure, 3 zoomLevel-1, 4
     * splitMode, 5 user agent choice, 6 landscape, 8 inputStyle, 9 theme, 10 GPS bit.
     */
    private byte[] settings = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Reset at the start of each apply and set when ipMode or the user agent changes; this
     * triggers Flags.saveFlags and, in teardown, a debug level refresh, and it skips the form
     * height recompute.
     */
    boolean changed = false;
    /**
     * When true, teardown reloads the canvas items, gives the form back to the canvas and relays
     * it out; teardown always clears it.
     */
    boolean refreshNeeded = false;

    /**
     * Chooses the openOrClose branch: true tears the form down, false builds it.
     */
    private boolean finishing;
    /**
     * Position in the session entries of the entry being edited in mode 1, or -1 when none was
     * found; apply uses it to tell editing an entry in place from a name clash.
     */
    private int editedIndex = -1;

    /**
     * Only stores the mode and clears the flags; no form exists until open or openOrClose runs.
     */
    public OptionsScreen(int mode) {
        OptionsScreen.mode = mode;
        replacing = false;
        finishing = false;
        checking = false;
    }

    /**
     * Adds items from top to bottom. Each helper returns the height it used, which moves y down,
     * and a row's height is the larger of its label and its control. Call it only after `model` is
     * created.
     */
    private void layoutItems() {
        try {
            // On a null layer it returns early, but the finally block still closes the form.
            Layer layer = this.model.layer();
            FormState.setState(0, false);
            if (layer == null) {
                return;
            }
            int y = ScreenMetrics.top;
            int width = THJava.instance.getCanvas().width;
            Font font = Fonts.get(0);
            int z;
            // Mode 0 lays out the options rows: four choices, up to five toggles and up to five
            // buttons.
            if (mode == 0) {
                // Gives the apply path an empty string to append to instead of null.
                pendingMessage = "";
                int x = 4;
                // Each choice sits at x+labelWidth and is labelWidth wide, so labelWidth is the
                // wider of the two longest option labels.
                int labelWidth = Math.max(font.stringWidth(Strings.get(11)), font.stringWidth(Strings.get(43)));
                // When two label widths plus 4 leave less than 12 pixels, x moves right by one and
                // no padding is added. For example, width 176 and labelWidth 80 give 176-160-4 =
                // 12, which is not below 12, so labelWidth becomes 86.
                if (width - (labelWidth << 1) - 4 < 12) {
                    x++;
                } else {
                    labelWidth += 6;
                }
                // Only the first choice row uses this height; later rows pass z, the height of the
                // row above.
                int choiceHeight = font.getHeight() + 2;
                if (THJava.touchEnabled) {
                    // In advanced mode with flag 0x2000, the label is built with action type 2
                    // (item type 2 in the low half, 2 in the high half, which resets its action)
                    // and the choice gets action type 0, so it does not report changes. Otherwise
                    // the choice reports to this screen.
                    if (THJava.advancedMode && (Flags.flags[THJava.currentIndex] & 0x2000) != 0) {
                        z = Math.max(addEditItem(4, y + 12, width - 8, Strings.get(11), "", 2 | (2 << 16)), addChoiceItem(x + labelWidth, y + 12, labelWidth, choiceHeight, new String[] {
                                    Strings.get(12), Strings.get(95), Strings.get(16), Strings.get(13), Strings.get(14), Strings.get(15), Strings.get(17)
                                }, (short) (Preferences.fontSize - 1), (byte) 0, (byte) 0));
                    } else {
                        z = Math.max(addEditItem(4, y + 12, width - 8, Strings.get(11), "", 2), addChoiceItem(x + labelWidth, y + 12, labelWidth, choiceHeight, new String[] {
                                    Strings.get(12), Strings.get(95), Strings.get(16), Strings.get(13), Strings.get(14), Strings.get(15), Strings.get(17)
                                }, (short) (Preferences.fontSize - 1), (byte) 1, (byte) 0));
                    }
                } else {
                    if (THJava.advancedMode && (Flags.flags[THJava.currentIndex] & 0x2000) != 0) {
                        z = Math.max(addEditItem(4, y + 12, width - 8, Strings.get(11), "", 2 | (2 << 16)), addChoiceItem(x + labelWidth, y + 12, labelWidth, choiceHeight, new String[] {
                                    Strings.get(12), Strings.get(95), Strings.get(16), Strings.get(13), Strings.get(14), Strings.get(15), Strings.get(17)
                                }, (short) (Preferences.fontSize - 1), (byte) 0, (byte) 0));
                    } else {
                        z = Math.max(addEditItem(4, y + 12, width - 8, Strings.get(11), "", 2), addChoiceItem(x + labelWidth, y + 12, labelWidth, choiceHeight, new String[] {
                                    Strings.get(12), Strings.get(95), Strings.get(16), Strings.get(13), Strings.get(14), Strings.get(15), Strings.get(17)
                                }, (short) (Preferences.fontSize - 1), (byte) 1, (byte) 0));
                    }
                }
                // Seeded with the current value so apply sends a font update only when the chosen
                // index differs from fontSize-1.
                this.settings[0] = (byte) (Preferences.fontSize - 1);
                // The next row starts 10 pixels below the taller of the label and the choice.
                int y2 = y + (z + 10);
                // Maps ipMode 1..3 to choice index 0..2, and any value of 0 or below to index 3,
                // the last option. For example, ipMode 2 gives index 1; the choice handler
                // reverses this, so index 3 becomes 0.
                int i = Preferences.ipMode > 0 ? Preferences.ipMode - 1 : 3;
                if (THJava.advancedMode && (Flags.flags[THJava.currentIndex] & 0x2000) != 0) {
                    z = Math.max(addEditItem(4, y2 + 12, width - 8, Strings.get(43), "", 2 | (2 << 16)), addChoiceItem(x + labelWidth, y2 + 12, labelWidth, z, new String[] {
                                Strings.get(96), Strings.get(95), Strings.get(97), Strings.get(185)
                            }, (short) i, (byte) 0, (byte) 1));
                } else {
                    z = Math.max(addEditItem(4, y2 + 12, width - 8, Strings.get(43), "", 2), addChoiceItem(x + labelWidth, y2 + 12, labelWidth, z, new String[] {
                                Strings.get(96), Strings.get(95), Strings.get(97), Strings.get(185)
                            }, (short) i, (byte) 1, (byte) 1));
                }
                // Holds the ipMode value itself, not the choice index, which matches what the
                // choice handler stores.
                this.settings[1] = Preferences.ipMode;
                int y3 = y2 + (z + 10);
                // The zoom row can report changes only when lists are supported and the advanced
                // 0x2000 case does not apply.
                if (THJava.listSupported && (!THJava.advancedMode || (Flags.flags[THJava.currentIndex] & 0x2000) == 0)) {
                    // Options run in reverse: the index is 2-(zoomLevel-1), so zoomLevel 1 shows
                    // index 2 and zoomLevel 3 shows index 0. The handler stores 2-index, which
                    // equals zoomLevel-1 again.
                    z = Math.max(addEditItem(4, y3 + 12, width - 8, Strings.get(44), "", 2), addChoiceItem(x + labelWidth, y3 + 12, labelWidth, z, new String[] {
                                Strings.get(96), Strings.get(95), Strings.get(97)
                            }, (short) (2 - (Preferences.zoomLevel - 1)), (byte) 1, (byte) 2));
                } else {
                    z = Math.max(addEditItem(4, y3 + 12, width - 8, Strings.get(44), "", 2 | (2 << 16)), addChoiceItem(x + labelWidth, y3 + 12, labelWidth, z, new String[] {
                                Strings.get(96), Strings.get(95), Strings.get(97)
                            }, (short) (2 - (Preferences.zoomLevel - 1)), (byte) 0, (byte) 2));
                }
                this.settings[3] = (byte) (Preferences.zoomLevel - 1);
                int y4 = y3 + (z + 10);
                if (THJava.advancedMode && (Flags.flags[THJava.currentIndex] & 0x2000) != 0) {
                    z = Math.max(addEditItem(4, y4 + 12, width - 8, Strings.get(176), "", 2 | (2 << 16)), addChoiceItem(x + labelWidth, y4 + 12, labelWidth, z, new String[] {
                                Strings.get(186), Strings.get(187)
                            }, (short) Preferences.theme, (byte) 0, (byte) 3));
                } else {
                    z = Math.max(addEditItem(4, y4 + 12, width - 8, Strings.get(176), "", 2), addChoiceItem(x + labelWidth, y4 + 12, labelWidth, z, new String[] {
                                Strings.get(186), Strings.get(187)
                            }, (short) Preferences.theme, (byte) 1, (byte) 3));
                }
                this.settings[9] = Preferences.theme;
                // The toggles start 14 pixels below the last choice row instead of 10.
                int y5 = y4 + (z + 14);
                if (THJava.advancedMode && (Flags.flags[THJava.currentIndex] & 0x2000) != 0) {
                    // Checked when secure is 1; a press stores 1 minus the slot, flipping it
                    // between 0 and 1.
                    z = addToggleItem(y5 + 10, Preferences.secure == 1, "https", (byte) 0, Strings.get(32));
                } else {
                    z = addToggleItem(y5 + 10, Preferences.secure == 1, "https", (byte) 1, Strings.get(32));
                }
                this.settings[2] = Preferences.secure;
                int y6 = y5 + (z + 10);
                // The input style toggle always reports to this screen, whatever the flags.
                z = addToggleItem(y6 + 10, Preferences.inputStyle == 1, "iedit", (byte) 1, Strings.get(188));
                this.settings[8] = Preferences.inputStyle;
                int y7 = y6 + (z + 10);
                // Starts unchecked and its label reflects the current split mode; a press stores 2
                // minus the slot, flipping it between 0 and 2.
                z = addToggleItem(y7 + 10, false, "split", (byte) 1, FormState.splitMode == 0 ? Strings.get(38) : Strings.get(37));
                this.settings[4] = FormState.splitMode;
                int y8 = y7 + (z + 10);
                if (THJava.advancedMode && (Flags.flags[THJava.currentIndex] & 0x2000) != 0) {
                    z = addToggleItem(y8 + 10, false, "mdlayout", (byte) 0, Strings.get(104).equals(Preferences.userAgent) ? Strings.get(138) : Strings.get(139));
                } else {
                    z = addToggleItem(y8 + 10, false, "mdlayout", (byte) 1, Strings.get(104).equals(Preferences.userAgent) ? Strings.get(138) : Strings.get(139));
                }
                // Slot 5 is 1 when the user agent equals Strings.get(104) and 0 otherwise, and
                // apply chooses the agent from it.
                this.settings[5] = (byte) (Strings.get(104).equals(Preferences.userAgent) ? 1 : 0);
                int y9 = y8 + (z + 10);
                if (THJava.advancedMode && (Flags.flags[THJava.currentIndex] & 0x2000) != 0) {
                    // The label follows the current list shape, but slot 6 is seeded from
                    // Preferences.landscape, and teardown compares the toggled value against that
                    // preference.
                    z = addToggleItem(y9 + 10, false, "lsorient", (byte) 0, THJava.instance.getCanvas().getListWidth() > THJava.instance.getCanvas().getListHeight() ? Strings.get(35) : Strings.get(34));
                } else {
                    z = addToggleItem(y9 + 10, false, "lsorient", (byte) 1, THJava.instance.getCanvas().getListWidth() > THJava.instance.getCanvas().getListHeight() ? Strings.get(35) : Strings.get(34));
                }
                this.settings[6] = (byte) (Preferences.landscape ? 1 : 0);
                int y10 = y9 + (z + 10);
                // The GPS row appears only when GPS is available and bit 2 of gpsFlags is set;
                // otherwise slot 10 stays -1 and apply skips it. y10 moves down only when the row
                // is added.
                if (THJava.gpsAvailable && (Preferences.gpsFlags & 2) == 2) {
                    z = addToggleItem(y10 + 10, (Preferences.gpsFlags & 1) == 1, "gps", (byte) 1, Strings.get(235));
                    this.settings[10] = (byte) (Preferences.gpsFlags & 1);
                    y10 += z + 10;
                }
                if (THJava.advancedMode && (Flags.flags[THJava.currentIndex] & 0x2000) != 0) {
                    // Each button adds its measured height and then a 12 pixel gap; with action
                    // type 0 the button stays inert.
                    y10 += addButtonItem(y10 + 12, font.stringWidth(Strings.get(257)) + 6, font.getHeight() + 8, Strings.get(257), (byte) 0);
                } else {
                    y10 += addButtonItem(y10 + 12, font.stringWidth(Strings.get(257)) + 6, font.getHeight() + 8, Strings.get(257), (byte) 1);
                }
                int y11 = y10 + 12;
                if (THJava.advancedMode && (Flags.flags[THJava.currentIndex] & 0x2000) != 0) {
                    y11 += addButtonItem(y11 + 12, font.stringWidth(Strings.get(169)) + 6, font.getHeight() + 8, Strings.get(169), (byte) 0);
                } else {
                    y11 += addButtonItem(y11 + 12, font.stringWidth(Strings.get(169)) + 6, font.getHeight() + 8, Strings.get(169), (byte) 1);
                }
                int y12 = y11 + 12;
                // The button for secondary options appears only when there is more than one option
                // to choose from.
                if (Lists.secondaryOptions.size() > 1) {
                    y12 += addButtonItem(y12 + 12, font.stringWidth(Strings.get(181)) + 6, font.getHeight() + 8, Strings.get(181), (byte) 1);
                    y12 += 12;
                }
                // Unlike the rows above, this button depends on flag 0x2000 alone, without
                // advancedMode.
                if ((Flags.flags[THJava.currentIndex] & 0x2000) != 0) {
                    y12 += addButtonItem(y12 + 12, font.stringWidth(Strings.get(237)) + 6, font.getHeight() + 8, Strings.get(237), (byte) 0);
                } else {
                    y12 += addButtonItem(y12 + 12, font.stringWidth(Strings.get(237)) + 6, font.getHeight() + 8, Strings.get(237), (byte) 1);
                }
                int y13 = y12 + 12;
                int y14 = y13 + addButtonItem(y13 + 12, font.stringWidth(Strings.get(283)) + 6, font.getHeight() + 8, Strings.get(283), (byte) 1);
                int y15 = y14 + 12;
                // The form only grows to fit its contents and never shrinks here.
                int formHeight = y15 + (Fonts.lineSpacing + 2);
                if (this.model.form().height < formHeight) {
                    this.model.form().setHeight(formHeight);
                }
            } else if ((mode == 1 || mode == 2 || mode == 3 || 4 == mode || 5 == mode) && this.model != null && this.model.data != null) {
                // The icon width, used in modes 2 and 3 to indent the label to the right of the
                // icon.
                int h = THJava.instance.getCanvas().iconImage.getWidth();
                ListEntry e = null;
                // In modes 1 and 4, looks up the entry of the current text input (skipped for kind
                // 5) by its value and key.
                if ((mode == 1 || mode == 4) && TextInputItem.current != null && TextInputItem.current.key != null && TextInputItem.current.kind != 5) {
                    e = EntryStore.find(FormState.session.entries, TextInputItem.current.value, TextInputItem.current.key);
                }
                // Only mode 1 records where the entry sits, so apply can tell editing it in place
                // from a name clash.
                if (mode == 1 && e != null) {
                    this.editedIndex = FormState.session.entries.indexOf(e);
                }
                // Modes 1 to 3 show the data image, or the canvas default image when there is no
                // URL, followed by an 8 pixel gap.
                if (4 != mode && 5 != mode) {
                    Image image;
                    if (this.model.data.imageUrl != null) {
                        image = ImageItem.load(this.model.data.imageUrl);
                    } else {
                        image = THJava.instance.getCanvas().defaultImage;
                    }
                    if (image != null) {
                        y += addImageItem(y + 4, image) + 8;
                    }
                }
                String text = "";
                if (e != null) {
                    // An entry found above overrides the stored name.
                    this.model.data.name = e.value;
                }
                if (this.model.data.name != null) {
                    // In mode 5 the name shown is the current input's value, which apply later
                    // compares with the edited value to detect that nothing changed.
                    this.model.data.name = (5 == mode && TextInputItem.current != null) ? TextInputItem.current.value : this.model.data.name;
                    text = this.model.data.name;
                }
                if (text != null) {
                    // Mode 1, modes 4 and 5, and modes 2 and 3 each use a different heading; the
                    // primary link item below edits data.name.
                    y += addEditItem(4, y + 2, width - 8, mode == 1 ? Strings.get(177) : ((4 == mode || 5 == mode) ? Strings.get(190) : Strings.get(189)), "", 2);
                    y += (addLinkItem(y + 2, false, text) + 8);
                }
                if (4 != mode && 5 != mode) {
                    // Modes 2 and 3 put the icon at the left and indent the heading by the icon
                    // width plus 8; z is whichever of the two is taller.
                    if (mode == 2 || mode == 3) {
                        int height = addImageItem(y + 2, THJava.instance.getCanvas().iconImage);
                        z = Math.max(addEditItem(h + 8, y + 2, width - (h + 10), Strings.get(191), "", 2), height);
                    } else {
                        z = addEditItem(4, y + 2, width - 4, Strings.get(178), "", 2);
                    }
                    y += z;
                    // With flag bit 1 and a current input not of kind 5, the second field shows
                    // the input's hint instead of data.label; if neither applies, text keeps the
                    // name.
                    if ((Flags.flags[THJava.currentIndex] & 1) != 0 && TextInputItem.current != null && TextInputItem.current.kind != 5) {
                        text = TextInputItem.current.hint;
                    } else if (this.model.data.label != null) {
                        text = this.model.data.label;
                    }
                    if (text != null) {
                        // The secondary link item edits data.label when the user changes it.
                        y += (addLinkItem(y + 2, true, text) + 8);
                    }
                    // When text is not empty, the info text becomes a prefix plus data.extra
                    // formatted with style 1 in mode 1, or with style 3 and a suffix otherwise. It
                    // is wrapped to the canvas width minus 10 in the small font, and each line
                    // becomes its own label.
                    if ((Flags.flags[THJava.currentIndex] & 1) == 0 || TextInputItem.current != null) {
                        if (text != null && !"".equals(text)) {
                            if (mode == 1) {
                                text = Strings.get(192) + TextUtil.format(this.model.data.extra, 1);
                            } else {
                                text = Strings.get(193) + TextUtil.format(this.model.data.extra, 3) + " " + Strings.get(250);
                            }
                        }
                        Font infoFont = Fonts.smallFont;
                        Vector lines = TextUtil.wrap(text, THJava.instance.getCanvas().width - 10, infoFont, null);
                        for (int i = 0; i < lines.size(); i++) {
                            y += addEditItem(5, y + 4, width - 2, (String) lines.elementAt(i), "", 2);
                        }
                        y += 8;
                    }
                    if (mode == 1) {
                        // Mode 1 adds a list chooser. Preferences.listNames holds the session
                        // names plus one final entry, Strings.get(159), and stays static so the
                        // choice handler can map an index back to a name.
                        int listCount = FormState.session.names.size();
                        Lists.selectedValue = "";
                        String listLabel = (Flags.flags[THJava.currentIndex] & 1) != 0 && TextInputItem.current != null && TextInputItem.current.kind == 0 ? Strings.get(123) : Strings.get(236);
                        int labelWidth = font.stringWidth(listLabel) + 6;
                        int choiceHeight = font.getHeight() + 2;
                        // The control is as wide as the final option's text plus one choice height
                        // plus 4 pixels.
                        int controlWidth = (font.stringWidth(Strings.get(159)) + choiceHeight) + 4;
                        Preferences.listNames = new String[listCount + 1];
                        int i = 0;
                        while (i < listCount) {
                            Preferences.listNames[i] = (String) FormState.session.names.elementAt(i);
                            i++;
                        }
                        Preferences.listNames[i] = Strings.get(159);
                        // The default selection is the final extra entry. With a key set, indexOf
                        // gives the key's position, or -1 when the key is not a name. For example,
                        // names [A, B] and key B select index 1, so selectedValue becomes "B".
                        int selectedIndex = listCount;
                        if (TextInputItem.current != null && TextInputItem.current.key != null && !"".equals(TextInputItem.current.key)) {
                            selectedIndex = FormState.session.names.indexOf(TextInputItem.current.key);
                        }
                        y += Math.max(addEditItem(4, y + 12, width - 8, listLabel, "", 2), addChoiceItem(labelWidth + 4, y + 12, controlWidth, choiceHeight, Preferences.listNames, (short) selectedIndex, (byte) 1, (byte) 0)) + 14;
                        if (selectedIndex >= 0 && selectedIndex != listCount) {
                            Lists.selectedValue = Preferences.listNames[selectedIndex];
                        }
                    }
                    // In modes 2 and 3 the toggle flips toggleState, which apply reads.
                    if (mode == 2 || mode == 3) {
                        y += addToggleItem(y + 10, false, "fav", (byte) 1, Strings.get(231));
                        y += 10;
                    }
                    int formHeight = y + (Fonts.lineSpacing + 2);
                    if (this.model.form().height < formHeight) {
                        this.model.form().setHeight(formHeight);
                    }
                }
            }
        } catch (Exception e) {
            // a failed layout keeps the items added so far
        } finally {
            // The form is closed even when layout returns early or throws.
            this.model.form().close();
        }
    }

    /**
     * Adds an inert image at x 4 and returns the image height as the row height, or 0 when there
     * is no image.
     */
    private int addImageItem(int y, Image image) {
        if (this.model == null) {
            return 0;
        }
        if (this.model.layer() == null) {
            return 0;
        }
        Layer layer = this.model.layer();
        if (image != null) {
            ImageItem item = new ImageItem(4, y, new ImageWrapper(image), layer);
            item.actionType = 0;
            this.model.add(item);
            return image.getHeight();
        }
        return 0;
    }

    /**
     * Adds an editable link spanning the canvas width minus 8; `secondary` tells the handler
     * whether an edit goes to data.label (true) or data.name (false).
     */
    private int addLinkItem(int y, boolean secondary, String text) {
        if (this.model == null) {
            return 0;
        }
        if (this.model.layer() == null) {
            return 0;
        }
        Layer layer = this.model.layer();
        int width = THJava.instance.getCanvas().width;
        byte[] encoded = StringCodec.encode(text);
        AddressItem item = new AddressItem(4, y, width - 8, 0, 3, 0, encoded, layer, true, 0, 0, THJava.currentIndex);
        item.actionType = 1;
        item.secondary = secondary;
        item.listener = this;
        this.model.add(item);
        return item.measure();
    }

    /**
     * Only a nonzero actionType attaches this screen as listener.
     */
    private int addToggleItem(int y, boolean checked, String name, byte actionType, String label) {
        if (this.model == null) {
            return 0;
        }
        if (this.model.layer() == null) {
            return 0;
        }
        Layer layer = this.model.layer();
        // The encoded name is what handleEvent matches through getName, such as "https" or
        // "split".
        byte[] encoded = StringCodec.encode(name);
        ToggleItem item = new ToggleItem(4, y, 15, 15, encoded, checked, layer, true, label, actionType);
        if (actionType != 0) {
            item.listener = this;
        }
        this.model.add(item);
        return item.measure();
    }

    /**
     * A nonzero actionType makes the button active with this screen as listener; 0 leaves it inert.
     */
    private int addButtonItem(int y, int width, int height, String text, byte actionType) {
        if (this.model == null) {
            return 0;
        }
        if (this.model.layer() == null) {
            return 0;
        }
        Layer layer = this.model.layer();
        byte[] encoded = StringCodec.encode(text);
        // The label text is encoded on the item; handleEvent tells the buttons apart by comparing
        // getLabel with the same strings.
        ActionItem item = new ActionItem(4, y, width, height, encoded, layer, 0);
        if (actionType != 0) {
            item.actionType = 1;
            item.listener = this;
        } else {
            item.actionType = 0;
        }
        item.font = Fonts.get(0);
        this.model.add(item);
        return item.measure();
    }

    /**
     * Only item type 2 is handled; any other type adds nothing and returns 0. The high 16 bits
     * carry the action type, so 2|(2<<16) = 131074 splits into type 2 and action 2, which sets the
     * action to 0 and resets the item type.
     */
    private int addEditItem(int x, int y, int width, String text, String key, int type) {
        if (this.model == null) {
            return 0;
        }
        if (this.model.layer() == null) {
            return 0;
        }
        Layer layer = this.model.layer();
        // low 16 bits select the item type, high 16 bits the action type (2 resets it)
        switch (type & 0xffff) {
            case 2: {
                // `text` becomes the item's visible label and `key` its key.
                TextInputItem item = new TextInputItem(x, y, 0, 0, null, layer, key, text, null, false, false);
                if ((byte) (type >> 16 & 0xffff) == 2) {
                    item.actionType = 0;
                    item.resetType();
                } else {
                    item.actionType = (byte) (type >> 16 & 0xffff);
                }
                // Only action type 1 connects the item to handleEvent.
                if (item.actionType == 1) {
                    item.listener = this;
                }
                // The item is set up and its maximum length set to the given width before it is
                // added; measure then gives its height.
                item.init();
                item.prepare();
                item.setMaxLength(width);
                this.model.add(item);
                return item.measure();
            }
        }
        return 0;
    }

    /**
     * kind is stored on the item. The return value is the measured height, or 0 without a model or
     * layer.
     */
    private int addChoiceItem(int x, int y, int width, int height, String[] options, short selected, byte actionType, byte kind) {
        if (this.model == null) {
            return 0;
        }
        if (this.model.layer() == null) {
            return 0;
        }
        Layer layer = this.model.layer();
        // The options are copied in order into the item's vector, so `selected` indexes the same
        // array the caller passed.
        ChoiceItem item = new ChoiceItem(x, y, width, height, null, selected, layer, true);
        for (int i = 0; i < options.length; i++) {
            item.options.addElement(options[i]);
        }
        item.font = Fonts.get(0);
        // Any nonzero action type is stored as 1; the kind tells handleEvent which settings slot a
        // change belongs to.
        if (actionType != 0) {
            item.actionType = 1;
            item.listener = this;
        } else {
            item.actionType = 0;
        }
        item.kind = kind;
        this.model.add(item);
        return item.measure();
    }

    /**
     * Opens the screen. With flag 0x10 set, the view is reset instead.
     */
    final void open() {
        if ((Flags.flags[THJava.currentIndex] & 0x10) != 0) {
            THJava.resetView();
        } else {
            openOrClose();
        }
    }

    /**
     * Setting finishing makes openOrClose take its teardown branch. Without it, openOrClose
     * would build the form again.
     */
    final void commit() {
        this.finishing = true;
        openOrClose();
        // The canvas selection is cleared only after the form has been torn down.
        THJava.instance.getCanvas().clearSelection();
    }

    /**
     * Only in mode 0 does an item change mark the preferences for saving; apply then saves them
     * and clears the mark.
     */
    private static void requestReload() {
        if (mode == 0) {
            THJava.needReload = true;
        }
    }

    /**
     * State 1 applies, state 2 cancels, and any other state reports a change to `item`. A null
     * item is accepted only for states 1 and 2.
     */
    public final void handleEvent(FormItem item, int state) {
        if (item == null && state != 1 && state != 2) {
            return;
        }
        try {
            Vector entries = FormState.session.entries;
            if (state == 1) {
                // Each apply starts with no change recorded; the branches below set it again.
                changed = false;
                if (mode == 0) {
                    this.applied = true;
                    // Slots still at -1 leave the matching preference as it is.
                    Preferences.secure = this.settings[2] >= 0 ? this.settings[2] : Preferences.secure;
                    Preferences.inputStyle = this.settings[8] >= 0 ? this.settings[8] : Preferences.inputStyle;
                    FormState.splitMode = this.settings[4] >= 0 ? this.settings[4] : FormState.splitMode;
                    Preferences.theme = this.settings[9] >= 0 ? this.settings[9] : Preferences.theme;
                    String message = "";
                    // A new ipMode adds an "<IQ n>" line; for example, choosing ipMode 2 appends
                    // "<IQ 2>" followed by CRLF.
                    if (this.settings[1] >= 0 && this.settings[1] != Preferences.ipMode) {
                        Preferences.ipMode = this.settings[1];
                        message += "<IQ " + Preferences.ipMode + ">\r\n";
                        changed = true;
                    }
                    // Slot 3 holds zoomLevel-1, so it is compared with that value and stored back
                    // plus one; the build info is then added to the message.
                    if (this.settings[3] >= 0 && this.settings[3] != Preferences.zoomLevel - 1) {
                        Preferences.zoomLevel = (byte) (this.settings[3] + 1);
                        message += THJava.buildInfo();
                    }
                    // Slot 5 at 0 selects the Strings.get(105) agent and at 1 the Strings.get(104)
                    // agent; -1 selects neither. The agent length is written in hex, so a 10
                    // character agent gives "a". With flag bit 1, the line goes to DebugLog, and
                    // only when logging is enabled, instead of into the message.
                    if (this.settings[5] == 0) {
                        if (!Strings.get(105).equals(Preferences.userAgent)) {
                            Preferences.userAgent = Strings.get(105);
                            if ((Flags.flags[THJava.currentIndex] & 1) != 0) {
                                if (DebugLog.enabled) {
                                    DebugLog.open("<UA");
                                    DebugLog.write("<UA " + Integer.toHexString(Strings.get(105).length()) + " " + Strings.get(105) + ">\r\n");
                                }
                            } else {
                                message += "<UA " + Integer.toHexString(Strings.get(105).length()) + " " + Strings.get(105) + ">\r\n";
                            }
                            changed = true;
                        }
                    } else if (this.settings[5] == 1 && !Strings.get(104).equals(Preferences.userAgent)) {
                        Preferences.userAgent = Strings.get(104);
                        if ((Flags.flags[THJava.currentIndex] & 1) != 0) {
                            if (DebugLog.enabled) {
                                DebugLog.open("<UA");
                                DebugLog.write("<UA " + Integer.toHexString(Strings.get(104).length()) + " " + Strings.get(104) + ">\r\n");
                            }
                        } else {
                            message += "<UA " + Integer.toHexString(Strings.get(104).length()) + " " + Strings.get(104) + ">\r\n";
                        }
                        changed = true;
                    }
                    // Replaces bit 0 of gpsFlags and keeps bit 2. A result of 3 means both bits
                    // are set and applies setting 4; any other value restores the view.
                    if (THJava.gpsAvailable && this.settings[10] >= 0 && this.settings[10] != (Preferences.gpsFlags & 1)) {
                        Preferences.gpsFlags = (byte) ((this.settings[10] & 1) | (Preferences.gpsFlags & 2));
                        if (THJava.gpsAvailable) {
                            if (Preferences.gpsFlags == 3) {
                                THJava.applySetting(0L, 4);
                            } else {
                                THJava.restoreView();
                            }
                        }
                    }
                    // A font size change sends the collected message through THJava.update.
                    // Otherwise the message waits in pendingMessage and openOrClose sends it
                    // after the form closes.
                    if (this.settings[0] >= 0 && this.settings[0] != Preferences.fontSize - 1) {
                        THJava.instance.update(message, this.settings[0]);
                    } else if (!"".equals(message)) {
                        pendingMessage += message;
                    }
                    // Flags are saved only when something was marked changed and saving on change
                    // is enabled.
                    if (changed && THJava.saveOnChange) {
                        Flags.saveFlags();
                    }
                    // Teardown runs first, which sends pendingMessage; the preferences are saved
                    // afterwards.
                    commit();
                    if (THJava.needReload) {
                        Preferences.savePrefs();
                        THJava.needReload = false;
                    }
                } else {
                    // Modes 1 to 3 need a non-empty label and name; otherwise an alert is shown
                    // and the form stays open.
                    if (4 != mode && 5 != mode && (this.model.data.label == null || this.model.data.name == null || "".equals(this.model.data.label) || "".equals(this.model.data.name))) {
                        Alert.show(Strings.get(58), Strings.get(175), 1, 0, 0, THJava.currentIndex);
                        return;
                    } else if (mode == 1) {
                        if (FormState.session != null && entries != null) {
                            ListEntry match;
                            // Looks for an entry with the edited name under the selected list
                            // value.
                            if ((match = EntryStore.find(entries, this.model.data.name, Lists.selectedValue)) != null) {
                                int i = entries.indexOf(match);
                                if (i >= 0) {
                                    if (!this.replacing) {
                                        // Without replacing, a match of kind 2 is refused, a match
                                        // at another index asks the user, and a match at the
                                        // entry's own index records result 2 and closes. These
                                        // returns skip the commit further below.
                                        if (match.kind == 2) {
                                            Alert.show(Strings.get(58), Strings.get(230), 2, 0, 0, THJava.currentIndex);
                                            return;
                                        } else if (this.editedIndex != i) {
                                            Alert.show(Strings.get(58), Strings.get(194), Strings.get(260), 150, Strings.get(20), 0, THJava.currentIndex);
                                            return;
                                        } else {
                                            EntryStore.setResult(2);
                                            if (current != null) {
                                                commit();
                                            }
                                            EntryStore.lastEdit = "";
                                            THJava.resetView();
                                            return;
                                        }
                                    } else {
                                        // When replacing, the match is overwritten in place with
                                        // an entry built from the form data.
                                        entries.setElementAt(this.model.data.toEntry(), i);
                                    }
                                }
                            } else {
                                // No match records result 2 and then result 0.
                                EntryStore.setResult(2);
                                EntryStore.setResult(0);
                            }
                        }
                        commit();
                    }
                    if (4 == mode || 5 == mode) {
                        if (FormState.session != null && entries != null) {
                            if (entries == null) {
                                return;
                            }
                            // The new or renamed folder is built from the form data through
                            // `current` and marked as kind 1.
                            ListEntry folder = current.model.data.toEntry();
                            folder.kind = 1;
                            // A mode 5 rename to the same value simply closes the form.
                            if (5 == mode && TextInputItem.current.value.equals(folder.value)) {
                                commit();
                                return;
                            }
                            // Captures the old folder name before the rename loop compares titles
                            // with it.
                            String oldName = TextInputItem.current != null ? TextInputItem.current.value : "";
                            // A name already in the session list is refused with an alert.
                            if (FormState.session.names.contains(folder.value)) {
                                Alert.show(Strings.get(58), Strings.get(160), 1, 0, 0, THJava.currentIndex);
                                return;
                            } else if (4 == mode) {
                                // A new folder's title defaults to its value when empty and is
                                // trimmed; an empty result is refused. It is then appended to both
                                // the names and the entries.
                                folder.title = (folder.title == null || "".equals(folder.title)) ? folder.value : folder.title;
                                folder.title = folder.title.trim();
                                if ("".equals(folder.title)) {
                                    Alert.show(Strings.get(58), Strings.get(161), 1, 0, 0, THJava.currentIndex);
                                    return;
                                }
                                FormState.session.names.addElement(folder.title);
                                entries.addElement(folder);
                                if (TextInputItem.current != null && TextInputItem.current.kind == 0) {
                                    ListEntry bookmark = EntryStore.find(entries, TextInputItem.current.value, TextInputItem.current.key);
                                    if (bookmark != null) {
                                        bookmark.title = folder.title;
                                        // folderIndex is the index of the folder just appended,
                                        // which is the last one. After bookmark is removed,
                                        // inserting at folderIndex puts it at the end, right after
                                        // the new folder. For example, [a, bookmark, b] plus folder
                                        // becomes [a, b, folder, bookmark].
                                        int folderIndex = entries.indexOf(folder);
                                        entries.removeElement(bookmark);
                                        entries.insertElementAt(bookmark, folderIndex);
                                    }
                                }
                                EntryStore.listChanged = true;
                                EntryStore.ruleChanged = true;
                            } else {
                                // A rename trims the new value and refuses an empty one. Every
                                // entry titled with the old name gets the new title, and folder
                                // entries (kind 1) also get the new value.
                                folder.value = folder.value.trim();
                                if ("".equals(folder.value)) {
                                    Alert.show(Strings.get(58), Strings.get(161), 1, 0, 0, THJava.currentIndex);
                                    return;
                                }
                                for (int i = 0; i < entries.size(); i++) {
                                    ListEntry entry = (ListEntry) entries.elementAt(i);
                                    if (oldName.equals(entry.title)) {
                                        entry.title = folder.value;
                                        if (entry.kind == 1) {
                                            entry.value = folder.value;
                                        }
                                    }
                                }
                                // The name is replaced at its old position, so the list order is
                                // kept; the change flags are set only when the old name was found.
                                int nameIndex = FormState.session.names.indexOf(TextInputItem.current.value);
                                if (nameIndex != -1) {
                                    FormState.session.names.removeElementAt(nameIndex);
                                    FormState.session.names.insertElementAt(folder.value, nameIndex);
                                    EntryStore.listChanged = true;
                                    EntryStore.ruleChanged = true;
                                }
                            }
                        }
                        Lists.dirtyFlag = true;
                        commit();
                    }
                    if (mode == 2 || mode == 3) {
                        // With the toggle on, result 2 is recorded when the label is already in
                        // the entries, and result 3 otherwise.
                        if (this.toggleState == 1 && FormState.session != null && entries != null) {
                            this.checking = true;
                            if (EntryStore.find(this.model.data.label, entries, 0) != null) {
                                EntryStore.setResult(2);
                            } else {
                                EntryStore.setResult(3);
                            }
                            this.checking = false;
                        }
                        // Page details close here; only mode 3 keeps the page.
                        if (mode == 2) {
                            commit();
                            return;
                        }
                        // Mode 3 clears the session's modified mark and records result 4 when the
                        // label is in the other list, or result 5 when it is not. It then sends an
                        // "<AR ...>" request with a time stamp and resets the session's default
                        // URL and mode before closing.
                        FormState.session.modified = false;
                        if (EntryStore.find(this.model.data.label, FormState.session.others, 0) == null) {
                            EntryStore.setResult(5);
                        } else {
                            EntryStore.setResult(4);
                        }
                        THJava.sendRequest(THJava.currentIndex, "<AR " + TextUtil.stamp() + ">\r\n");
                        if (THJava.sessions[THJava.currentIndex] != null) {
                            THJava.sessions[THJava.currentIndex].defaultUrl = StringCodec.encode("");
                            THJava.sessions[THJava.currentIndex].mode = 0;
                        }
                        commit();
                    }
                }
                return;
            } else if (state == 2) {
                // Cancel closes without copying any settings, and `applied` stays false, so
                // teardown does not reorient.
                commit();
                return;
            }
            if (item instanceof ToggleItem) {
                ToggleItem toggle = (ToggleItem) item;
                // Only a press counts. Mode 0 flips the seeded settings slot named by the toggle;
                // other modes flip toggleState.
                if (toggle.pressed) {
                    if (mode == 0) {
                        requestReload();
                        if (toggle.getName().equals("https")) {
                            // Turning the secure toggle off (slot 1 becomes 0) first shows an
                            // alert.
                            if (this.settings[2] == 1) {
                                Alert.show(Strings.get(58), Strings.get(98), 1, 0, 0, THJava.currentIndex);
                            }
                            this.settings[2] = (byte) (1 - this.settings[2]);
                        } else if (toggle.getName().equals("split")) {
                            // 2 minus the slot flips split mode between 0 and 2.
                            this.settings[4] = (byte) (2 - this.settings[4]);
                        } else if (toggle.getName().equals("mdlayout")) {
                            this.settings[5] = (byte) (1 ^ this.settings[5]);
                        } else if (toggle.getName().equals("lsorient")) {
                            this.settings[6] = (byte) (1 ^ this.settings[6]);
                        } else if (toggle.getName().equals("iedit")) {
                            this.settings[8] = (byte) (1 ^ this.settings[8]);
                        } else if (THJava.gpsAvailable && toggle.getName().equals("gps")) {
                            this.settings[10] = (byte) (1 ^ this.settings[10]);
                        }
                    } else {
                        this.toggleState = (byte) (1 - this.toggleState);
                    }
                }
                return;
            } else if (item instanceof TextInputItem) {
                TextInputItem ti = (TextInputItem) item;
                // A text input with a hint sends that hint, escaped, as a command for the current
                // index.
                if (ti.hint != null) {
                    THJava.sendCommand(THJava.currentIndex, DebugLog.escape(ti.hint), 0);
                }
                return;
            } else if (item instanceof ActionItem) {
                // Buttons are told apart by label; each opens its follow-up screen and closes the
                // form. Any other active label, such as Strings.get(257), shows an alert with
                // detail text.
                if (mode == 0) {
                    ActionItem a = (ActionItem) item;
                    if (a.getLabel().equals(Strings.get(169))) {
                        int n = Lists.entries.size();
                        String[] options = new String[n];
                        for (int i = 0; i < n; i++) {
                            options[i] = ((ListValue) Lists.entries.elementAt(i)).label;
                        }
                        new SelectDialog(options, Strings.get(169), 0, 25, THJava.currentIndex).open();
                        commit();
                    } else if (a.getLabel().equals(Strings.get(181))) {
                        int n = Lists.secondaryOptions.size();
                        String[] options = new String[n];
                        int k = 0;
                        for (int i = 0; i < n; i++) {
                            ListValue v = (ListValue) Lists.secondaryOptions.elementAt(i);
                            options[i] = v.label;
                            // Compares with ==, so the default option is the one holding that
                            // exact key object; the dialog opens with it selected.
                            if (v.key == Strings.defaultKey) {
                                k = i;
                            }
                        }
                        new SelectDialog(options, Strings.get(181), k, 27, THJava.currentIndex).open();
                        commit();
                    } else if (a.getLabel().equals(Strings.get(237))) {
                        // Switches the view mode, resets the form state, marks the index pending
                        // and sends "<VW>" before closing.
                        Preferences.viewMode = 2;
                        FormState.states[THJava.currentIndex] = 0;
                        THJava.pending[THJava.currentIndex] = true;
                        if ((Flags.flags[THJava.currentIndex] & 1) != 0) {
                            FormState.dirtyArr[THJava.currentIndex] = true;
                        }
                        THJava.sendLine(THJava.currentIndex, "<VW>\r\n");
                        commit();
                    } else if (a.getLabel().equals(Strings.get(283))) {
                        THJava.instance.showScreen(THJava.currentIndex, 181);
                        commit();
                    } else {
                        Alert.show(Strings.get(58), Strings.get(258), 3, 162, 0, THJava.currentIndex).detail = Strings.get(46);
                    }
                    return;
                }
            } else if (item instanceof AddressItem) {
                requestReload();
                AddressItem field = (AddressItem) item;
                if (field != null && this.model != null && this.model.data != null) {
                    // Only non-empty input is used; it is trimmed and then written to data.label
                    // for the secondary field or to data.name for the primary one.
                    if (TextInput.current != null && TextInput.current.getText() != null && TextInput.current.getText().length() > 0) {
                        TextInput.current.setText(TextInput.current.text.trim());
                        if (field.secondary) {
                            this.model.data.label = TextInput.current.getText();
                        } else {
                            this.model.data.name = TextInput.current.getText();
                        }
                    }
                }
                return;
            } else if (item instanceof ChoiceItem) {
                ChoiceItem choice = (ChoiceItem) item;
                if (mode == 0) {
                    requestReload();
                    // The kind chooses the slot. Kind 1 stores index+1, with 4 stored as 0, so the
                    // last option means ipMode 0. Kind 2 stores 2-index, undoing the reversed zoom
                    // order.
                    if (choice.kind == 0) {
                        this.settings[0] = (byte) choice.selectedIndex;
                    } else if (choice.kind == 1) {
                        this.settings[1] = (byte) (choice.selectedIndex + 1);
                        if (this.settings[1] == 4) {
                            this.settings[1] = 0;
                        }
                    } else if (choice.kind == 2) {
                        this.settings[3] = (byte) (2 - choice.selectedIndex);
                    } else if (choice.kind == 3) {
                        this.settings[9] = (byte) choice.selectedIndex;
                    }
                } else if (mode == 1) {
                    // In mode 1 the chosen list name becomes selectedValue, and the final extra
                    // entry maps to an empty value.
                    Lists.selectedValue = Preferences.listNames[choice.selectedIndex];
                    if (Lists.selectedValue.equals(Strings.get(159))) {
                        Lists.selectedValue = "";
                    }
                }
                return;
            } else {
                return;
            }
        } catch (OutOfMemoryError e) {
            THJava.handleError(THJava.memoryError, null);
        }
    }

    /**
     * With `finishing` set, gives the canvas back its previous form and display and then sends
     * pending work; otherwise builds and shows a new form. Both paths end by resetting and
     * refreshing the view.
     */
    private void openOrClose() {
        try {
            if (this.finishing) {
                this.finishing = false;
                if (this.model != null) {
                    // The old model's form and displays go back to FormState and Display2, and the
                    // model drops its references and streams.
                    FormModel old = this.model;
                    FormState.currentForm = old.form;
                    Display2.savedPrimary = old.primary;
                    Display2.savedSecondary = old.secondary;
                    old.root = null;
                    old.form = null;
                    if (old.primary != null) {
                        old.primary.stream = null;
                    }
                    if (old.secondary != null) {
                        old.secondary.stream = null;
                    }
                    old.primary = null;
                    old.secondary = null;
                    // With flag bit 1 and no change, the form height is recomputed from FormState.
                    if (FormState.currentForm != null && (Flags.flags[THJava.currentIndex] & 1) != 0 && current != null && !current.changed) {
                        int newHeight = FormState.getFormHeight();
                        FormState.currentForm.setHeight(newHeight);
                    }
                    Display2 d = THJava.instance.getCanvas();
                    // Clears bit 0x80, which the build branch set.
                    Flags.flags[THJava.currentIndex] &= 0xff7f;
                    this.model = null;
                    current = null;
                    if (this.refreshNeeded) {
                        THJava.instance.getCanvas().reloadItems();
                        if ((Flags.flags[THJava.currentIndex] & 1) == 0) {
                            d.setForm(FormState.currentForm, d.getBuffer().getWidth(), d.getBuffer().getHeight());
                        }
                    }
                    if ((Flags.flags[THJava.currentIndex] & 1) != 0 && (this.changed || this.refreshNeeded)) {
                        // Each index has two bits in flagBits; for example, index 2 shifts by 4
                        // and keeps the bits with & 3.
                        DebugLog.setLevel((FormState.flagBits >> (THJava.currentIndex << 1)) & 3, true);
                        this.changed = false;
                    }
                    // A form as wide as the canvas has no horizontal scroll, so both offsets go
                    // back to 0.
                    if (FormState.currentForm.width == THJava.instance.getCanvas().width) {
                        THJava.instance.getCanvas().scrollX = 0;
                        THJava.instance.getCanvas().offsetX = 0;
                    }
                    // Paints the whole buffer white before moving the origin back.
                    FormState.graphics.setColor(16777215);
                    FormState.graphics.fillRect(0, 0, d.getBuffer().getWidth(), d.getBuffer().getHeight());
                    d.setOrigin(FormState.originX, FormState.originY);
                    // When split mode is on and the origin lies below the form's visible part, the
                    // scroll base moves to the origin.
                    if (FormState.splitMode != 0 && FormState.originY > FormState.currentForm.height - d.headerHeight) {
                        d.scrollBase = Math.min(FormState.currentForm.height, FormState.originY) + d.scrollPad;
                    }
                    d.cursorX = (FormState.originX + FormState.viewWidth) - d.offsetX + d.scrollX;
                    d.cursorY = (FormState.originY + FormState.viewHeight) - d.scrollBase + d.scrollPad;
                    if (this.refreshNeeded) {
                        THJava.instance.getCanvas().relayout();
                    }
                    this.refreshNeeded = false;
                    // Scrolls back to the split position saved when the form opened; without flag
                    // bit 1, split mode is then reset to 0.
                    if (FormState.splitMode != 0) {
                        d.dirty = false;
                        d.scrollTo(FormState.splitMode);
                        if ((Flags.flags[THJava.currentIndex] & 1) == 0) {
                            FormState.splitMode = 0;
                        }
                    }
                    TextInput.defaultText = "";
                }
                Display2.pendingItem = null;
                Display2.pendingOffset = 0;
                THJava.setRunning(true);
                // The log is shown only when none of the 0x200, 0x80 or 1 flags is set and no
                // display task is pending.
                if ((Flags.flags[THJava.currentIndex] & 0x200) == 0 && Display2.pendingTask == null && (Flags.flags[THJava.currentIndex] & 0x80) == 0 && (Flags.flags[THJava.currentIndex] & 1) == 0) {
                    THJava.showLog();
                }
                // Reorients only when apply ran in mode 0 (applied) and the toggled
                // orientation differs from Preferences.landscape. Closing without applying never
                // reorients.
                if (this.applied && this.settings[6] >= 0 && mode == 0 && (this.settings[6] ^ (Preferences.landscape ? 1 : 0)) != 0) {
                    // When leaving landscape, flags are saved before the orientation screen opens.
                    if (Preferences.landscape) {
                        Flags.saveFlags();
                    }
                    THJava.instance.showScreen(THJava.currentIndex, 153);
                }
                // Sends the queued protocol lines once; setting it to null afterwards leaves the
                // next mode 0 layout to start it again.
                if (pendingMessage != null && !"".equals(pendingMessage)) {
                    THJava.sendLine(THJava.currentIndex, pendingMessage);
                }
                pendingMessage = null;
                EntryStore.flush();
                THJava.instance.getCanvas().setState(0);
            } else {
                // Bit 0x80 marks the form as open until teardown clears it.
                Flags.flags[THJava.currentIndex] |= 0x80;
                current = this;
                int width = THJava.instance.getCanvas().width;
                int height = THJava.instance.getCanvas().getBuffer().getHeight();
                try {
                    if ((Flags.flags[THJava.currentIndex] & 1) == 0) {
                        // Without flag bit 1, the canvas scroll is saved in splitMode and reset to
                        // 0; teardown scrolls back to it.
                        FormState.splitMode = (byte) THJava.instance.getCanvas().savedScroll;
                        THJava.instance.getCanvas().scrollTo(0);
                    }
                    // The model matches the canvas size, and layoutItems fills it before its root
                    // becomes the current form.
                    this.model = new FormModel(width, height);
                    layoutItems();
                    if (this.model != null && (FormState.currentForm = this.model.root) != null) {
                        THJava.instance.getCanvas().prepare();
                        THJava.instance.getCanvas().prepareAll();
                        // The first item of the body gets focus at its center, so layout must have
                        // added at least one item.
                        FormItem fi = (FormItem) this.model.root.body.items.elementAt(0);
                        THJava.instance.getCanvas().focusItem(fi, fi.getWidth() >> 1, fi.getHeight() >> 1);
                        THJava.instance.getCanvas().repaint();
                    }
                } catch (Exception e) {
                } catch (OutOfMemoryError e) {
                    THJava.handleError(THJava.memoryError, null);
                }
                THJava.setRunning(true);
            }
            // Both branches end by resetting and refreshing the view.
            THJava.resetView();
            THJava.refreshView();
        } catch (OutOfMemoryError e) {
            THJava.handleError(THJava.memoryError, null);
        }
    }
}
