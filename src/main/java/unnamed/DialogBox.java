/*
 * Shows a boxed message split into fixed-width lines and pages, with colored spans marked by
 * inline tags. setLayout fixes the box geometry that setText then needs for chars per line and
 * lines per page. setText strips the tags, records each span's start, end and color as offsets
 * into the stripped text, and cuts that text into lines. render draws the frame and calls
 * paintText for the current page. A timer in autoAdvance or a key press in dispose moves to the
 * next page, or on the last page reports state 1201 to the midlet.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox extends BaseScreen {
   private static Image backgroundImage;
   private static AnimSprite animSprite;
   /**
    * Each glyph cell is one pixel wider than the font, and each row two pixels taller than a cell.
    */
   private static int charWidth = Display2.fontWidth + 1;
   private static int lineHeight = charWidth + 2;
   private int linesPerPage;
   private static int boxX;
   private static int boxY;
   private int boxWidth;
   private int boxHeight;
   private int firstLine;
   private static String[] pages;
   private int messageId;
   public int delayFrames;
   public static int textColor = 6607032;
   private boolean inHighlight = false;
   /**
    * Span tables indexed by span number: start and end offsets in the tag-free text, and the span
    * color.
    */
   private int[] highlightStart = new int[10];
   private int[] highlightEnd = new int[10];
   private int[] highlightColors = new int[10];
   /**
    * Span count reached by the end of the last painted page; it becomes spanOffset when the page
    * turns.
    */
   private byte pageSpanEnd = 0;
   private byte highlightIndex = 0;
   private byte spanOffset = 0;
   private int charsPerLine = 0;
   public static int activeDialogId = -1;
   public static boolean isTalking = false;
   public static boolean showingMoney = false;
   public static AnimSprite moneyEffectSprite;
   public static boolean isPaused = false;
   public static int alignMode = 0;
   public static int frameCounter = 0;
   public static int frameInterval = 0;

   public DialogBox() {
      this.screenType = 1;
   }

   public final void setMessageId(int messageId) {
      this.messageId = messageId;
   }

   /**
    * x is not used: the box always starts 20 pixels in and is 40 pixels narrower than the screen.
    * With alignMode 0, a 320-pixel screen and height 60, boxY = (320 - 60) >> 1 = 130. alignMode
    * -1 pins the box to the top, 1 puts it three quarters down, and other values keep y.
    */
   public final void setLayout(int x, int y, int height) {
      boxX = 20;
      boxY = y;
      this.boxWidth = Display2.screenWidth - 40;
      this.boxHeight = height + 3;
      if(isTalking) {
         switch(alignMode) {
         case -1:
            boxY = 2;
            return;
         case 0:
            boxY = Display2.screenHeight - height >> 1;
            return;
         case 1:
            boxY = Display2.screenHeight * 3 / 4 - 2;
            break;
         default:
            break;
         }
      }

   }

   /**
    * Needs setLayout first, since charsPerLine comes from boxWidth: a 200-pixel box with 12-pixel
    * cells gives (200 - 4) / 12 = 16.
    */
   public final void setText(String text) {
      StringBuffer buffer = new StringBuffer(text);
      this.charsPerLine = (this.boxWidth - 4) / charWidth;
      this.highlightIndex = 0;
      this.spanOffset = 0;

      // Every span takes a tag of at least two characters, so the text's length bounds the span
      // count; the slot past the last span stays 0.
      this.highlightStart = new int[text.length() + 1];
      this.highlightEnd = new int[text.length() + 1];
      this.highlightColors = new int[text.length() + 1];

      int insideTag = 0;

      for(int pos = 0; pos < buffer.length(); ++pos) {
         // A '<' opens a span when none is open and closes it otherwise. In both cases the whole
         // tag, its name plus the two brackets, is removed, so "</red>" found as "/red" deletes
         // six chars.
         if(buffer.charAt(pos) == '<') {
            if(insideTag == 0) {
               String tag = findTagEnd(buffer, pos + 1, true);
               if(tag != null) {
                  insideTag = 1;

                  for(int count = tag.length() + 2; count > 0; --count) {
                     buffer.deleteCharAt(pos);
                  }

                  this.highlightStart[this.highlightIndex] = pos;
                  // Names other than the four listed fall back to 16777215.
                  this.highlightColors[this.highlightIndex] = tag.equals("red")?16711680:(tag.equals("yellow")?16580352:(tag.equals("blue")?255:(tag.equals("black")?0:16777215)));
                  ++this.spanOffset;
                  // the character that took the tag's place is looked at next
                  --pos;
               }
            } else {
               String tag = findTagEnd(buffer, pos + 1, false);
               if(tag != null) {
                  insideTag = 0;

                  for(int count = tag.length() + 2; count > 0; --count) {
                     buffer.deleteCharAt(pos);
                  }

                  this.highlightEnd[this.highlightIndex] = pos;
                  ++this.highlightIndex;
                  --pos;
               }
            }
         } else if(buffer.charAt(pos) == '#') {
            // The inserted name is not rescanned: pos moves to its last character.
            buffer.deleteCharAt(pos);
            buffer.insert(pos, BeginMidlet.playerName);
            pos += BeginMidlet.playerName.length() - 1;
         }
      }

      this.highlightIndex = 0;
      // Lines are cut by count, not at word breaks: 35 chars at 16 per line give three lines,
      // covering 0-16, 16-32 and 32-35.
      int lineCount = buffer.toString().length() / this.charsPerLine;
      if(buffer.toString().length() % this.charsPerLine != 0) {
         ++lineCount;
      }

      pages = new String[lineCount];

      for(int line = 0; line < lineCount; ++line) {
         pages[line] = buffer.toString().substring(line * this.charsPerLine, Math.min((line + 1) * this.charsPerLine, buffer.toString().length()));
      }

      // Keeps at least one line per page, even when the box is shorter than a line.
      this.linesPerPage = this.boxHeight / lineHeight;
      this.linesPerPage = Math.max(this.linesPerPage, 1);
      this.firstLine = 0;
      this.spanOffset = 0;
   }

   /**
    * Searches the ten chars from start for '>' and returns the text between start and that
    * bracket; with no '>' in that window, setText leaves the '<' as plain text.
    */
   private static String findTagEnd(StringBuffer buffer, int start, boolean opening) {
      for(int pos = start; pos < Math.min(start + 10, buffer.length()); ++pos) {
         if(buffer.charAt(pos) == '>') {
            if(!opening && buffer.charAt(pos - 1) == '/') {
               return buffer.toString().substring(start, pos);
            }

            return buffer.toString().substring(start, pos);
         }
      }

      return null;
   }

   public static void setBackground(Image image) {
      backgroundImage = image;
   }

   public final void render(Graphics g) {
      int color = 0;
      // In money mode the effect sprite plays once up to its last frame over the panel, and the
      // text waits until the effect reaches frame 3.
      if(showingMoney) {
         if(GraphicsUtil.sayBoxImage == null) {
            GraphicsUtil.sayBoxImage = ResourceLoader.loadImage(GraphicsUtil.sayBoxImage, "/ui/say.png");
         }

         GraphicsUtil.drawPanel(g, GraphicsUtil.sayBoxImage, boxX - 10, boxY, this.boxWidth + 20, this.boxHeight, true, GraphicsUtil.panelFillColor);
         if(moneyEffectSprite == null) {
            moneyEffectSprite = ResourceLoader.loadSprite("/role/moneyEffect.sprite", "/role/moneyEffect.png");
         }

         if(moneyEffectSprite.getFrame() < moneyEffectSprite.getFrameCount() - 1) {
            moneyEffectSprite.draw(g, boxX - 10, boxY);
            moneyEffectSprite.nextFrame();
         }
      } else {
         color = textColor;
         if(backgroundImage != null) {
            g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            g.drawImage(backgroundImage, boxX - 10, boxY, 0);
         } else {
            if(GraphicsUtil.sayBoxImage == null) {
               GraphicsUtil.sayBoxImage = ResourceLoader.loadImage(GraphicsUtil.sayBoxImage, "/ui/say.png");
            }

            GraphicsUtil.drawPanel(g, GraphicsUtil.sayBoxImage, boxX - 10, boxY, this.boxWidth + 20, this.boxHeight, true, GraphicsUtil.panelFillColor);
         }

         if(animSprite == null) {
            animSprite = ResourceLoader.loadSprite("/ui/an.sprite", "/ui/an.png");
         }

         // The looping sprite sits at the box's lower right corner.
         animSprite.draw(g, boxX + this.boxWidth + 10 - 10, boxY + this.boxHeight - 6);
         animSprite.nextFrame();
      }

      if(!showingMoney || moneyEffectSprite.getFrame() >= 3) {
         this.paintText(g, color);
      }

      if(frameInterval > 0 && isTalking) {
         this.autoAdvance();
      }
   }

   private void paintText(Graphics g, int color) {
      g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
      g.setColor(color);
      // Restarting at 0 on every paint lets the same page be redrawn any number of times with the
      // same spans.
      this.highlightIndex = 0;
      // The page shows up to linesPerPage lines from firstLine; the last page may be shorter.
      int lastLine = Math.min(this.firstLine + this.linesPerPage, pages.length);

      for(int line = this.firstLine; line < lastLine; ++line) {
         char[] chars = pages[line].toCharArray();
         int x = boxX + 7;
         int y = boxY + 7 + (line - this.firstLine) * lineHeight;

         for(int col = 0; col < chars.length; ++col) {
            // highlightIndex plus spanOffset picks the current span. spanOffset carries the span
            // count from earlier pages.
            if(this.highlightStart[this.highlightIndex + this.spanOffset] == line * this.charsPerLine + col) {
               this.inHighlight = true;
            }

            if(this.highlightEnd[this.highlightIndex + this.spanOffset] == line * this.charsPerLine + col) {
               this.inHighlight = false;
               ++this.highlightIndex;
            }

            // Inside a span each char takes the span's color; outside, it takes textColor whatever
            // color was passed in.
            if(this.inHighlight) {
               g.setColor(this.highlightColors[this.highlightIndex + this.spanOffset]);
               g.drawChar(chars[col], x + col * charWidth, y, Graphics.TOP | Graphics.LEFT);
            } else {
               g.setColor(textColor);
               g.drawChar(chars[col], x + col * charWidth, y, Graphics.TOP | Graphics.LEFT);
            }
         }

         // After the page's last line an open span is cut, and the span index reached is saved for
         // the next page.
         if(line == lastLine - 1) {
            this.inHighlight = false;
            this.pageSpanEnd = (byte)(this.highlightIndex + this.spanOffset);
         }
      }

   }

   private void autoAdvance() {
      // frameCounter is static and counts render calls; the page turns once it reaches
      // frameInterval.
      ++frameCounter;
      if(frameCounter >= frameInterval) {
         if(this.firstLine + this.linesPerPage >= pages.length) {
            // On the last page the midlet gets state 1201 with the message id, and timed talk
            // ends.
            this.midlet.onStateChange(1201, this.messageId, 0, null);
            isTalking = false;
         } else {
            this.firstLine += this.linesPerPage;
            this.firstLine = Math.min(this.firstLine, pages.length - 1);
            this.spanOffset = this.pageSpanEnd;
         }

         frameCounter = 0;
      }

   }

   public final void initialize() {
   }

   /**
    * While delayFrames is positive each call counts down and clears keyMask, so keys are ignored
    * for that many calls. With none of the five masks pressed, keyMask is cleared. With one
    * pressed, the page turns, or on the last page state 1201 is sent.
    */
   public final void dispose() {
      if(this.delayFrames > 0) {
         --this.delayFrames;
         InputState.keyMask = 0;
      } else if(!InputState.isPressed(131136) && !InputState.isPressed(16896) && !InputState.isPressed(8200) && !InputState.isPressed(32800) && !InputState.isPressed(65664)) {
         InputState.keyMask = 0;
      } else {
         if(this.firstLine + this.linesPerPage >= pages.length) {
            this.midlet.onStateChange(1201, this.messageId, 0, null);
         } else {
            this.firstLine += this.linesPerPage;
            this.firstLine = Math.min(this.firstLine, pages.length - 1);
            this.spanOffset = this.pageSpanEnd;
         }
      }
   }

   public final void update() {
   }
}
