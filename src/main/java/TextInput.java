/*
 * Implements an on-canvas text input box with multi-tap keypad entry, a blinking caret, selection,
 * a preview of the pending character and, in mode 0, a scrolling list of address suggestions. The
 * constructor chooses the font, sizes the box and seeds the text from search, default, saved or
 * last-address state. It then registers itself in the static current field and starts either a
 * NativeEditor or its own repaint thread. Keys arrive through handleKey, which passes typing to
 * onKeyPressed and then handles navigation and commit. finish and sendText write the text back to
 * AddressItem.current and forward it through THJava.send, while paint and paintBackground read the
 * shared buffer, cursor and selection fields that updateCursor keeps in step.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextInput implements Runnable {
  int boxX;
  private int boxTop;
  private int boxWidth;
  private int fieldHeight;
  int mode;
  /**
   * The instance being edited. It is set near the end of the constructor and cleared by release;
   * the NativeEditor path reads it straight after it is set.
   */
  static TextInput current = null;
  /**
   * Initial text for mode 3, for modes 4, 5 and 7 under input style 1, and the first choice for
   * the remaining address-style modes.
   */
  static String defaultText;
  static String savedText = null;
  /**
   * Typed text remembered by scrollForward when the user steps past the last suggestion; later
   * used as the starting text when no current page URL applies.
   */
  static String lastUrl = null;
  private int listWidth;
  private int listHeight;
  /**
   * Height left below the box for the suggestion list in mode 0. buildSuggestions divides it by
   * the row pitch to cap how many rows are visible.
   */
  private int spaceAvailable;
  private int availableWidth;
  /**
   * Suggestion rows. Index 0 always holds the typed text, and indices 1 to lineCount hold the
   * candidates, with the quoted-text entry last.
   */
  private String[] lines;
  int lineCount;
  /**
   * Selected suggestion row; 0 means the typed text itself and lineCount means the last
   * (quoted-text) row.
   */
  private int lineIndex;
  /**
   * firstLine and lastLine bound the visible window of rows, as indexes into lines starting at 1.
   */
  int firstLine;
  int lastLine;
  private boolean scrollable;
  /**
   * Starts at 1 rather than 0 so that cursorIndexAt's division by lineHeight cannot throw before a
   * font has set the real height.
   */
  int lineHeight = 1;
  private int scrollBarWidth = 5;
  private int scrollThumbHeight = 20;
  /**
   * In mode 0 this is the pixel distance the thumb moves per scroll step; in mode 7 it is the
   * thumb's position inside the track.
   */
  private int scrollThumbOffset = 0;
  /**
   * Number of suggestion rows scrolled off the top of the list; onPointerClick adds it to map a
   * tapped row back to an index.
   */
  int scrollOffset = 0;
  /**
   * Hidden rows per thumb step, computed by buildSuggestions so that the thumb moves by at least
   * one pixel per step.
   */
  private int scrollSteps = 0;
  // multi-tap character sets of the keypad keys
  private static char[] keyChars1 = new char[] {
    46,
    47,
    95,
    45,
    58,
    63,
    49,
    64,
    37,
    36,
    38,
    42,
    40,
    41,
    43,
    61,
    33,
    92,
    35,
    34,
    44,
    59
  };
  private static char[] keyChars2 = new char[] {
    97,
    98,
    99,
    50
  };
  private static char[] keyChars3 = new char[] {
    100,
    101,
    102,
    51
  };
  private static char[] keyChars4 = new char[] {
    103,
    104,
    105,
    52
  };
  private static char[] keyChars5 = new char[] {
    106,
    107,
    108,
    53
  };
  private static char[] keyChars6 = new char[] {
    109,
    110,
    111,
    54
  };
  private static char[] keyChars7 = new char[] {
    112,
    113,
    114,
    115,
    55
  };
  private static char[] keyChars8 = new char[] {
    116,
    117,
    118,
    56
  };
  private static char[] keyChars9 = new char[] {
    119,
    120,
    121,
    122,
    57
  };
  private static char[] keyChars0 = new char[] {
    32,
    48
  };
  private static char[] keyCharsHash = new char[] {
    32,
    35
  };
  /**
   * Upper bound on buffer length enforced by setTextInternal and by typing; the constructor raises
   * it to 10240 for mode 7.
   */
  int maxLength = 2048;
  /**
   * While true, typing, deletion and newline insertion are ignored, sendText skips sending and the
   * inline box is painted with a different fill.
   */
  boolean locked = false;
  /**
   * Authoritative text. The text field mirrors it as a String and is reassigned after every edit,
   * because painting and cursor math read text rather than the buffer.
   */
  private StringBuffer textBuffer = new StringBuffer();
  String text = "";
  /**
   * MIN_VALUE acts as a sentinel so the first key press can never count as a repeat of an earlier
   * one.
   */
  private int lastKey = Integer.MIN_VALUE;
  private int repeatCount = 0;
  private StringCodec fontRenderer = null;
  private Font font = null;
  private int boxY = 0;
  private int boxHeight = 0;
  /**
   * Horizontal shift for single-line text. It goes negative once the text before the caret is
   * wider than the box, so the caret end stays visible.
   */
  private int caretOffset = 1;
  private long lastInputTime = 0;
  /**
   * Milliseconds after the last multi-tap press before run() sets cursorAtEnd and so commits the
   * pending character.
   */
  private long inputTimeout = 1000;
  int cursorPos = 0;
  /**
   * Pixel width of the text before the cursor on the cursor's line, measured with masking applied
   * in mode 5.
   */
  int textWidth = 0;
  int cursorLineY = 0;
  /**
   * Cursor column within its line in mode 7. UP and DOWN save and restore it so the cursor keeps
   * its column across lines.
   */
  private int lineStart = 0;
  /**
   * Vertical scroll of mode 7 text. It turns negative when the cursor line would fall below the
   * box, which shifts all lines up.
   */
  private int cursorPadding = 1;
  int selectStart = 0;
  private int selectLength = 0;
  boolean hasSelection = false;
  private boolean cursorVisible = true;
  private long blinkInterval = 500;
  private long lastBlinkTime = 0;
  /**
   * False while a multi-tap character is still pending, meaning the next press of the same key
   * replaces it instead of inserting.
   */
  private boolean cursorAtEnd = true;
  private Canvas canvas = null;
  /**
   * Ends the run loop; release sets it.
   */
  private boolean stopped = false;
  private boolean paused = false;
  /**
   * Set when a key hands editing over to the NativeEditor; reset at the start of every
   * onKeyPressed call.
   */
  boolean limitReached = false;
  private int flagsIndex = 0;
  /**
   * 0, 1 and 2 select the lowercase, uppercase and digit behaviours that paintBackground labels
   * abc, ABC and 123.
   */
  byte inputMode = 0;
  /**
   * Characters of the last pressed key, uppercased in inputMode 1, which paintPreviewChar shows
   * above the box.
   */
  private char[] displayChars;
  
  public TextInput(int boxX,int topY,int width,int listHeight,int mode,int flagsIndex) {
    this.flagsIndex = flagsIndex;
    THJava.prepareInput();
    this.boxX = boxX;
    // boxTop briefly serves as a margin, the smaller of 20 and boxX, before it is overwritten with
    // topY. For example, with boxX 5, canvas width 240 and a requested width of 300 in mode 7, the
    // box width becomes 235.
    this.boxTop = Math.min(20, this.boxX);
    this.boxWidth = mode == 7 && width > THJava.instance.getCanvas().width - this.boxTop ? THJava.instance.getCanvas().width - this.boxTop : width;
    this.boxTop = topY;
    this.mode = mode;
    // Only mode 7 gets the larger text limit.
    if (this.mode == 7) {
      maxLength = 10240;
    }
    // The font comes from the current address item, with its custom font preferred, or else from
    // FormState.getFont(2, false); applyFont accepts either a StringCodec or a Font.
    Object fontSource;
    if (AddressItem.current != null)
    {
      if (AddressItem.current.customFont != null)
      {
        fontSource = AddressItem.current.customFont;
      } else
      {
        fontSource = AddressItem.current.font;
      }
    }
    else
    {
      fontSource = FormState.getFont(2, false);
    }
    if (mode == 7) {
      this.listHeight = listHeight;
    }
    // In mode 7 the height is capped to the canvas height minus three screen lines, so with height
    // 320, line height 20 and a request of 300 it becomes 260; other modes keep listHeight.
    this.fieldHeight = mode == 7 && listHeight > THJava.instance.getCanvas().height - ScreenMetrics.lineHeight * 3 ? THJava.instance.getCanvas().height - ScreenMetrics.lineHeight * 3 : listHeight;
    // Only the inline style sets up fonts. applyFont may overwrite this.mode with the address
    // item's input type, while the rest of the constructor keeps testing the mode parameter.
    if (Preferences.inputStyle == 1) {
      if (mode == 4 || mode == 5 || mode == 7) {
        applyFont(topY, this.fieldHeight, fontSource);
      } else {
        applyFont(topY, 10, fontSource);
      }
      // Modes 2 and 3 shrink the field to the single-line box height that applyFont computed.
      if (mode == 2 || mode == 3) {
        this.fieldHeight = boxHeight;
      }
    }
    // Chooses the starting text: search text for mode 2, default or saved text for modes 3 and 6,
    // and otherwise an address.
    String initText = "";
    if (mode == 2) {
      initText = THJava.searchText;
    } else if (mode == 3) {
      if (defaultText == null || defaultText.equals("")) {
        initText = "";
      } else {
        initText = defaultText;
      }
    } else if (mode == 6) {
      if (savedText == null || savedText.equals("")) {
        initText = "";
      } else {
        initText = savedText;
      }
    } else if (Preferences.inputStyle == 1 && (mode == 4 || mode == 5 || mode == 7)) {
      initText = defaultText;
    } else {
      if (defaultText != null && defaultText.length() > 0) {
        initText = defaultText;
      } else {
        initText = "www.";
      }
      if ((FormState.current != null) && (FormState.current.getUrl() != null) && ((Flags.flags[flagsIndex] & 0x1) == 0))
      {
        if (FormState.current.loadState != 2) {
          initText = FormState.current.getUrl();
        }
      } else if ((lastUrl != null) && (!lastUrl.equals("")) && ((Flags.flags[flagsIndex] & 0x1) == 0)) {
        initText = lastUrl;
      }
      if (initText.length() > maxLength) {
        initText = initText.substring(0, maxLength);
      }
    }
    // The list window is reset before setTextInternal, which calls updateCursor and reads these
    // fields.
    scrollable = false;
    lastLine = (this.firstLine = 1);
    lineCount = (this.lineIndex = 0);
    setTextInternal(initText);
    if (Preferences.inputStyle == 1) {
      stopped = false;
      // Preselecting the whole starting text means the first typed character replaces it, because
      // onKeyPressed deletes the selection before inserting.
      if ((mode != 7) && (initText != null) && (initText.length() > 0)) {
        setSelection(0, initText.length());
      }
      // In mode 0 the suggestion list goes below the box. availableWidth is the list width, and
      // spaceAvailable is the height left under the box.
      if (mode == 0) {
        this.boxTop += boxHeight;
        availableWidth = width;
        spaceAvailable = (fieldHeight - boxHeight);
      }
      if (fontRenderer != null) {
        lineHeight = fontRenderer.getHeight();
      } else if (font != null) {
        lineHeight = font.getHeight();
      }
    }
    // current must be assigned before the editor branch, because that branch calls
    // current.setText.
    current = this;
    // The same test appears in paint. When it holds, a NativeEditor does the editing and this
    // object only repaints the screen; otherwise, under input style 1, this object's own blink and
    // repaint thread is started.
    if (((!THJava.editorEnabled) && ((Flags.flags[flagsIndex] & 0x400) != 0)) || ((Preferences.inputStyle != 1) && ((THJava.editorEnabled) || ((Flags.flags[flagsIndex] & 0x400) == 0))))
    {
      // NativeEditor.mode is this mode plus one, so only mode 6 yields 7 and preloads the editor's
      // text through setText.
      if ((NativeEditor.mode = (byte) (this.mode + 1)) == 7) {
        current.setText(NativeEditor.text);
      }
      new NativeEditor(flagsIndex).start();
    } else if (Preferences.inputStyle == 1) {
      new Thread(current).start();
    }
  }
  
  /**
   * Synchronized on this, as are handleKey and setText, so edits made through them never
   * interleave with a paint.
   */
  final synchronized void paint(Graphics g) {
    // While a native editor is active nothing of the box is drawn; with flag bit 0x400 the rest of
    // the screen is still repainted.
    if (((!THJava.editorEnabled) && ((Flags.flags[flagsIndex] & 0x400) != 0)) || ((Preferences.inputStyle != 1) && ((THJava.editorEnabled) || ((Flags.flags[flagsIndex] & 0x400) == 0))))
    {
      if (((Flags.flags[flagsIndex] & 0x400) != 0) && (current != null)) {
        THJava.instance.paintScreen(g);
      }
      return;
    }
    g.setColor((mode == 3 ? 16777215 : 16775628));
    // With flag bit 0x400 a full-width panel is filled from 7 pixels above the box down to the
    // screen bottom, topped by a one-pixel line.
    if ((Flags.flags[flagsIndex] & 0x400) != 0)
    {
      g.fillRect(0, boxTop - 7, THJava.instance.getCanvas().width, THJava.instance.getCanvas().height - boxTop + 5);
      g.setColor(0);
      g.fillRect(0, boxTop - 7, THJava.instance.getCanvas().width, 1);
    }
    if ((THJava.header != null) && ((Flags.flags[flagsIndex] & 0x100) != 0) && (((Flags.flags[flagsIndex] & 0x1) == 0) || ((Flags.flags[flagsIndex] & 0x80) != 0)))
    {
      // The header paints with the screen line height, and the shared row height is restored
      // afterwards so other painters are not affected.
      int savedRowHeight = Display2.rowHeight;
      Display2.rowHeight = ScreenMetrics.lineHeight;
      THJava.header.paint(g);
      Display2.rowHeight = savedRowHeight;
    }
    paintBackground(g);
    // The list state is copied into locals before drawing, and the rows from firstLine to lastLine
    // are sliced into visibleLines.
    if (mode == 0)
    {
      int listWidth2 = 0;
      int listHeight2 = 0;
      int selectedIndex = 0;
      int firstLine2 = 0;
      int lastLine2 = 0;
      int scrollOffset2 = 0;
      int scrollSteps2 = 0;
      
      String[] visibleLines = null;
      int numVisibleLines = 0;
      boolean scrollable2 = false;
      if (lineCount > 0)
      {
        numVisibleLines = lineCount;
        listWidth2 = listWidth;
        listHeight2 = listHeight;
        selectedIndex = lineIndex;
        firstLine2 = firstLine;
        lastLine2 = lastLine;
        scrollable2 = scrollable;
        scrollOffset2 = scrollOffset;
        scrollSteps2 = scrollSteps;
        try
        {
          visibleLines = new String[lastLine2 - firstLine2 + 1];
        } catch (OutOfMemoryError oom) {
          THJava.handleError(THJava.memoryError, null);
          return;
        }
        for (int i = 0; i < visibleLines.length; i++) {
          visibleLines[i] = lines[(firstLine2 + i)];
        }
      }
      StringCodec renderer = fontRenderer;
      Font plainFont = font;
      
      // The clip is saved because the list and scrollbar narrow it; it is restored after the try
      // block whether drawing succeeds or fails.
      int clipX = g.getClipX();int clipY = g.getClipY();int clipWidth = g.getClipWidth();int clipHeight = g.getClipHeight();
      try
      {
        if (numVisibleLines > 0)
        {
          g.setColor(16777215);
          g.fillRect(boxX, boxTop + 2, listWidth2, listHeight2);
          g.setColor(0);
          g.drawRect(boxX, boxTop + 2, listWidth2, listHeight2);
          g.setClip(boxX, boxTop + 2, listWidth2, listHeight2);
          int currentY = boxTop + 2;
          // Rows sit lineHeight + 1 pixels apart, each truncated to the list width. The selected
          // row is drawn inverted on a highlight bar.
          for (int i = firstLine2; i <= lastLine2; i++)
          {
            String line = visibleLines[(i - firstLine2)];
            if (fontRenderer != null) {
              line = TextUtil.truncate(line, listWidth2, renderer, -1);
            } else if (font != null) {
              line = TextUtil.truncate(line, listWidth2, font, -1);
            }
            if (i == selectedIndex)
            {
              g.setColor(3238597);
              g.fillRect(boxX, currentY, listWidth2, lineHeight);
              g.setColor(16777215);
              if (renderer != null) {
                renderer.drawString(g, line, boxX + 2, currentY + fontRenderer.getTopOffset());
              } else if (plainFont != null)
              {
                g.setFont(plainFont);
                g.drawString(line, boxX + 2, currentY, Graphics.TOP | Graphics.LEFT);
              }
              g.setColor(0);
            } else if (renderer != null) {
              renderer.drawString(g, line, boxX + 2, currentY + fontRenderer.getTopOffset());
            }
            else
            {
              g.setFont(plainFont);
              g.drawString(line, boxX + 2, currentY, Graphics.TOP | Graphics.LEFT);
            }
            currentY += lineHeight + 1;
          }
          if (scrollable2)
          {
            g.setClip(boxX + listWidth2, boxTop + 2, scrollBarWidth, listHeight2 + 1);
            g.setColor(0);
            g.drawRect(boxX + listWidth2, boxTop + 2, scrollBarWidth - 1, listHeight2);
            g.setColor(16777215);
            g.fillRect(boxX + listWidth2 + 1, boxTop + 2, scrollBarWidth - 2, listHeight2);
            // Integer division makes the thumb advance one notch every scrollSteps rows. With
            // scrollOffset 5, scrollSteps 2 and a thumb offset of 1, the thumb sits 2 pixels below
            // boxTop; a scrollSteps of 0 or less is treated as 1.
            int thumbY = boxTop + scrollOffset2 / (scrollSteps2 <= 0 ? 1 : scrollSteps2) * scrollThumbOffset;
            g.setColor(0);
            g.drawRect(boxX + listWidth2, thumbY, scrollBarWidth - 1, scrollThumbHeight);
            g.setColor(8421504);
            g.fillRect(boxX + listWidth2 + 1, thumbY, scrollBarWidth - 2, scrollThumbHeight);
          }
        } } catch (Exception e) { }
      catch (OutOfMemoryError oom)
      {
        THJava.handleError(THJava.memoryError, null);
      }
      
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }
  
  /**
   * Returns true when the key was consumed. Typing goes through onKeyPressed first, and the buffer
   * before and after is compared so that suggestions are rebuilt only when the text actually
   * changed.
   */
  final synchronized boolean handleKey(int keyCode)
  {
    try
    {
      boolean guiHandled = false;
      String oldGuiText = textBuffer.toString();
      if (THJava.noticeShown)
      {
        THJava.noticeShown = false;
      }
      
      // Negative key codes are mapped to game actions, while positive codes are compared directly
      // as keys or game actions.
      int gameKey;
      if (keyCode < 0)
      {
        gameKey = THJava.instance.getCanvas().getGameAction(keyCode);
      }
      else {gameKey = keyCode;
      }
      // While a choice popup is open every key is consumed. FIRE, except from key 5, applies the
      // selected choice and closes the popup, and keys 2 and 8 move the selection.
      if (!THJava.choosing)
      {
        // Typing is routed to onKeyPressed unless input style 0 is active while this canvas is the
        // one displayed.
        if ((Preferences.inputStyle != 0) || 
          (Display.getDisplay(THJava.instance).getCurrent() != THJava.instance.getCanvas()))
        {
          guiHandled = onKeyPressed(keyCode);
        }
        
      }
      else {
        if ((Canvas.FIRE == gameKey) && (keyCode != Canvas.KEY_NUM5))
        {
          THJava.choosing = false;
          THJava.noticeShown = false;
          if (THJava.instance.choices.size() > 0)
          {
            ChoiceEntry p = (ChoiceEntry)THJava.instance.choices.elementAt(THJava.instance.choiceIndex);
            p.state = 0;
            p.apply();
            FormState.current.restore();
            THJava.repaintNow();
            THJava.instance.choices.removeAllElements();
            THJava.activeChoice = -1;
          }
          THJava.instance.choiceIndex = -1;
          THJava.refresh();
        } else if ((Canvas.KEY_NUM2 == keyCode) && (!THJava.noticeShown))
          THJava.instance.moveChoice(false);
        else if ((Canvas.KEY_NUM8 == keyCode) && (!THJava.noticeShown))
        {
          THJava.instance.moveChoice(true);
        }
        guiHandled = true;
      }
      
      // The current text is published to THJava, and in mode 2 it also becomes the search text.
      String guiText = textBuffer.toString();
      THJava.instance.inputText = guiText;
      if (mode == 2) {
        THJava.searchText = THJava.instance.inputText;
      }
      // Device-specific keys act as FIRE: -5 when escapeClears is set, and -8 when sureType is
      // set.
      if ((THJava.escapeClears) && (keyCode == -5)) {
        gameKey = Canvas.FIRE;
      }
      if ((THJava.sureType) && (keyCode == -8))
      {
        gameKey = Canvas.FIRE;
      }
      // In mode 0, UP and DOWN walk the suggestion list, with DOWN building it first if it is
      // empty. FIRE finishes without closing and opens the address. Any other unhandled key
      // returns false.
      if (mode == 0)
      {
        if (guiHandled)
        {
          if ((oldGuiText != null) && (guiText != null) && 
            (!oldGuiText.equals(guiText)))
          {
            buildSuggestions(guiText);
          }
          return true;
        }
        if (gameKey == Canvas.UP)
        {
          scrollBack(1);
          return true;
        }
        if (gameKey == Canvas.DOWN)
        {
          if (lineCount <= 0)
          {
            buildSuggestions(guiText);
          }
          
          scrollForward(1);
          return true;
        }
        if (gameKey == Canvas.FIRE)
        {
          // keepMenu is set only for the duration of finish and openAddress, so an open menu
          // survives them.
          if (THJava.instance.getCanvas().menuState != 0) {
            THJava.instance.getCanvas().keepMenu = true;
          }
          finish(false, false);
          THJava.openAddress();
          THJava.instance.getCanvas().keepMenu = false;
        }
        return false;
      }
      // In modes 3 to 5, UP and DOWN are consumed by dispatching event 90 instead of moving the
      // caret.
      if (((mode == 3) || (mode == 4) || (mode == 5)) && 
        ((gameKey == Canvas.UP) || (gameKey == Canvas.DOWN)))
      {
        THJava.instance.dispatch(flagsIndex, 90);
        return true;
      }
      
      // In mode 6, DOWN with more than one list entry opens the previous page, and the key is
      // still reported as unhandled.
      if ((mode == 6) && (gameKey == Canvas.DOWN) && (Lists.entries.size() > 1))
      {
        if ((FormState.current != null) && (FormState.current.previousPage != null))
        {
          THJava.instance.openPage(FormState.current.previousPage);
        }
        return false;
      }
      if (guiHandled)
      {
        return true;
      }
      
      // In other modes FIRE submits through finish and closes the input.
      if (gameKey == Canvas.FIRE)
      {
        finish(true, false);
      }
      return false;
    }
    catch (Exception ex) {
    } catch(OutOfMemoryError oom) {
      THJava.handleError(THJava.memoryError, null);
      return false; 
    }
    return false;
  }
  
 
  /**
   * Acts like FIRE without a key: mode 0 opens the address, and the other modes finish and close,
   * submitting only in modes 4 and 5.
   */
  final void commit()
  {
    if (mode == 0)
    {
      if (THJava.instance.getCanvas().menuState != 0) {
        THJava.instance.getCanvas().keepMenu = true;
      }
      finish(false, false);
      THJava.openAddress();
      THJava.instance.getCanvas().keepMenu = false;
    }
    else
    {
      finish(true, (mode == 4) || (mode == 5));
    }
  }
  
  /**
   * Stops the repaint thread, waiting briefly so the loop can see the flag. It writes the text
   * back to the address item for mode 0 and the inline field modes, then clears the static
   * references.
   */
  final void release()
  {
    if (Preferences.inputStyle == 1)
    {
      stopped = true;
      TextUtil.sleep(10);
    }
    if (((mode == 0) || ((Preferences.inputStyle == 1) && ((mode == 4) || (mode == 5) || (mode == 7)))) && (AddressItem.current != null))
    {
      AddressItem.current.update();
    }
    
    AddressItem.current = null;
    AddressItem.currentForm = null;
    current = null;
  }
  
  /**
   * Only modes 4 and 5 report overflow. The result is 1 when the caret end passes the canvas right
   * edge (with 3 pixels of slack) while the text is still shorter than the box, 2 when it lies
   * left of x = 3, and 0 otherwise. For example, canvas 240, boxX 100, textWidth 140, caretOffset
   * 1 and boxWidth 150 give 141 + 100 + 3 = 244 > 240, so the result is 1.
   */
  final int overflowDirection()
  {
    if ((mode != 4) && (mode != 5)) {
      return 0;
    }
    
    int boxHorizontalTail;
    
    if ((THJava.instance.getCanvas().width < (boxHorizontalTail = textWidth + caretOffset) + boxX + 3) && (boxHorizontalTail < boxWidth + 3))
    {
      return 1;
    }
    if (boxX + boxHorizontalTail < 3) {
      return 2;
    }
    return 0;
  }
  
  /**
   * The listener gets event 0 first. Non-empty text is then encoded into the address item, and
   * modes 4, 5 and 7 store it even when empty. Text is sent for those modes when submitting, when
   * the item has no action or when its action is disabled, and always in mode 6. The input closes
   * only when close is set.
   */
  final void finish(boolean close, boolean submit) {
    if ((AddressItem.current != null) && (AddressItem.current.listener != null)) {
      AddressItem.current.listener.handleEvent(AddressItem.current, 0);
    }
    if ((AddressItem.current != null) && (textBuffer.toString() != null) && ((textBuffer.toString().length() > 0) || (mode == 4) || (mode == 5) || (mode == 7)))
    {
      AddressItem.current.value = StringCodec.encode(textBuffer.toString());
      AddressItem.current.update();
    }
    
    if ((AddressItem.current != null) && (((mode == 4) || (mode == 5) || (mode == 7)) && ((submit) || (AddressItem.current.actionId == 0) || (!Preferences.isActionEnabled(AddressItem.current.actionId + "")))) || (mode == 6))
    {
      sendText(submit);
    }
    if (close) {
      THJava.closeInput(mode);
    }
  }
  
 
  /**
   * Claims clear keys in every mode. Arrow game actions are claimed in every mode except 1; -1000
   * marks a key code with no game action.
   */
  final boolean handleGameAction(int keyCode)
  {
    if (isClearKey(keyCode)) {
      return true;
    }
    if ((mode == 0) || (mode == 2) || (mode == 3) || (mode == 4) || (mode == 5) || (mode == 6) || (mode == 7))
    {
      int gameKey;
      gameKey = -1000;
      try {
        if (keyCode < 0) {
          gameKey = THJava.instance.getCanvas().getGameAction(keyCode);
        }
        else {
          gameKey = keyCode;
        }
      } catch (IllegalArgumentException iae) {
        gameKey = -1000;
      }
      if ((gameKey == Canvas.DOWN) || (gameKey == Canvas.UP) || (gameKey == Canvas.LEFT) || (gameKey == Canvas.RIGHT))
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Places the box the title font height plus 10 pixels above the screen bottom.
   */
  public final void updateLayout()
  {
    boxTop = (Fonts.screenHeight - FormState.titleFont.getHeight() - 10);
    boxY = boxTop;
  }
  
  /**
   * source is 0 only when the selection sits on the last row, which buildSuggestions fills with
   * the quoted-text entry. The typed text in lines[0] is then sent as a <GS ...> request instead
   * of being opened.
   */
  final void sendText(boolean submit)
  {
    // 0: a suggestion was picked, 1: typed text, 2: form field
    int source = (lineIndex == lineCount) && (lineCount > 0) && (lines != null) ? 0 : 1;
    
    if (mode == 5)
    {
      // Mode 5 sets flag bit 2048 before anything is sent.
      Flags.flags[flagsIndex] |= 2048;
    }
    
    if ((Preferences.inputStyle == 1) && ((mode == 4) || (mode == 5) || (mode == 7)))
    {
      source = 2;
    }
    
    String text = (source == 0) && (lines != null) ? lines[0] : textBuffer.toString();
    // When locked, nothing is sent, but the input is still closed at the end.
    if ((text != null) && (!locked))
    {
      if (mode != 5) {
        text = text.trim();
      }
      
      if ((AddressItem.current != null) && (mode == 6))
      {
        AddressItem.current.value = StringCodec.encode(text);
        AddressItem.current.update();
      }
      
      // Empty text is sent only in mode 7; for other modes it just closes.
      if ((text.length() > 0) || (mode == 7))
      {
        if (mode != 6)
        {
          if ((AddressItem.current != null) && (source != 0))
          {
            AddressItem.current.value = StringCodec.encode(text);
            AddressItem.current.update();
          }
        }
        DebugLog.enabled = true;
        if ((source != 0) && (mode != 6))
        {
          if ((Preferences.inputStyle == 1) && (source == 2))
          {
            if (mode == 7)
            {
              text = TextUtil.replaceLineBreaks(text, '\t').toString();
            }
            // The field value is framed with its length in hex, so "abc" becomes <tf,3,abc> and a
            // 26-character value gets length 1a. The length is taken after trimming and line-break
            // replacement, and the suffix is added only on submit.
            String action = AddressItem.current.getPrefix() + "<tf," + Integer.toHexString(text.length()) + "," + text + ">\r\n" + (submit ? AddressItem.current.getSuffix() : "");
            
            if ((submit) && (AddressItem.current.actionId != 0))
            {
              String actionForm;
              // When the action builder returns the empty string, only the item's suffix is queued
              // in pendingData and the input closes without a send.
              if ((actionForm = AddressItem.current.buildAction(AddressItem.current.actionId, AddressItem.current)) == "")
              {
                THJava.pendingData += AddressItem.current.getSuffix();
                THJava.closeInput(mode);
                return;
              }
              else {
                action = actionForm + AddressItem.current.getSuffix();
              }
            }
            Preferences.pendingFlags |= 2;
            // Submissions use send type 4, while plain field updates use type 6.
            THJava.send(flagsIndex, action, submit ? 4 : 6);
          }
          else
          {
            if ((THJava.resetBeforeSend) && ((Flags.flags[flagsIndex] & 0x2000) != 0)) {
              THJava.instance.resetView();
            }
            THJava.send(flagsIndex, DebugLog.requestFor(text), 0);
          }
        }
        else
        {
          // The engine id comes from the selected list entry, and stays 0 when none is selected or
          // the index is out of range. With engine 3 and text "cats" the request is <GS 3 4 cats>.
          int engineId = 0;
          if ((Lists.selected != -1) && (Lists.selected < Lists.entries.size()))
          {
            engineId = ((ListEntry)Lists.entries.elementAt(Lists.selected)).id;
          }
          if ((THJava.resetBeforeSend) && ((Flags.flags[flagsIndex] & 0x2000) != 0)) {
            THJava.instance.resetView();
          }
          THJava.send(flagsIndex, "<GS " + engineId + " " + text.length() + " " + text + ">\r\n", 4);
        }
      }
    }
    // Every path that reaches this line closes the input, including the locked and empty-text
    // cases.
    THJava.closeInput(mode);
  }
  
  /**
   * With flag bit 0x1, focus first moves to page item 6, or to item 4 when item 6 is null; event
   * 92 is dispatched in every case.
   */
  private void showHint()
  {
    if ((Flags.flags[flagsIndex] & 0x1) != 0)
    {
      FormItem link;
      if ((link = (FormItem)EntryStore.instance.page.items.elementAt(6)) == null)
      {
        link = (FormItem)EntryStore.instance.page.items.elementAt(4);
      }
      THJava.instance.getCanvas().focus(link, 0, 0);
    }
    THJava.instance.dispatch(flagsIndex, 92);
  }
  
  /**
   * Moves the selection down. It moves inside the window, shifts the window when the step passes
   * lastLine but stays within lineCount, or, past the end, stores the typed text in the address
   * item and lastUrl without moving. For example, with lineCount 8, window 1 to 5 and index 5, one
   * step gives window 2 to 6, index 6 and scrollOffset 1.
   */
  private void scrollForward(int steps)
  {
    if (lineCount <= 0) {
      showHint();
      return;
    }
    if (lineIndex + steps <= lastLine)
    {
      lineIndex += steps;
    }
    else if (lastLine + steps > lineCount)
    {
      if (AddressItem.current != null) {
        AddressItem.current.value = StringCodec.encode(lines[0]);
      }
      lastUrl = lines[0];
      showHint();
    }
    else {
      lineIndex += steps;
      firstLine += steps;
      lastLine += steps;
      scrollOffset += steps;
    }
    refreshLines();
  }
  
  /**
   * Moves the selection up. Reaching exactly 0 returns to the typed text, going below 0 wraps to
   * the last row, and crossing firstLine shifts the window up.
   */
  private void scrollBack(int steps)
  {
    if (lineCount <= 0) {
      return;
    }
    if (lineIndex - steps == 0)
    {
      lineIndex = 0;
      firstLine = 1;
      lastLine += (firstLine - 1);
      scrollOffset = 0;
    }
    else if (lineIndex - steps < 0)
    {
      // The wrap keeps the window size. With lineCount 8, window 1 to 5 and index 0, one step
      // gives scrollOffset 3, lastLine 8 and firstLine 4.
      lineIndex = lineCount;
      scrollOffset = (lineCount - (lastLine - firstLine + steps));
      int previousLast = lastLine;
      lastLine = lineIndex;
      firstLine = (lastLine - (previousLast - firstLine));
    }
    else if (lineIndex - steps >= firstLine)
    {
      lineIndex -= steps;
    }
    else {
      lineIndex -= steps;
      firstLine -= steps;
      lastLine -= steps;
      scrollOffset -= steps;
    }
    refreshLines();
  }
  
  /**
   * Copies the selected row into the edit box. The last row, equal to lineCount, leaves the typed
   * text unchanged.
   */
  private void refreshLines()
  {
    if (lineIndex != lineCount) {
      if (lineIndex == 0)
      {
        setTextInternal(lines[0]);
      }
      else {
        setTextInternal(lines[lineIndex]);
        // select the completed part behind the typed text
        int matchEnd = lines[lineIndex].indexOf(lines[0]);
        if (matchEnd >= 0) {
          matchEnd += lines[0].length();
        }
        if (matchEnd >= 0)
          setSelection(matchEnd, lines[lineIndex].length() - matchEnd);
      }
    }
  }
  
  final String getText()
  {
    return textBuffer.toString();
  }
  
  /**
   * Replaces the text from outside, such as from the native editor, rebuilds the suggestions in
   * mode 0, and refreshes the screen.
   */
  final synchronized void setText(String text)
  {
    setTextInternal(text);
    if (mode == 0)
    {
      buildSuggestions(text);
    }
    THJava.refresh();
  }
  
  /**
   * Under input style 0 it returns immediately and leaves the old list untouched. Otherwise the
   * list is reset first, so empty text ends with lineCount 0 and listHeight 0, which hides the
   * list.
   */
  private void buildSuggestions(String text)
  {
    if (Preferences.inputStyle == 0) {
      return;
    }
    int tmpLine = 1;
    lineCount = 0;
    lines = new String[20];
    lines[0] = text;
    firstLine = 1;
    lineIndex = 0;
    listHeight = 0;
    String[] urls = { "http://", "https://", "ftp://", "smtp://" };
    String tmpUrl = "";
    if (text.length() <= 0)
    {
      return;
    }
    
    String lowerText = text.toLowerCase();
    // A scheme is offered only when the typed text is a proper prefix of it. tmpUrl records the
    // scheme the text already starts with, so that addSuggestions drops entries with a different
    // scheme.
    for (int i = 0; i < urls.length; i++)
    {
      if ((urls[i].startsWith(lowerText)) && (!urls[i].equals(lowerText))) {
        lines[(tmpLine++)] = urls[i];
      }
      if (lowerText.startsWith(urls[i])) {
        tmpUrl = urls[i];
      }
    }
    int dlen = 0;
    int slashOffset = text.indexOf("://");
    if (slashOffset >= 0) {
      dlen = slashOffset + 3;
    }
    String content = lowerText.substring(dlen);
    if (content.length() > 0)
    {
      if ((content.endsWith(".")) && (!content.equals("www.")) && (content.length() > 1))
      {
        lines[(tmpLine++)] = (text + "com");
        lines[(tmpLine++)] = (text + "net");
        lines[(tmpLine++)] = (text + "org");
      }
      // Session entries are added in mode 0, which tries both address and title, and visited
      // history in mode 1, which tries the address only; the quoted-text entry always comes last.
      tmpLine = addSuggestions(tmpUrl, content, FormState.session.entries, tmpLine, 0);
      if ((FormState.store.visited != null) && (FormState.store.visited.size() > 0))
      {
        tmpLine = addSuggestions(tmpUrl, content, FormState.store.visited, tmpLine, 1);
      }
      lines[(tmpLine++)] = (Strings.get(115) + " \"" + text + "\"");
      if (tmpLine == 1) {
        return;
      }
      lineCount = (tmpLine - 1);
      scrollSteps = 0;
      
      // Each row takes lineHeight plus a 1-pixel gap, and the last row has no gap, hence the +1.
      // With spaceAvailable 99 and lineHeight 19, 100 / 20 gives 5 rows and a listHeight of 99.
      lastLine = ((spaceAvailable + 1) / (lineHeight + 1) >= lineCount ? lineCount : (spaceAvailable + 1) / (lineHeight + 1));
      
      listHeight = (lastLine * (lineHeight + 1) - 1);
      scrollable = (lastLine < lineCount);
      if (scrollable)
      {
        // A scrollable list is narrowed to make room for the scrollbar, and the thumb starts one
        // row tall.
        listWidth = (availableWidth - scrollBarWidth + 2);
        scrollThumbHeight = (lineHeight + 1);
        // Finds the fewest hidden lines per thumb step that still gives a positive thumb movement;
        // a list with no room for the thumb to move leaves it in place.
        // With listHeight 49, thumb 10 and 60 hidden lines: one step gives 39 / 60 = 0, so two
        // steps give 39 / 30 = 1.
        do
        {
          scrollSteps += 1;
          scrollThumbOffset = ((listHeight - scrollThumbHeight) / ((lineCount - lastLine) / scrollSteps));
        } while (scrollThumbOffset <= 0 && listHeight > scrollThumbHeight);
        // The thumb grows so that its travel ends exactly at the list bottom. With listHeight 99,
        // thumb 20 and 7 hidden rows, one step gives 79 / 7 = 11; 7 × 11 + 20 = 97, so the thumb
        // grows by 2 to 22.
        if ((lineCount - lastLine) / scrollSteps * scrollThumbOffset + scrollThumbHeight < listHeight)
        {
          scrollThumbHeight += listHeight - ((lineCount - lastLine) / scrollSteps * scrollThumbOffset + scrollThumbHeight);
        }
      }
      else {
        listWidth = availableWidth;
      }
    }
  }
  
  private int addSuggestions(String url, String text, Vector vector, int addUpToHere, int mode)
  {
    if (vector == null) {
      return addUpToHere;
    }
    String[] urls = { "http://", "https://", "ftp://", "smtp://" };
    String httpUrl = "";
    // bookmarks give two candidates each (address and title), history one
    int vectKeys = mode == 0 ? vector.size() << 1 : vector.size();
    for (int i = 0; i < vectKeys; i++) {
      ListEntry bookmark = (ListEntry)vector.elementAt(mode == 0 ? i >> 1 : i);
      String bookmarkKey;
      if ((mode != 0) || ((i & 0x1) == 0)) {
        bookmarkKey = bookmark.address;
      }
      else {
        bookmarkKey = bookmark.title;
      }
      String bookmarkUrl;
      if ((bookmarkKey != null) && (!(bookmarkUrl = bookmarkKey.toLowerCase()).equals(".")))
      {
        httpUrl = "";
        for (int j = 0; j < urls.length; j++)
        {
          if (bookmarkUrl.startsWith(urls[j])) {
            httpUrl = urls[j];
          }
        }
        
        int dlen = 0;
        int slashOffset = bookmarkUrl.indexOf("://");
        if (slashOffset >= 0) {
          dlen = slashOffset + 3;
        }
        String bookmarkContent = bookmarkUrl.substring(dlen);
        if ((bookmarkContent.startsWith(text)) || (bookmarkContent.startsWith("www." + text)))
        {
          // The array grows by 20 before it fills, which always leaves a free slot for the
          // quoted-text row that buildSuggestions writes after this. For example, length 20 with
          // 19 rows used becomes length 39.
          if (addUpToHere + 1 >= lines.length)
          {
            String[] nlines = new String[addUpToHere + 20];
            System.arraycopy(lines, 0, nlines, 0, addUpToHere);
            lines = nlines;
          }
          
          // Entries are skipped only when both the typed text and the entry carry a scheme and the
          // two schemes differ; entries without a scheme always pass.
          if ((url.length() > 0) && (httpUrl.length() > 0) && (!httpUrl.equals(url)))
          {
            continue;
          }
          
          // Exact com, net and org completions, with or without a trailing slash, are skipped
          // because buildSuggestions may already list them. Other duplicates are caught by the
          // sameUrl scan over the rows filled so far.
          if ((!bookmarkContent.equals(text + "com")) && (!bookmarkContent.equals(text + "com/")) && (!bookmarkContent.equals(text + "net")) && (!bookmarkContent.equals(text + "net/")) && (!bookmarkContent.equals(text + "org")) && (!bookmarkContent.equals(text + "org/")))
          {
            int j = 0;
            for (; (j < addUpToHere) && ((lines[j] == null) || (!sameUrl(lines[j], bookmarkKey))); j++) {}
            if (j >= addUpToHere) {
              lines[(addUpToHere++)] = bookmarkKey;
            }
          }
        }
      }
    }
    return addUpToHere;
  }
  
  /**
   * Reports whether the last key press handed editing over to the native editor; under input style
   * 0 it always returns false.
   */
  final boolean isLimitReached()
  {
    if (Preferences.inputStyle == 1) {
      return limitReached;
    }
    return false;
  }
  
  final int getCursorPos()
  {
    return cursorPos;
  }
  
  /**
   * Handles a tap inside the field. In single-line modes, character widths are summed until they
   * pass the tap offset, placing the cursor after the tapped character. With 6-pixel characters, a
   * tap 14 pixels in gives a total of 18 after the third character, so the cursor goes to position
   * 3. A tap while text is selected only clears the selection and moves the cursor to the end.
   */
  public final boolean onPointerPressed(int x, int y)
  {
    if ((x > boxX) && (x < boxX + boxWidth) && (y > boxY) && (y < boxY + boxHeight))
    {
      String textBufConvert = textBuffer.toString();
      int totalWidth = 0;
      int tapPos = -1;
      int length = textBufConvert.length();
      if (mode != 7) {
        for (int i = 0; i < length; i++) {
          char c = textBufConvert.charAt(i);
          if (fontRenderer != null) {
            totalWidth += fontRenderer.charWidth(c);
          } else if (font != null) {
            totalWidth += font.charWidth(c);
          }
          if (totalWidth > x - boxX) {
            tapPos = i + 1;
            break;
          }
        }
        
        int newPos = tapPos == -1 ? length : tapPos;
        if (hasSelection)
        {
          hasSelection = false;
          cursorPos = textBuffer.toString().length();
        }
        else {
          cursorPos = newPos;
        }
      }
      else {
        // Mode 7 finds the line and the pixel column through cursorIndexAt, allowing for the
        // current vertical scroll.
        cursorPos = cursorIndexAt(x - boxX, y - boxY - cursorPadding, true);
      }
      updateCursor();
      return true;
    }
    
    return false;
  }
  
  /**
   * Only with flag bit 0x100 are taps on the list handled. Row 0 of lines is the typed text, so
   * list rows start at 1. With lineHeight 19, a tap 45 pixels below boxTop and scrollOffset 2, the
   * row is 43 / 20 + 2 + 1 = 5, and the selection moves there relative to its current index.
   */
  public final void onPointerClick(int x, int y)
  {
    if (((Flags.flags[flagsIndex] & 0x100) != 0) && (x > boxX) && (x < boxX + listWidth) && (y > boxTop) && (y < boxTop + listHeight))
    {
      int lineSelected = (y - boxTop - 2) / (lineHeight + 1) + scrollOffset;
      lineSelected++;
      
      if (lineSelected >= lineIndex) {
        scrollForward(lineSelected - lineIndex);
      } else {
        scrollBack(lineIndex - lineSelected);
      }
    }
    else
    {
      THJava.instance.dispatch(flagsIndex, 92);
    }
  }
  
  /**
   * While paused, the run loop skips repaints; the short sleep gives an in-flight loop pass time
   * to finish.
   */
  final void pause()
  {
    paused = true;
    TextUtil.sleep(20);
  }
  
  final void resume()
  {
    paused = false;
  }
  
  public static boolean sameUrl(String s1, String s2) {
    if ((s1 == null) || (s2 == null) || (s1.length() <= 0) || (s2.length() <= 0))
    {
      return false;
    }
    
    s1 = s1.toLowerCase();
    s2 = s2.toLowerCase();
    int dlen = 0;
    int slashOffset = s1.indexOf("://");
    if (slashOffset >= 0) {
      dlen = slashOffset + 3;
    }
    String h1 = s1.substring(dlen);
    dlen = 0;
    slashOffset = s2.indexOf("://");
    if (slashOffset >= 0) {
      dlen = slashOffset + 3;
    }
    String h2 = s2.substring(dlen);
    if (h1.startsWith("www.")) {
      h1 = h1.substring(4);
    }
    if (h2.startsWith("www.")) {
      h2 = h2.substring(4);
    }
    if (h1.endsWith("/")) {
      h1 = h1.substring(0, h1.length() - 1);
    }
    if (h2.endsWith("/")) {
      h2 = h2.substring(0, h2.length() - 1);
    }
    return h1.equals(h2);
  }
  
  private void applyFont(int y, int h, Object f)
  {
    // The canvas kept here is what onKeyPressed uses for game-action mapping.
    canvas = THJava.instance.getCanvas();
    if ((f instanceof StringCodec))
    {
      fontRenderer = ((StringCodec)f);
    } else if ((f instanceof Font)) {
      font = ((Font)f);
    }
    // When the source is neither font type, the method stops here with boxHeight still 0 and boxY
    // unchanged.
    if ((fontRenderer == null) && (font == null))
    {
      return;
    }
    boxY = y;
    
    // The address item's input type replaces this.mode before the mode checks below.
    if (AddressItem.current != null)
    {
      mode = AddressItem.current.inputType;
    }
    // Inline field modes use the caller's height as is, without the flag-based width reduction.
    if ((Preferences.inputStyle == 1) && ((mode == 4) || (mode == 5) || (mode == 7)))
    {
      boxHeight = h;
      return;
    }
    // With flag bit 0x400 the box is narrowed to two thirds of its width, for example 180 becomes
    // 120; its height is the font height plus 5.
    if ((Flags.flags[flagsIndex] & 0x400) != 0)
    {
      boxWidth = (boxWidth / 3 * 2);
    }
    if (fontRenderer != null) {
      boxHeight = (fontRenderer.getHeight() + 5);
    } else if (font != null)
    {
      boxHeight = (font.getHeight() + 5);
    }
  }
  
  /**
   * Returns the characters a key can produce, or null when the key is not used for typing. A full
   * keyboard yields the key's own character.
   */
  private char[] charsForKey(int keyCode)
  {
    if (THJava.fullKeyboard)
    {
      return new char[] { (char)keyCode };
    }
    if (THJava.sureType)
    {
      // Uppercase key codes are folded to lowercase by setting bit 32, so both cases reach the
      // same case label.
      if ((keyCode >= 65) && (keyCode <= 90))
      {
        keyCode |= 32;
      }
      // Numeric keys give letter pairs unless inputMode is 2, which uses the keypad sets.
      // Character key codes give the letter pair or the digit that shares their key, and any other
      // code yields itself.
      switch (keyCode)
      {
      case Canvas.KEY_NUM1: 
        if (inputMode == 2) {
          return keyChars1;
        }
        return new char[] { 'e', 'r' };
      case Canvas.KEY_NUM2: 
        if (inputMode == 2) {
          return keyChars2;
        }
        return new char[] { 't', 'y' };
      case Canvas.KEY_NUM3: 
        if (inputMode == 2) {
          return keyChars3;
        }
        return new char[] { 'u', 'i' };
      case Canvas.KEY_NUM4: 
        if (inputMode == 2) {
          return keyChars4;
        }
        return new char[] { 'd', 'f' };
      case Canvas.KEY_NUM5: 
        if (inputMode == 2) {
          return keyChars5;
        }
        return new char[] { 'g', 'h' };
      case Canvas.KEY_NUM6: 
        if (inputMode == 2) {
          return keyChars6;
        }
        return new char[] { 'j', 'k' };
      case Canvas.KEY_NUM7: 
        if (inputMode == 2) {
          return keyChars7;
        }
        return new char[] { 'c', 'v' };
      case Canvas.KEY_NUM8: 
        if (inputMode == 2) {
          return keyChars8;
        }
        return new char[] { 'b', 'n' };
      case Canvas.KEY_NUM9: 
        if (inputMode == 2) {
          return keyChars9;
        }
        return new char[] { 'm' };
      case 113: 
      case 119: 
        return new char[] { 'q', 'w' };
      case 101: 
      case 114: 
        return new char[] { '1' };
      case 116: 
      case 121: 
        return new char[] { '2' };
      case 117: 
      case 105: 
        return new char[] { '3' };
      case 103: 
      case 104: 
        return new char[] { '5' };
      case 106: 
      case 107: 
        return new char[] { '6' };
      case 100: 
      case 102: 
        return new char[] { '4' };
      case 111: 
      case 112: 
        return new char[] { 'o', 'p' };
      case 122: 
      case 120: 
        return new char[] { 'z', 'x' };
      case 99: 
      case 118: 
        return new char[] { '7' };
      case 98: 
      case 110: 
        return new char[] { '8' };
      case 109: 
        return new char[] { '9' };
      case 97: 
      case 115: 
        return new char[] { 'a', 's' };
      default: 
        if ((inputMode == 2) && (keyCode == 32)) {
          return new char[] { '0' };
        }
        return new char[] { (char)keyCode };
      }
    }
    // On a plain keypad, only inputModes 0 to 2 map keys to sets; other modes get null, which
    // onKeyPressed ignores.
    if (inputMode <= 2)
    {
      switch (keyCode)
      {
      case Canvas.KEY_NUM1: 
        return keyChars1;
      case Canvas.KEY_NUM2: 
        return keyChars2;
      case Canvas.KEY_NUM3: 
        return keyChars3;
      case Canvas.KEY_NUM4: 
        return keyChars4;
      case Canvas.KEY_NUM5: 
        return keyChars5;
      case Canvas.KEY_NUM6: 
        return keyChars6;
      case Canvas.KEY_NUM7: 
        return keyChars7;
      case Canvas.KEY_NUM8: 
        return keyChars8;
      case Canvas.KEY_NUM9: 
        return keyChars9;
      case Canvas.KEY_NUM0: 
        return keyChars0;
      case Canvas.KEY_POUND: 
        return keyCharsHash;
      default: 
        break;
      }
    }
    return null;
  }
  
  /**
   * Key code -8 is a clear key except when sureType is set, where handleKey and onKeyPressed treat
   * it as FIRE instead.
   */
  private static boolean isClearKey(int keyCode) {
    if ((THJava.escapeClears) && (keyCode == 27)) {
      return true;
    }
    if ((THJava.sureType) && (keyCode == -8)) {
      return false;
    }
    if ((keyCode == -8) || (keyCode == 8)) {
      return true;
    }
    return false;
  }
  
  /**
   * Counts the lines in text[0, end) as one plus the number of newline and tab characters, so
   * "ab\ncd\te" gives 3.
   */
  private int countLinesBefore(int end)
  {
    String lineText = text.substring(0, end).replace('\n', '\t');
    int lineCount = 1;
    int lineIndex = lineText.indexOf('\t');
    while (lineIndex != -1) {
      lineCount++;
      lineIndex = lineText.indexOf("\t", lineIndex + 1);
    }
    
    return lineCount;
  }
  
  /**
   * Gives the pixel offset of the line that contains position end, which is the number of breaks
   * before it times lineHeight.
   */
  private int lineYOffset(int end) {
    int lines;
    if ((lines = countLinesBefore(end)) > 0) {
      lines--;
    } else {
      return 0;
    }
    return lines * lineHeight;
  }
  
  /**
   * Converts a pixel point, or a remembered column, into a text index and also stores it in
   * cursorPos. The loop finds the tab that ends the previous line: for "ab\ncd\nef" with y = 2 ×
   * lineHeight, the scan stops at the tab at index 5, so the line starts at 6.
   */
  final int cursorIndexAt(int x, int y, boolean byPixel) {
    int lineToStartFrom = y / lineHeight;
    
    String text2 = text.replace('\n', '\t');
    
    int tabPos = -1;
    int lineNo = 0;
    do {
      lineNo++;
    } while (((tabPos = text2.indexOf("\t", tabPos + 1)) != -1) && (lineToStartFrom > lineNo));
    
    int i;
    if ((tabPos != -1) && (lineToStartFrom > 0)) {
      i = tabPos + 1;
    }
    else
      i = 0;
    int totalWidth = 0;
    int length = text2.length();
    
    if (byPixel) {
      int charWidth = -1;
      while (i < length) {
        char c = text2.charAt(i);
        if (fontRenderer != null) {
          totalWidth += (charWidth = fontRenderer.charWidth(c));
        } else if (font != null) {
          totalWidth += (charWidth = font.charWidth(c));
        }
        
        // The cursor goes before the first character whose midpoint is at or right of x, or before
        // the line break. With 6-pixel characters and x = 8, the second character's total of 12
        // reaches 8 + 3, so the cursor is 1.
        if ((totalWidth >= x + (charWidth >> 1)) || (c == '\t')) {
          cursorPos = i;
          break;
        }
        // Resetting charWidth to a negative value marks that no character stopped the scan, so
        // running off the end puts the cursor at the text length.
        charWidth = -10;
        i++;
      }
      if (charWidth < 0) {
        cursorPos = length;
      }
    }
    else {
      // Without pixels, the line start plus the remembered column is clamped to the line's end and
      // to the text length. The +10 only pushes the bound past the text when no further break
      // exists.
      int tabOffset = text2.indexOf("\t", i);
      int lineEnd = tabOffset == -1 ? text.length() + 10 : tabOffset;
      cursorPos = Math.min(length, Math.min(i + lineStart, lineEnd));
    }
    return cursorPos;
  }
  
  /**
   * Recomputes the derived cursor state, meaning textWidth, caretOffset and, in mode 7, lineStart,
   * cursorLineY and cursorPadding, after any change to the text or cursor.
   */
  final void updateCursor()
  {
    String tmpBeforeCursor;
    if (mode != 7)
    {
      tmpBeforeCursor = text.substring(0, cursorPos);
    }
    else {
      // Mode 7 rewraps the whole text with line breaks as tabs, at a width 15 pixels narrower when
      // the scrollbar shows and 3 otherwise. The wrapped text replaces the buffer.
      String beforeCutDown = TextUtil.replaceLineBreaks(text.substring(0, cursorPos), '\t').toString();
      String afterCutDown = TextUtil.wrap(TextUtil.replaceLineBreaks(text, '\t').toString(), boxHeight - 18 > 0 ? boxWidth - 15 : boxWidth - 3, fontRenderer);
      int maxl = afterCutDown.length();
      cursorPos = (cursorPos > maxl ? maxl : cursorPos);
      String wrappedBeforeCursor = afterCutDown.substring(0, cursorPos);
      // shift the cursor by the line breaks that wrapping added or removed before it
      int diff = 0;
      int length;
      // When the lengths before the cursor match, the cursor is shifted by one for each position
      // where wrapping added a break (+1) or removed one (−1).
      if ((length = beforeCutDown.length()) == wrappedBeforeCursor.length())
      {
        for (int k = 0; k < length; k++)
        {
          if ((beforeCutDown.charAt(k) != wrappedBeforeCursor.charAt(k)) && (beforeCutDown.charAt(k) == '\t'))
          {
            diff--;
          }
          else if ((beforeCutDown.charAt(k) != wrappedBeforeCursor.charAt(k)) && (wrappedBeforeCursor.charAt(k) == '\t'))
          {
            diff++;
          }
        }
      }
      
      textBuffer.delete(0, textBuffer.length());
      textBuffer.append(afterCutDown);
      text = textBuffer.toString();
      cursorPos += diff;
      
      tmpBeforeCursor = afterCutDown.substring(0, cursorPos < 0 ? 0 : cursorPos).replace('\n', '\t');
      int checkPos = tmpBeforeCursor.lastIndexOf('\t');
      if ((checkPos != -1) && (checkPos < cursorPos))
      {
        tmpBeforeCursor = tmpBeforeCursor.substring(checkPos + 1);
      }
      lineStart = tmpBeforeCursor.length();
      cursorLineY = lineYOffset(cursorPos);
    }
    
    int visibleLength;
    // In mode 5 the width is measured on masked text, with the last character left visible while
    // it is still pending, so the caret lines up with what paintBackground draws.
    if ((Preferences.inputStyle == 1) && (mode == 5) && ((visibleLength = tmpBeforeCursor.length()) > 0))
    {
      if (!cursorAtEnd)
      {
        char c = tmpBeforeCursor.charAt(visibleLength - 1);
        String masked = AddressItem.mask(visibleLength - 1);
        tmpBeforeCursor = masked + c;
      } else {
        tmpBeforeCursor = AddressItem.mask(visibleLength);
      }
    }
    if (fontRenderer != null) {
      textWidth = fontRenderer.stringWidth(tmpBeforeCursor);
    } else if (font != null)
    {
      textWidth = font.stringWidth(tmpBeforeCursor);
    }
    // Once the text reaches the box width, the text shifts left. With boxWidth 100 and textWidth
    // 120, caretOffset becomes 1 − 20 − 3 = −22, so the caret sits 98 pixels in.
    if (mode != 7) {
      caretOffset = 1;
      if (textWidth >= boxWidth - 3)
      {
        caretOffset += (boxWidth - textWidth) - 3;
      }
    }
    else {
      // A cursor line within one line of the bottom scrolls the text up. With boxHeight 60,
      // lineHeight 15 and cursorLineY 60, cursorPadding becomes −14.
      cursorPadding = 1;
      if (cursorLineY >= boxHeight - lineHeight)
      {
        cursorPadding += boxHeight - cursorLineY - lineHeight;
      }
    }
    int length;
    // When the buffer has just become empty or holds one character, the whole screen is refreshed,
    // and the commands are updated when escapeClears or sureType is set.
    if (((length = textBuffer.length()) == 0) || (length == 1))
    {
      THJava.refresh();
      if ((THJava.escapeClears) || (THJava.sureType)) {
        THJava.instance.getCanvas().updateCommands();
      }
    }
  }
  
  public final boolean onKeyPressed(int keyCode)
  {
    boolean handled = false;
    int gameKey = -1;
    try
    {
      if (keyCode < 0)
      {
        gameKey = canvas.getGameAction(keyCode);
      }
      else {
        gameKey = keyCode;
      }
    } catch (IllegalArgumentException iae) {
      gameKey = -1;
    }
    limitReached = false;
    // A clear key deletes the selection if there is one, otherwise the character before the
    // cursor, and always commits any pending multi-tap character.
    if (isClearKey(keyCode)) {
      if (!locked)
      {
        lastKey = keyCode;
        if (hasSelection)
        {
          deleteSelection();
        } else if ((textBuffer.length() > 0) && (cursorPos > 0))
        {
          cursorPos -= 1;
          textBuffer.deleteCharAt(cursorPos);
          text = textBuffer.toString();
          updateCursor();
        }
        cursorAtEnd = true;
      }
      handled = true;
    } else if ((((!THJava.sureType) && (!THJava.fullKeyboard)) || (keyCode != 128)) && ((THJava.sureType) || (THJava.fullKeyboard) || (keyCode != Canvas.KEY_STAR))) {
      // Accepted as typing: digits on a keypad, codes of 32 and above on full and sureType
      // keyboards, and the pound key when hashTyped is set. A selection is deleted first, so
      // typing replaces it.
      if (((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9) && (!THJava.fullKeyboard)) || ((!THJava.sureType) && (THJava.fullKeyboard) && (keyCode >= 32)) || ((THJava.sureType) && (keyCode >= 32)) || ((THJava.hashTyped) && (keyCode == Canvas.KEY_POUND)))
      {
        if (hasSelection) {
          deleteSelection();
        }
        int key = keyCode;
        // Typing stops once the buffer holds maxLength characters, though the key still counts as
        // handled.
        if ((textBuffer.length() + 1 <= maxLength) && (!locked))
        {
          // repeated presses of the same key cycle through its characters
          boolean repeat = (!cursorAtEnd) && (key == lastKey);
          if (repeat) {
            repeatCount += 1;
          } else {
            cursorAtEnd = true;
            lastKey = key;
            repeatCount = 0;
          }
          // On sureType keypads the 0 key and the space code swap places before the lookup.
          if ((THJava.sureType) && (!THJava.fullKeyboard))
          {
            if (key == Canvas.KEY_NUM0) {
              key = 32;
            } else if (key == 32) {
              key = Canvas.KEY_NUM0;
            }
          }
          char[] chars = charsForKey(key);
          if (inputMode <= 2)
          {
            if (inputMode == 1)
            {
              String upper = new String(chars).toUpperCase();
              displayChars = new char[chars.length];
              upper.getChars(0, upper.length(), displayChars, 0);
            } else
            {
              displayChars = chars;
            }
          }
          // Digit mode turns each known set into a single digit. The static sets are matched by
          // identity, and full keyboard letters by their first character.
          if (inputMode == 2)
          {
            if ((chars == keyChars1) || ((THJava.fullKeyboard) && (chars[0] == 'w')))
            {
              chars = new char[] { 49 };
            } else if ((chars == keyChars2) || ((THJava.fullKeyboard) && (chars[0] == 'e')))
            {
              chars = new char[] { 50 };
            } else if ((chars == keyChars3) || ((THJava.fullKeyboard) && (chars[0] == 'r')))
            {
              chars = new char[] { 51 };
            } else if ((chars == keyChars4) || ((THJava.fullKeyboard) && (chars[0] == 's')))
            {
              chars = new char[] { 52 };
            } else if ((chars == keyChars5) || ((THJava.fullKeyboard) && (chars[0] == 'd')))
            {
              chars = new char[] { 53 };
            } else if ((chars == keyChars6) || ((THJava.fullKeyboard) && (chars[0] == 'f')))
            {
              chars = new char[] { 54 };
            } else if ((chars == keyChars7) || ((THJava.fullKeyboard) && (chars[0] == 'z')))
            {
              chars = new char[] { 55 };
            } else if ((chars == keyChars8) || ((THJava.fullKeyboard) && (chars[0] == 'x')))
            {
              chars = new char[] { 56 };
            } else if ((chars == keyChars9) || ((THJava.fullKeyboard) && (chars[0] == 'c')))
            {
              chars = new char[] { 57 };
            }
            else if ((chars == keyChars0) || ((THJava.escapeClears) && (chars[0] == '+'))) {
              chars = new char[] { 48 };
            }
          }
          if (((!THJava.fullKeyboard) || (THJava.editorEnabled) || (key != 59440)) && (chars != null))
          {
            // repeatCount grows by one per press, so one subtraction wraps it. With a
            // four-character set, the fifth press gives index 0 again.
            if (repeatCount >= chars.length) {
              repeatCount -= chars.length;
            }
            
            // A new key inserts a character at the cursor and advances it. A repeat overwrites the
            // character just before the cursor, so pressing one key three times within the timeout
            // leaves only the third character of its set.
            if (!repeat)
            {
              if ((inputMode == 1) && (chars[repeatCount] >= 'a') && (chars[repeatCount] <= 'z'))
              {
                textBuffer.insert(cursorPos, (char)(chars[repeatCount] - ' '));
              }
              else {
                textBuffer.insert(cursorPos, chars[repeatCount]);
              }
              cursorPos += 1;
            }
            else if ((inputMode == 1) && (chars[repeatCount] >= 'a') && (chars[repeatCount] <= 'z'))
            {
              textBuffer.setCharAt(cursorPos - 1, (char)(chars[repeatCount] - ' '));
            }
            else {
              textBuffer.setCharAt(cursorPos - 1, chars[repeatCount]);
            }
            text = textBuffer.toString();
            lastInputTime = TextUtil.now();
            // A single-character set commits at once, while longer sets stay pending until the
            // timeout, another key or an arrow.
            if (chars.length <= 1)
            {
              cursorAtEnd = true;
            } else {
              cursorAtEnd = false;
            }
            updateCursor();
          }
        }
        handled = true;
      } else if (gameKey == Canvas.LEFT) {
        // LEFT collapses a selection to its start, or else moves back one character.
        if ((cursorPos > 0) || (hasSelection))
        {
          cursorPos = (hasSelection ? selectStart : cursorPos - 1);
          updateCursor();
        }
        cursorAtEnd = true;
        handled = true;
      } else if (gameKey == Canvas.RIGHT) {
        if ((cursorPos < textBuffer.length()) || (hasSelection))
        {
          // RIGHT jumps to a selection's end. While a character is pending it only commits it,
          // leaving the cursor where it is.
          cursorPos = (hasSelection ? selectStart + selectLength : cursorAtEnd ? cursorPos + 1 : cursorPos);
          updateCursor();
        }
        cursorAtEnd = true;
        handled = true;
      } else if ((mode == 7) && (gameKey == Canvas.UP)) {
        // UP and DOWN in mode 7 move one line and rebuild the index from the saved column.
        // lineStart is restored after updateCursor so the column survives short lines.
        if (cursorLineY - lineHeight >= 0)
        {
          cursorLineY -= lineHeight;
          cursorPos = cursorIndexAt(textWidth, cursorLineY, false);
          cursorAtEnd = true;
          int savedLineStart = lineStart;
          updateCursor();
          lineStart = savedLineStart;
        }
        handled = true;
      } else if ((mode == 7) && (gameKey == Canvas.DOWN)) {
        if (cursorLineY + lineHeight <= lineYOffset(text.length()))
        {
          cursorLineY += lineHeight;
          cursorPos = cursorIndexAt(textWidth, cursorLineY, false);
          cursorAtEnd = true;
          int savedLineStart = lineStart;
          updateCursor();
          lineStart = savedLineStart;
        }
        handled = true;
      } else if ((mode == 7) && ((gameKey == Canvas.FIRE) || (((THJava.sureType) || (THJava.fullKeyboard)) && (keyCode == 10)) || ((THJava.escapeClears) && (keyCode == -5)) || ((THJava.sureType) && (keyCode == -8))))
      {
        // FIRE, and the enter-like keys of each keyboard type, insert a newline in mode 7; this
        // path does not check maxLength.
        if (!locked)
        {
          textBuffer.insert(cursorPos, '\n');
          text = textBuffer.toString();
          cursorPos += 1;
          cursorAtEnd = true;
          updateCursor();
        }
        handled = true;
      } else if (((Flags.flags[flagsIndex] & 0x400) != 0) && (!THJava.choosing) && ((gameKey == Canvas.FIRE) || (((THJava.sureType) || (THJava.fullKeyboard)) && (keyCode == 10)) || ((THJava.escapeClears) && (keyCode == -5)) || ((THJava.sureType) && (keyCode == -8))))
      {
        handled = true;
      }
    }
    else
    {
      if (!locked)
      {
        limitReached = true;
        NativeEditor.mode = (byte)(mode + 1);
        new NativeEditor(flagsIndex).start();
      }
      handled = true;
    }
    // Any handled key clears the selection, so preselected text survives only keys that are not
    // handled.
    if (handled)
    {
      hasSelection = false;
    }
    return handled;
  }
  
  /**
   * Loops about every 50 ms until stopped. It toggles the caret each blinkInterval, commits a
   * pending character after inputTimeout, and repaints when fonts are idle, the canvas is shown,
   * one of flag bits 0x400, 0x100 or 0x200 is set, and the box is not paused.
   */
  public final void run()
  {
    try
    {
      Object lock = new Object();
      while (!stopped) {
        long currentTime = TextUtil.now();
        if (lastBlinkTime + blinkInterval < currentTime)
        {
          cursorVisible = (!cursorVisible);
          lastBlinkTime = currentTime;
        }
        
        if ((!cursorAtEnd) && (lastInputTime + inputTimeout < currentTime)) {
          cursorAtEnd = true;
        }
        if ((!Fonts.isBusy()) && (THJava.instance.getCanvas().isShown())
          && (((Flags.flags[flagsIndex] & 0x400) != 0) || ((Flags.flags[flagsIndex] & 0x100) != 0) || ((Flags.flags[flagsIndex] & 0x200) != 0))
          && (!paused)) {
          THJava.repaintNow();
        }
        
        // The lock is local and never notified, so the wait simply acts as a 50 ms sleep.
        synchronized (lock) {
          try
          {
            lock.wait(50L);
          } catch (Exception ex) {}
        }
      }
    }
    catch (OutOfMemoryError oom)
    {
      THJava.handleError(THJava.memoryError, null);
    }
  }
  
  private void paintBackground(Graphics g)
  {
    // Nothing is drawn for a native editor with flag bit 0x400. Non-inline modes get a box with
    // shadow lines on its right; inline fields get a fill that depends on locked, with arrows and
    // a track when the box is taller than 18 pixels.
    if ((!THJava.editorEnabled) && ((Flags.flags[flagsIndex] & 0x400) != 0))
    {
      return;
    }
    if (((THJava.editorEnabled) || ((Flags.flags[flagsIndex] & 0x400) == 0)) && ((Preferences.inputStyle != 1) || ((mode != 4) && (mode != 5) && (mode != 7))))
    {
      g.setColor(12632256);
      g.drawLine(boxX + boxWidth + 1, boxY + 2, boxX + boxWidth + 1, boxY + 2 + boxHeight);
      g.setColor(8421504);
      g.drawLine(boxX + boxWidth, boxY + 1, boxX + boxWidth, boxY + 1 + boxHeight);
      g.setColor(16777215);
      g.fillRect(boxX - 1, boxY, boxWidth, boxHeight);
      g.setColor(0);
      g.drawRect(boxX - 1, boxY, boxWidth, boxHeight);
    }
    else {
      if (locked) {
        g.setColor(12829635);
      } else {
        g.setColor(16777215);
      }
      g.fillRect(boxX - 1, boxY, boxWidth, mode == 7 ? listHeight : boxHeight);
      g.setColor(0);
      g.drawRect(boxX - 1, boxY, boxWidth, boxHeight);
      if ((mode == 7) && (boxHeight - 18 > 0))
      {
        Arrows.draw(g, boxX - 1 + boxWidth - 9, boxY, 5);
        g.setColor(15658467);
        Display2.fillTrack(boxX - 1 + boxWidth - 9, boxY + 9, 9, boxHeight - 18, g);
        Arrows.draw(g, boxX - 1 + boxWidth - 9, boxY + boxHeight - 9, 6);
      }
    }
    // With flag bit 0x400, a notice banner or the choice key hints are drawn above or beside the
    // box, and FormState's drawing colour is restored afterwards.
    if ((Flags.flags[flagsIndex] & 0x400) != 0)
    {
      int h = 0;
      if (fontRenderer != null) {
        h = fontRenderer.getHeight();
      } else if (font != null)
      {
        h = font.getHeight();
      }
      
      int textColor = FormState.graphics.getColor();
      if (THJava.noticeShown)
      {
        g.setColor(0);
        g.fillRect(0, boxY - h - 1, THJava.instance.getCanvas().getScreenWidth(), 1);
        g.setColor(8355711);
        g.fillRect(0, boxY - h, THJava.instance.getCanvas().getScreenWidth(), 2);
        g.setColor(16775628);
        g.fillRect(0, boxY - h, THJava.instance.getCanvas().getScreenWidth(), h);
        g.setColor(16711680);
        if (fontRenderer != null)
        {
          int screenWidth = THJava.instance.getCanvas().getScreenWidth();
          String str = Strings.get(164);
          StringCodec noticeFont = FormState.getFont(2, false);
          
          str = TextUtil.truncate(str, screenWidth - 10, noticeFont, noticeFont.stringWidth("..."));
          int stringWidth = noticeFont.stringWidth(str);
          // The notice is centred on the screen width and offset by boxX; it is truncated with an
          // ellipsis to fit within 10 pixels of the screen width.
          int xPos = boxX + Math.abs((screenWidth - stringWidth) / 2);
          int yPos = boxY - h + fontRenderer.getTopOffset();
          
          fontRenderer.drawString(g, str, xPos, yPos);
        } else if (font != null)
        {
          g.setFont(font);
          g.drawString(Strings.get(164), boxX - 2 + 80, boxY - h, Graphics.TOP | Graphics.LEFT);
        }
      }
      else if ((THJava.choosing) && (THJava.instance.choices.size() > 1))
      {
        g.setColor(255);
        if (fontRenderer != null)
        {
          int yPos = boxY;
          int distance = (THJava.instance.getCanvas().getScreenHeight() - yPos) / 4;
          int xPos = boxWidth + boxWidth / 12;
          fontRenderer.drawString(g, "2 " + Strings.get(253), xPos, yPos + distance - 1);
          fontRenderer.drawString(g, "8 " + Strings.get(254), xPos, yPos + distance + fontRenderer.getTopOffset() - 2);
        } else {
          g.setFont(font);
          g.drawString("2 " + Strings.get(253), boxWidth + boxWidth / 5, boxY - 4, Graphics.TOP | Graphics.LEFT);
          g.drawString("8 " + Strings.get(254), boxWidth + boxWidth / 5, boxY + h - 4, Graphics.TOP | Graphics.LEFT);
        }
      }
      FormState.graphics.setColor(textColor);
    }
    
    String textToDisplay = getDisplayText();
    boolean isSelected = mode == 7 ? false : hasSelection;
    
    int clipX = g.getClipX();int clipY = g.getClipY();int clipWidth = g.getClipWidth();int clipHeight = g.getClipHeight();
    try
    {
      int length;
      if ((Preferences.inputStyle == 1) && (mode == 5) && ((length = textToDisplay.length()) > 0))
      {
        if (!cursorAtEnd)
        {
          char c = textToDisplay.charAt(length - 1);
          textToDisplay = AddressItem.mask(length - 1) + c;
        } else {
          textToDisplay = AddressItem.mask(length);
        }
      }
      g.setColor(0);
      // In mode 7 the clip excludes the 10-pixel scrollbar strip whenever the track is drawn.
      g.setClip(boxX, boxY, boxWidth - (mode == 7 && boxHeight > 18 ? 10 : 0), boxHeight);
      // Single-line text is drawn at caretOffset, except while selected, where it starts at the
      // left edge.
      int tmpCaretPos = mode == 7 ? 1 : isSelected ? 1 : caretOffset;
      if (fontRenderer != null)
      {
        if (mode == 7)
        {
          AddressItem.drawLines(fontRenderer, g, boxX, boxY, cursorPadding, textToDisplay);
          if (boxHeight > 18)
          {
            int textLength = textToDisplay.length();
            // rowCount is reduced by one unless the text ends in a line break, so "a\tb" gives 1.
            int rowCount = countLinesBefore(textLength);
            char lastChar;
            if ((!textToDisplay.equals("")) && (textToDisplay != null)
              && (((lastChar = textToDisplay.charAt(textLength > 0 ? textLength - 1 : 0)) != '\t') && (lastChar != '\n'))) {
              rowCount--;
            }
            int visibleRows = boxHeight / lineHeight;
            int contentHeight = lineHeight * rowCount;
            int viewHeight = lineHeight * visibleRows;
            scrollable = (contentHeight > viewHeight);
            // Rows scrolled are rounded to the nearest row. With lineHeight 15 and cursorPadding
            // −22, the remainder 7 reaches 15 >> 1, giving 2 rows and a pos of 30.
            int offset = cursorPadding < 0 ? -cursorPadding : cursorPadding;
            int rowsScrolled = offset / lineHeight;
            if (offset - rowsScrolled * lineHeight >= lineHeight >> 1) {
              rowsScrolled++;
            }
            int pos = lineHeight * rowsScrolled;
            if (scrollable)
            {
              int thumbHeight = Math.max(viewHeight * (boxHeight - 18) / contentHeight, 2);
              scrollThumbOffset = (boxHeight - 18) * pos / contentHeight;
              // The thumb is pulled back so it never runs past the bottom arrow, keeping it inside
              // the track between the two 9-pixel arrows.
              if (scrollThumbOffset + thumbHeight + 9 > boxHeight - 9)
              {
                scrollThumbOffset -= scrollThumbOffset + thumbHeight + 18 - boxHeight;
              }
              g.setColor(12241908);
              g.setClip(boxX + boxWidth - 9, boxY + 9, 9, boxHeight - 18);
              g.fillRect(boxX + boxWidth - 8, boxY + scrollThumbOffset + 10, 6, thumbHeight - 1);
              g.setColor(0);
              g.drawRect(boxX + boxWidth - 9, boxY + 9 + scrollThumbOffset, 7, thumbHeight);
              g.setClip(boxX, boxY, boxWidth - 10, boxHeight);
            }
          }
        }
        else {
          fontRenderer.drawString(g, textToDisplay, boxX + tmpCaretPos, boxY + (boxHeight - fontRenderer.getHeight() >> 1) + fontRenderer.getTopOffset());
        }
      }
      else if (font != null)
      {
        g.setFont(font);
        g.drawString(textToDisplay, boxX + tmpCaretPos, boxY + (boxHeight - font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
      }
      if (!cursorAtEnd) {
        paintPreviewChar(g);
      }
      if (!Fonts.isBusy()) {
        // The caret shows only when no character is pending, nothing is selected, the blink phase
        // is on, and a choice popup is not open under flag bit 0x400.
        if ((cursorAtEnd) && (!isSelected))
        {
          if ((cursorAtEnd) && (cursorVisible) && (
            ((Flags.flags[flagsIndex] & 0x400) == 0) || (!THJava.choosing)))
          {
            if (mode == 7)
            {
              g.drawLine(boxX + textWidth + (textWidth == 0 ? 1 : 3), boxY + cursorLineY + cursorPadding, boxX + textWidth + (textWidth == 0 ? 1 : 3), boxY + cursorLineY + lineHeight + cursorPadding);
            }
            else
            {
              g.drawLine(textWidth + boxX + tmpCaretPos, boxY, textWidth + boxX + tmpCaretPos, boxY + boxHeight);
            }
          }
        }
        else
        {
          // A selection, or a pending character, is highlighted by a bar whose right edge is
          // textWidth. A selection therefore measures the whole text, and a pending character is
          // the one before the cursor. For "ab" with 6-pixel characters and "b" pending, the bar
          // starts 6 pixels in.
          if (isSelected)
          {
            if (fontRenderer != null) {
              textWidth = fontRenderer.stringWidth(textToDisplay);
            } else if (font != null) {
              textWidth = font.stringWidth(textToDisplay);
            }
          }
          else if (!cursorAtEnd)
          {
            selectStart = (cursorPos - 1);
            selectLength = 1;
          }
          if (selectStart + selectLength <= textToDisplay.length())
          {
            String selectedText = textToDisplay.substring(selectStart, selectStart + selectLength);
            int selectedWidth = 0;
            if (fontRenderer != null) {
              selectedWidth = fontRenderer.stringWidth(selectedText);
            } else if (font != null) {
              selectedWidth = font.stringWidth(selectedText);
            }
            
            g.setColor(3238597);
            if (mode == 7) {
              g.fillRect(textWidth - selectedWidth + boxX + 3, boxY + cursorLineY + cursorPadding, selectedWidth, lineHeight);
            }
            else {
              g.fillRect(textWidth - selectedWidth + boxX + tmpCaretPos, boxY + 1, selectedWidth, boxHeight - 2);
            }
            g.setColor(16777215);
            if (fontRenderer != null) {
              if (mode == 7) {
                fontRenderer.drawString(g, selectedText, textWidth - selectedWidth + boxX + 3, boxY + cursorLineY + cursorPadding + 1 + fontRenderer.getTopOffset());
              }
              else {
                fontRenderer.drawString(g, selectedText, textWidth - selectedWidth + boxX + tmpCaretPos, boxY + (boxHeight - fontRenderer.getHeight() >> 1) + fontRenderer.getTopOffset());
              }
            }
            else if (font != null) {
              if (mode == 7) {
                g.drawString(selectedText, textWidth - selectedWidth + boxX + 3, boxY + cursorLineY + cursorPadding, Graphics.TOP | Graphics.LEFT);
              }
              else {
                g.drawString(selectedText, textWidth - selectedWidth + boxX + tmpCaretPos, boxY + (boxHeight - font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
              }
            }
            g.setColor(0);
          }
        }
      }
      // While the input indicator is active and the box is unlocked, the abc, ABC or 123 label is
      // drawn right-aligned inside the box, left of any scrollbar.
      if ((InputIndicator.since != 0L) && (!locked))
      {
        String modeLabel = "";
        if (inputMode <= 2)
        {
          modeLabel = inputMode == 0 ? "abc" : inputMode == 1 ? "ABC" : "123";
        }
        int rowWidth = fontRenderer != null ? fontRenderer.stringWidth(modeLabel) : font.stringWidth(modeLabel);
        int rowX = Math.min(THJava.instance.getCanvas().width, boxX + boxWidth - (mode == 7 ? 10 : 0)) - 2 - rowWidth;
        
        int prevColor = g.getColor();
        g.setColor(16777130);
        g.fillRect(rowX - 1, boxY + 2, rowWidth, (mode == 7 ? lineHeight : fieldHeight) - 2);
        g.setColor(prevColor);
        if (fontRenderer != null) {
          fontRenderer.drawString(g, modeLabel, rowX, boxY + ((mode == 7 ? lineHeight : boxHeight) - fontRenderer.getHeight() >> 1) + fontRenderer.getTopOffset());
        } else
          g.drawString(modeLabel, rowX, boxY + ((mode == 7 ? lineHeight : boxHeight) - font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
      }
    }
    finally
    {
      // Restores the caller's clip even if drawing throws.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }
  
  /**
   * Alpha support is detected on first use. Bit 0x1 suppresses the preview, while bits 0x2 and 0x4
   * choose an image-based or a pixel-array translucent fill.
   */
  private void paintPreviewChar(Graphics g) {
    if (Display2.alphaMode == 0) {
      Display2.detectAlpha();
    }
    if ((Display2.alphaMode & 0x1) == 1) {
      return;
    }
    Font previewFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    
    int h = 0;int w = 0;
    
    if (fontRenderer != null)
    {
      w = fontRenderer.charsWidth(displayChars, displayChars.length) + 1;
      h = fontRenderer.getHeight();
    }
    else
    {
      w = previewFont.charsWidth(displayChars, 0, displayChars.length) + 2;
      h = previewFont.getHeight() + 4;
    }
    // one column of translucent black, stretched over the preview box
    int[] offImg = new int[h];
    for (int i = 0; i < h; i++) {
      offImg[i] = -1342177280;
    }
    // The preview box sits directly above the field, right-aligned to the field or the canvas
    // edge, whichever is further left.
    int x = Math.min(THJava.instance.getCanvas().width, boxX + boxWidth) - w - 1;
    int y = boxY - h;
    g.setClip(x, y, w, h);
    
    if ((Display2.alphaMode & 0x2) == 2)
    {
      Display2.fillTranslucent(g, Image.createRGBImage(offImg, 1, h, true), null, x, y, w, h);
    } else if ((Display2.alphaMode & 0x4) == 4)
    {
      Display2.fillTranslucent(g, null, offImg, x, y, w, h);
    }
    g.setColor(16777215);
    if (fontRenderer != null)
    {
      fontRenderer.drawString(g, new String(displayChars), x, y + fontRenderer.getTopOffset());
      return;
    }
    g.drawChars(displayChars, 0, displayChars.length, x, y, 0);
  }
  
  /**
   * Replaces the whole text, truncated to maxLength, and puts the cursor at the end. Mode 7 with
   * non-empty text keeps the old cursor, which updateCursor then clamps to the wrapped length.
   */
  final void setTextInternal(String text)
  {
    if (text.length() > maxLength)
    {
      text = text.substring(0, maxLength);
    }
    
    textBuffer.delete(0, textBuffer.length());
    textBuffer.append(text);
    this.text = textBuffer.toString();
    cursorPos = (mode == 7 && !this.text.equals("") ? cursorPos : this.text.length());
    
    lineStart = 0;
    updateCursor();
    // The selection is cleared after updateCursor, and selectStart −1 makes a later
    // deleteSelection do nothing.
    hasSelection = false;
    selectStart = -1;
  }
  
  final String getDisplayText()
  {
    return textBuffer.toString();
  }
  
  /**
   * A range past the buffer end, or a negative start, is ignored. With a length of 10, start 4 and
   * length 7 reach 11, so nothing changes; the cursor is not moved either way.
   */
  final void setSelection(int start, int len)
  {
    if ((start < 0) || (start + len > textBuffer.length()))
    {
      return;
    }
    
    selectStart = start;
    selectLength = len;
    hasSelection = true;
  }
  
  /**
   * Removes the selected range and leaves the cursor at the text end rather than at the selection
   * start.
   */
  private void deleteSelection()
  {
    if ((selectStart < 0) || (selectStart + selectLength > textBuffer.length()))
    {
      return;
    }
    
    textBuffer.delete(selectStart, selectStart + selectLength);
    text = textBuffer.toString();
    cursorPos = text.length();
    updateCursor();
    hasSelection = false;
    selectStart = -1;
  }
}
