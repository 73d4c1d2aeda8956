/*
 * Runs a script-driven overlay for SMS notes and purchase offers: the script calls callApi to
 * build the menu, show note text, read and write purchase flags and start sends, and the screen
 * pushes itself with Display2.pushLayer. dispose reads keys and either moves the selection or
 * scroll offset, or re-enters the script at labels such as "main" and "sms"; update only times the
 * cue bubble; render draws whatever screenState holds. Purchase flags live in static bytes
 * mirrored into settings and saved by SaveManager, while per-entry send counts and register values
 * go to the jb2_note record store. A script call that must wait is paused with setRunning(false)
 * and later resumed through the stored requester or callbackApi.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Script-driven screen for SMS notes and purchases. callApi receives calls from the "/smsmenu.s"
 * script, and dispose (input), update and render switch on screenState: 0 menu, 1 single note, 2 cue
 * bubble, 3 note list, 5 download text.
 */
public final class SmsNoteScreen extends BaseScreen implements ApiListener, Runnable {
   private String phoneNumber;
   private String messageText;
   /**
    * A new thread is created on each startTask call, and the reference is replaced without waiting
    * for the previous one.
    */
   private Thread worker;
   /**
    * Required total for the current note; showText subtracts noteNum from it to get the remaining
    * count. Static, so it is shared by all instances.
    */
   private static byte noteAllNum = 0;
   /**
    * True after setNoteAString; decides whether leaving the download text rebuilds the list view
    * (mode 3) or the single note (mode 1).
    */
   private boolean isArrayMode = false;
   private byte arrayRows;
   /**
    * Rows of [required count, title, body text], sized by arrayRows.
    */
   private String[][] noteList;
   private static int noteId = 0;
   /**
    * Set to 1 by setBuyTKResult and back to 0 when the buy screen is left through handleKeys at
    * entry 11 or 14.
    */
   private static byte buyTkResult = 0;
   /**
    * 0 after startTask, 2 once the worker thread has run; getState exposes it.
    */
   private int state = 0;
   /**
    * Persisted by SaveManager.saveBuyRecord(). Slot 0 moneyMultiple, 1 noteNum, 2 shield, 3 discount, 4
    * sendedAllNum, 6 buyMoneyTime, 7 haveKey. Slots 5 and 8 are never written here.
    */
   public static byte[] settings = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Live purchase flags; each setter in callApi copies its new value into the matching settings
    * slot before saving.
    */
   public static byte moneyMultiple = 0;
   public static byte noteNum = 0;
   public static byte shield = 0;
   public static byte discount = 0;
   public static byte sendedAllNum = 0;
   public static byte sendCount = 0;
   public static byte buyMoneyTime = 0;
   public static byte haveKey = 0;
   public static byte extraFlag = 0;
   private BeginMidlet midlet;
   /**
    * Rows of [id as decimal string, label], sized by initButton and filled by addNoteButton, with
    * itemCount as the next free row. Null after resetMenu, which makes loadMain rerun the script's
    * init label.
    */
   private String[][] menuItems;
   private int itemCount;
   private SmsNoteScreen owner;
   private short screenState;
   /**
    * Set equal to screenState by every showText call.
    */
   private short previousState;
   /**
    * 0 for a timed cue from toNoteCue, 1 for toSendCue; update counts ticks only in mode 0.
    */
   private short sendMode;
   /**
    * Zero until render lays out the menu; dispose ignores menu keys until it reaches the full
    * computed height.
    */
   private short menuHeight;
   private short menuWidth;
   /**
    * A menu row in state 0, or one of the fixed entry points 10 to 14 set by selectAndReturn or
    * toNoteBuyTK; getSelect, resolveIndex, handleKeys and toReturn branch on it.
    */
   private byte selectedIndex;
   private TextRenderer textRenderer;
   /**
    * Static handle to the /smsmenu.s actor; reloadMenu releases and recreates it, and several
    * paths create it lazily when it is null.
    */
   public static ApiArgs scriptContext;
   /**
    * Script call paused by sendSMS, sendFreeSMS or toNoteCue, resumed by run() or update().
    */
   private ApiArgs requester;
   /**
    * Script call paused by toNoteBuyTK, initSms or initPlay; resumed when the buy screen is left
    * or by toReturn at entry 11 or 14.
    */
   private ApiArgs callbackApi;
   private String noteText;
   private String dlText;
   private String pendingText;
   private boolean waitingSend = false;
   /**
    * Cue delay in update() calls; sendTicks counts the calls so far, and both return to 0 once the
    * cue resumes the script.
    */
   private int sendDelay;
   private int sendTicks;
   /**
    * lineCount is how many lines layout fits in the given height, totalLines the full laid-out
    * count and scrollOffset the first line drawn. Scrolling down stops once scrollOffset +
    * lineCount reaches totalLines: e.g. 12 lines with 8 visible allow offsets 0 to 4.
    */
   private int lineCount;
   private int scrollOffset;
   private int totalLines;
   private Image background;
   /**
    * Row of noteList under the cursor; wraps at both ends in dispose.
    */
   private int noteCursor;
   private boolean blurEnabled = false;
   /**
    * Filled from a cpInfoTable row by getCPInfo: column 0 gives cpCode, 1 cpTitle, 4 dlDescription
    * and 5 standard, and column 6 sets blurEnabled.
    */
   private byte standard;
   private String dlDescription;
   private String cpTitle;
   private String cpCode;
   /**
    * Stored and returned for the script; dispose clears it when the download text is left.
    */
   private short registerNum;
   /**
    * 30 rows of 10 columns, loaded by loadCPInfo and indexed through resolveIndex.
    */
   private static String[][] cpInfoTable = new String[30][10];
   /**
    * Both arrays hold 30 bytes and are saved together in jb2_note. callApi uses slot index * 2, so
    * resolved index 3 reads and writes slot 6.
    */
   private static byte[] sendCounts = new byte[30];
   private static byte[] registerValues = new byte[30];

   /**
    * owner is the screen itself, and callApi pushes owner as the display layer.
    */
   public final void setMidlet(BeginMidlet midlet) {
      this.midlet = midlet;
      this.owner = this;
   }

   /**
    * Must run before render: creates the text renderer and loads the background and shared UI
    * images. menuWidth is the width of a fixed string plus 20 pixels of padding, and resetMenu
    * recomputes it the same way.
    */
   public final void initImages() {
      this.itemCount = 0;
      this.menuHeight = 0;
      this.selectedIndex = 0;
      this.textRenderer = new TextRenderer();
      this.menuWidth = (short)(Counters.font.stringWidth("购买至宗贵宾卡") + 20);
      this.background = ResourceLoader.loadImage(this.background, "/ui/rms.png");
      GraphicsUtil.selectorBackImage = ResourceLoader.loadImage(GraphicsUtil.selectorBackImage, "/ui/selorback.png");
      GraphicsUtil.sayBoxImage = ResourceLoader.loadImage(GraphicsUtil.sayBoxImage, "/ui/say.png");
      if (GraphicsUtil.arrowImages == null) {
         GraphicsUtil.arrowImages = new Image[4];
      }

      // Loads /ui/arrow0.png to /ui/arrow3.png. render uses only entries 0 (up) and 1 (down).
      for(int index = 0; index < GraphicsUtil.arrowImages.length; ++index) {
         GraphicsUtil.arrowImages[index] = ResourceLoader.loadImage(GraphicsUtil.arrowImages[index], new StringBuffer().append("/ui/arrow").append(index).append(".png").toString());
      }

   }

   /**
    * reloadMenu replaces the actor first, so init runs on a fresh script instance.
    */
   public final void enter() {
      this.reloadMenu();
      if (scriptContext != null) {
         scriptContext.runLabel("init");
      }

   }

   public SmsNoteScreen() {
      this.state = 0;
      this.worker = null;
   }

   /**
    * The caller must set requester first, because run() resumes it. Both sendSMS and sendFreeSMS
    * do so before calling here.
    */
   public final void startTask(String message, String number) {
      this.messageText = message;
      this.phoneNumber = number;
      this.state = 0;
      this.worker = new Thread(this);
      this.worker.start();
   }

   public final int getState() {
      return this.state;
   }

   /**
    * Marks the send as done (state 2), returns 2 to the paused script call and resumes it.
    */
   public final void run() {
      this.state = 2;
      this.requester.returnInt(this.state);
      this.requester.setRunning(true);
   }

   /**
    * Dispatches a script call by name, and names not listed are ignored. Arguments must be read in
    * the order the script pushed them, e.g. addNoteButton reads a string and then an int.
    */
   public final void callApi(ApiArgs args, String name) {
      System.out.println(new StringBuffer().append("note callApi:").append(name).toString());
      if (name.equals("initButton")) {
         // Allocates the menu; addNoteButton may be called at most this many times.
         this.menuItems = new String[args.readInt()][2];
      } else if (name.equals("addNoteButton")) {
         String label = args.readString();
         int id = args.readInt();
         // Ids are kept as decimal strings and parsed back with Integer.parseInt in getSelect and
         // resolveIndex.
         this.menuItems[this.itemCount][0] = String.valueOf(id);
         this.menuItems[this.itemCount][1] = label;
         ++this.itemCount;
      } else if (name.equals("toNoteDraw")) {
         this.screenType = 1;
         // screenState 0 makes the pushed layer show the menu.
         this.screenState = 0;
         Display2.pushLayer(this.owner);
      } else {
         if (name.equals("getSelect")) {
            // selections 10..14 are fixed entry points rather than menu rows
            if (this.selectedIndex != 10 && this.selectedIndex != 12 && this.selectedIndex != 11 && this.selectedIndex != 13 && this.selectedIndex != 14) {
               if (this.menuItems != null) {
                  // Returns the selected row's id rather than its position; with no menu nothing
                  // is returned.
                  args.returnInt(Integer.parseInt(this.menuItems[this.selectedIndex][0]));
               }
            } else {
               args.returnInt(this.selectedIndex);
            }
         } else if (name.equals("setNoteString")) {
            // Reads total count, note id and text, then lays the text out in mode 1 with a height
            // of the screen height minus 45.
            noteAllNum = (byte)args.readInt();
            noteId = args.readInt();
            this.noteText = args.readString();
            this.isArrayMode = false;
            this.showText(this.noteText, (byte)1, Display2.screenHeight - 45);
            Display2.pushLayer(this.owner);
         } else if (name.equals("setNoteAString")) {
            this.noteCursor = 0;
            noteId = args.readInt();
            this.arrayRows = (byte)args.readInt();
            this.noteList = new String[this.arrayRows][3];

            // Rows are filled from last to first, so the script's first triple ends up in the last
            // row.
            for(int row = this.arrayRows - 1; row >= 0; --row) {
               this.noteList[row][0] = String.valueOf(args.readInt());
               this.noteList[row][1] = args.readString();
               this.noteList[row][2] = args.readString();
            }

            this.noteText = args.readString();
            // The required count of row 0 becomes noteAllNum, so getNoteAllNum reports the row
            // under the cursor.
            noteAllNum = (byte)Integer.parseInt(this.noteList[this.noteCursor][0]);
            this.isArrayMode = true;
            this.showText(this.noteList[this.noteCursor][2], (byte)3, 180);
            Display2.pushLayer(this.owner);
         } else if (name.equals("getNoteAllNum")) {
            args.returnInt(noteAllNum);
         } else if (name.equals("getNoteNum")) {
            args.returnInt(noteNum);
         } else if (name.equals("setNoteNum")) {
            noteNum = (byte)args.readInt();
            settings[1] = noteNum;
            SaveManager.saveBuyRecord();
         } else if (name.equals("getStandard")) {
            args.returnInt(this.standard);
         } else if (name.equals("getRegister")) {
            int index = this.resolveIndex();
            // Resolved index times 2: selectedIndex 12 resolves to 1 and reads slot 2.
            args.returnInt(registerValues[(index << 1) + 0]);
         } else if (name.equals("setRegister")) {
            byte value = (byte)args.readInt();
            int index = this.resolveIndex();
            registerValues[(index << 1) + 0] = value;
            // Each change rewrites the whole jb2_note store.
            saveRecords();
         } else if (name.equals("getSendNum")) {
            int index = this.resolveIndex();
            args.returnInt(sendCounts[(index << 1) + 0]);
         } else if (name.equals("setSendNum")) {
            int value = args.readInt();
            int index = this.resolveIndex();
            sendCounts[(index << 1) + 0] = (byte)value;
            saveRecords();
         } else if (name.equals("sendFreeSMS")) {
            // both arguments are consumed but not used
            args.readString();
            args.readInt();
            // The script stays paused until the worker thread calls setRunning(true) in run().
            args.setRunning(false);
            this.requester = args;
            // Uses cpTitle and cpCode from the last getCPInfo call as the message and the number.
            this.startTask(this.cpTitle, this.cpCode);
         } else if (name.equals("getIsBlur")) {
            args.returnBoolean(this.blurEnabled);
         } else if (name.equals("getDlDes")) {
            args.returnString(this.dlDescription);
         } else if (name.equals("loadLF")) {
            // Replaces the actor before jumping to the DL label.
            this.reloadMenu();
            scriptContext.runLabel("DL");
         } else if (name.equals("setDLString")) {
            noteAllNum = (byte)args.readInt();
            noteId = args.readInt();
            this.dlText = args.readString();
            this.showText(this.dlText, (byte)5, Display2.screenHeight - 30);
            Display2.pushLayer(this.owner);
         } else if (name.equals("setRegisterNum")) {
            this.registerNum = (short)args.readInt();
         } else if (name.equals("getRegisterNum")) {
            args.returnInt(this.registerNum);
         } else {
            if (name.equals("getCPInfo")) {
               int index = this.resolveIndex();
               // Needs loadCPInfo to have run, and columns 5 to 7 must hold decimal bytes for
               // Byte.parseByte.
               this.cpCode = cpInfoTable[index][0];
               this.cpTitle = cpInfoTable[index][1];
               this.dlDescription = cpInfoTable[index][4];
               this.standard = Byte.parseByte(cpInfoTable[index][5]);
               // Any nonzero value in column 6 turns blur on.
               if (Byte.parseByte(cpInfoTable[index][6]) == 0) {
                  this.blurEnabled = false;
               } else {
                  this.blurEnabled = true;
               }

               Byte.parseByte(cpInfoTable[index][7]);
            } else if (name.equals("setMoneyMultiple")) {
               moneyMultiple = (byte)args.readInt();
               settings[0] = moneyMultiple;
               SaveManager.saveBuyRecord();
            } else if (name.equals("setShield")) {
               // setShield reads no argument and always stores 1; setHaveKey does the same.
               shield = 1;
               settings[2] = shield;
               SaveManager.saveBuyRecord();
            } else if (name.equals("setDiscount")) {
               discount = (byte)args.readInt();
               settings[3] = discount;
               SaveManager.saveBuyRecord();
            } else if (name.equals("setSendedAllNum")) {
               sendedAllNum = (byte)args.readInt();
               settings[4] = sendedAllNum;
               SaveManager.saveBuyRecord();
            } else if (name.equals("setBuyMoneyTime")) {
               buyMoneyTime = (byte)args.readInt();
               settings[6] = buyMoneyTime;
               SaveManager.saveBuyRecord();
            } else if (name.equals("setHaveKey")) {
               haveKey = 1;
               settings[7] = haveKey;
               SaveManager.saveBuyRecord();
            } else if (name.equals("getHaveKey")) {
               args.returnInt(haveKey);
            } else if (name.equals("getBuyMoneyTime")) {
               args.returnInt(buyMoneyTime);
            } else if (name.equals("getSendedAllNum")) {
               args.returnInt(sendedAllNum);
            } else if (name.equals("getDiscount")) {
               args.returnInt(discount);
            } else if (name.equals("getShield")) {
               args.returnInt(shield);
            } else if (name.equals("getMoneyMultiple")) {
               args.returnInt(moneyMultiple);
            } else if (name.equals("toNoteCue")) {
               // Pauses the script for sendDelay ticks, which update() counts down while screenState
               // is 2.
               this.sendDelay = args.readInt();
               this.pendingText = args.readString();
               this.screenState = 2;
               this.sendMode = 0;
               this.requester = args;
               // Cleared so that update() counts the delay. toSendCue sets it, which leaves its
               // bubble up without a timed resume.
               this.waitingSend = false;
               args.setRunning(false);
            } else if (name.equals("sendSMS")) {
               String message = args.readString();
               String number = args.readString();
               args.setRunning(false);
               this.requester = args;
               this.startTask(message, number);
            } else if (name.equals("loadMain")) {
               if (this.menuItems == null) {
                  // With no menu built, the script's init label rebuilds it; otherwise the screen
                  // just returns to menu state 0.
                  if (scriptContext == null) {
                     scriptContext = ScriptManager.getInstance().createActor("/smsmenu.s", this);
                  }

                  scriptContext.runLabel("init");
               } else {
                  this.screenState = 0;
               }
            } else if (name.equals("toSendCue")) {
               this.pendingText = args.readString();
               this.waitingSend = true;
               this.screenState = 2;
               this.sendMode = 1;
            } else if (name.equals("loadDesc")) {
               this.reloadMenu();
               scriptContext.runLabel("main");
            } else if (name.equals("reliveAll")) {
               // Clears the menu before handing control to the midlet.
               this.resetMenu();
               this.midlet.onStateChange(1601, 1901, 1, (Object)null);
            } else if (name.equals("toReturn")) {
               // Leaves by the route that matches the entry point; for 11 and 14 the call paused
               // by toNoteBuyTK, initSms or initPlay is resumed. Every branch then clears the
               // menu.
               if (this.selectedIndex == 12) {
                  this.midlet.onStateChange(1701, 1901, 0, (Object)null);
               } else if (this.selectedIndex == 11 || this.selectedIndex == 14) {
                  this.midlet.onStateChange(1201, 0, 0, (Object)null);
                  this.callbackApi.setRunning(true);
               } else if (this.selectedIndex == 13) {
                  this.midlet.onStateChange(1601, 1901, 2, (Object)null);
               }

               this.resetMenu();
            } else if (name.equals("toNoteBuyTK")) {
               // Opens the note view as entry 11 and keeps the script paused until the screen is
               // left.
               this.screenState = 1;
               this.selectedIndex = 11;
               this.callbackApi = args;
               args.setRunning(false);
               Display2.pushLayer(this.owner);
            } else if (name.equals("initSms")) {
               // The script stays paused until the screen is left through toReturn or handleKeys
               // at entry 11 or 14.
               this.callbackApi = args;
               args.setRunning(false);
               this.midlet.onStateChange(1901, 11, 0, (Object)null);
            } else if (name.equals("initPlay")) {
               this.callbackApi = args;
               args.setRunning(false);
               this.midlet.onStateChange(1901, 14, 0, (Object)null);
            } else if (name.equals("setBuyTKResult")) {
               buyTkResult = 1;
            } else if (name.equals("getBuyTKResult")) {
               args.returnInt(buyTkResult);
            } else if (name.equals("isOutMoneyMax")) {
               // Reports whether Actor.money has reached 9999999.
               if (Actor.money >= 9999999) {
                  args.returnBoolean(true);
               } else {
                  args.returnBoolean(false);
               }
            }
         }
      }

   }

   /**
    * Lays text out screenWidth - 40 wide with remaining = required count minus noteNum, clamped at
    * 0: noteAllNum 5 with noteNum 2 gives 3, and noteNum 7 gives 0. Mode 3 takes the required
    * count from the row under the cursor instead of noteAllNum, and modes other than 1, 3 and 5
    * leave lineCount as it was. The mode then becomes screenState and scrolling starts at the top.
    */
   private void showText(String text, byte mode, int height) {
      String prefix = "";
      String suffix = "";
      int remaining;
      switch(mode) {
      case 1:
         if ((remaining = noteAllNum - noteNum) < 0) {
            remaining = 0;
         }

         this.lineCount = this.textRenderer.layout(text, Display2.screenWidth - 40, height, remaining, noteNum, prefix, suffix);
         break;
      case 3:
         if ((remaining = Integer.parseInt(this.noteList[this.noteCursor][0]) - noteNum) < 0) {
            remaining = 0;
         }

         this.lineCount = this.textRenderer.layout(text, Display2.screenWidth - 40, height, remaining, noteNum, prefix, suffix);
         break;
      case 5:
         if ((remaining = noteAllNum - noteNum) < 0) {
            remaining = 0;
         }

         this.lineCount = this.textRenderer.layout(text, Display2.screenWidth - 40, height, remaining, noteNum, prefix, suffix);
      }

      this.totalLines = TextRenderer.getTotalLines();
      this.scrollOffset = 0;
      this.screenState = (short)mode;
      this.previousState = this.screenState;
   }

   /**
    * Per-frame input handler; state 2 reads no keys, so only update() or a script call can leave
    * the bubble.
    */
   public final void dispose() {
      switch(this.screenState) {
      case 0:
         // input is handled only once the menu frame has been laid out
         if (this.menuHeight >= (short)((Counters.font.getHeight() + 7) * this.menuItems.length + 20)) {
            if (InputState.isPressed(8200)) {
               // Wraps: moving before the first row selects the last, and moving past the last
               // selects the first.
               if (this.selectedIndex <= 0) {
                  this.selectedIndex = (byte)(this.menuItems.length - 1);
               } else {
                  --this.selectedIndex;
               }
            } else if (InputState.isPressed(16896)) {
               if (this.selectedIndex >= this.menuItems.length - 1) {
                  this.selectedIndex = 0;
               } else {
                  ++this.selectedIndex;
               }
            } else if (InputState.isPressed(524288)) {
               // Clears the menu, then returns to state 1701 if the midlet came from there,
               // otherwise to 1201.
               this.resetMenu();
               if (BeginMidlet.getInstance().previousState == 1701) {
                  this.midlet.onStateChange(1701, 1901, 0, (Object)null);
               } else {
                  this.midlet.onStateChange(1201, 0, 0, (Object)null);
               }
            } else if (InputState.isPressed(393280)) {
               // Runs the script's main label, which can read the current row through getSelect.
               if (scriptContext == null) {
                  scriptContext = ScriptManager.getInstance().createActor("/smsmenu.s", this);
               }

               scriptContext.runLabel("main");
            } else {
               // Any other key is discarded by clearing keyMask.
               InputState.keyMask = 0;
            }
         }
         break;
      case 1:
         // The single note takes only the shared keys and then clears the mask.
         this.handleKeys();
         InputState.keyMask = 0;
         break;
      case 2:
         return;
      case 3:
         this.handleKeys();
         // handleKeys has already handled the same key, but showText below resets its scrolling.
         // The cursor wraps, and noteAllNum follows the new row's required count.
         if (InputState.isPressed(8200)) {
            if (this.noteCursor > 0) {
               --this.noteCursor;
            } else {
               this.noteCursor = this.noteList.length - 1;
            }

            this.scrollOffset = 0;
            noteAllNum = (byte)Integer.parseInt(this.noteList[this.noteCursor][0]);
            this.showText(this.noteList[this.noteCursor][2], (byte)3, 180);
         } else if (InputState.isPressed(16896)) {
            if (this.noteCursor < this.noteList.length - 1) {
               ++this.noteCursor;
            } else {
               this.noteCursor = 0;
            }

            this.scrollOffset = 0;
            noteAllNum = (byte)Integer.parseInt(this.noteList[this.noteCursor][0]);
            this.showText(this.noteList[this.noteCursor][2], (byte)3, 180);
         } else {
            InputState.keyMask = 0;
         }
         break;
      case 5:
         // Sends from the download text by running the script's sms label.
         if (InputState.isPressed(262144)) {
            if (scriptContext == null) {
               scriptContext = ScriptManager.getInstance().createActor("/smsmenu.s", this);
            }

            scriptContext.runLabel("sms");
            return;
         }

         if (InputState.isPressed(524288)) {
            // Backs out to the note view, rebuilt by showText from whichever of setNoteAString or
            // setNoteString ran last, and clears registerNum.
            this.screenState = this.previousState;
            this.registerNum = 0;
            if (this.isArrayMode) {
               this.showText(this.noteList[this.noteCursor][2], (byte)3, 180);
            } else {
               this.showText(this.noteText, (byte)1, Display2.screenHeight - 45);
            }
         } else if (InputState.isPressed(8200)) {
            if (this.scrollOffset > 0) {
               --this.scrollOffset;
            }
         } else if (InputState.isPressed(16896) && this.scrollOffset + this.lineCount < this.totalLines) {
            ++this.scrollOffset;
         }
      }

   }

   /**
    * Shared keys for the note views: 262144 runs the sms label, 524288 leaves by the entry point's
    * route or returns to the menu, and 8200 and 16896 scroll within 0 to totalLines - lineCount.
    */
   private void handleKeys() {
      if (InputState.isPressed(262144)) {
         if (scriptContext == null) {
            scriptContext = ScriptManager.getInstance().createActor("/smsmenu.s", this);
         }

         scriptContext.runLabel("sms");
      } else if (InputState.isPressed(524288)) {
         if (this.selectedIndex == 10) {
            this.resetMenu();
            this.midlet.onStateChange(1601, 1901, 0, (Object)null);
         } else if (this.selectedIndex == 13) {
            this.resetMenu();
            this.midlet.onStateChange(1601, 1901, 3, (Object)null);
         } else if (this.selectedIndex == 11 || this.selectedIndex == 14) {
            this.resetMenu();
            this.midlet.onStateChange(1201, 0, 0, (Object)null);
            // The buy result is cleared before the paused script call resumes.
            buyTkResult = 0;
            this.callbackApi.setRunning(true);
         } else if (this.selectedIndex == 12) {
            this.resetMenu();
            this.midlet.onStateChange(1701, 1901, 0, (Object)null);
         } else {
            // An ordinary menu selection just goes back to the menu.
            this.screenState = 0;
         }
      } else if (InputState.isPressed(8200)) {
         if (this.scrollOffset > 0) {
            --this.scrollOffset;
         }
      } else if (InputState.isPressed(16896) && this.scrollOffset + this.lineCount < this.totalLines) {
         ++this.scrollOffset;
      }

   }

   /**
    * Returns the menu fields to their initInages-time values and drops the rows, so loadMain
    * rebuilds them through the script.
    */
   private void resetMenu() {
      this.itemCount = 0;
      this.menuHeight = 0;
      this.selectedIndex = 0;
      this.menuWidth = (short)(Counters.font.stringWidth("购买至宗贵宾卡") + 20);
      this.menuItems = null;
      // Drops the menu and background. initImages must run again before render can draw a
      // background.
      this.background = null;
   }

   /**
    * Only the cue bubble with sendMode 0 and waitingSend false does work: it counts one tick per
    * call and resumes requester once sendTicks reaches sendDelay, so a delay of 3 resumes on the
    * fourth call.
    */
   public final void update() {
      switch(this.screenState) {
      case 0:
      case 1:
      case 3:
         return;
      case 2:
         switch(this.sendMode) {
         case 0:
            // resume the script once the cue delay has elapsed
            if (!this.waitingSend) {
               if (this.sendTicks < this.sendDelay) {
                  ++this.sendTicks;
                  return;
               }

               this.requester.setRunning(true);
            }

            // Reached after the resume, and also with waitingSend set, so both counters start at 0
            // for the next cue.
            this.sendTicks = 0;
            this.sendDelay = 0;
         default:
            return;
         }
      default:
      }
   }

   /**
    * Nothing loads step by step here; the midlet calls initImages before it shows the screen.
    */
   public final void initialize() {
   }

   public final void onHide() {
   }

   public final void paintOverlay(Graphics g) {
   }

   public final void render(Graphics g) {
      switch(this.screenState) {
      case 0:
         g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
         // Recomputed every frame, and dispose reads it to decide whether menu input is
         // handled.
         this.menuHeight = (short)((Counters.font.getHeight() + 7) * this.menuItems.length + 20);
         // Centers the menu: a 240-wide screen with menuWidth 130 gives left 55.
         short left = (short)((Display2.screenWidth - this.menuWidth) / 2);
         // Font height 12 and 4 rows give menuHeight 19 * 4 + 20 = 96, so a 320-high screen gives
         // top 112.
         short top = (short)((Display2.screenHeight - this.menuHeight) / 2);
         GraphicsUtil.drawPanel(g, this.background, left, top, this.menuWidth, this.menuHeight, true, 3615789);
         g.setClip(left, top, this.menuWidth, this.menuHeight);
         short rowY = (short)(top + 10);
         if (this.menuItems != null) {
            for(int row = 0; row < this.menuItems.length; ++row) {
               if (row == this.selectedIndex) {
                  // The selected row gets the layered frame and white text; the others get the
                  // plain frame and the 6607032 text color.
                  drawButtonFrame(g, left + 10, rowY, this.menuWidth - 20, Counters.font.getHeight() + 6, 11, 11);
                  g.setColor(16777215);
                  g.drawString(this.menuItems[row][1], Display2.screenWidth >> 1, rowY + 3, 17);
               } else {
                  drawButtonPlain(g, left + 10, rowY, this.menuWidth - 20, Counters.font.getHeight() + 6, 11, 11);
                  g.setColor(6607032);
                  g.drawString(this.menuItems[row][1], Display2.screenWidth >> 1, rowY + 3, 17);
               }

               // Rows step by font height + 7, one more than the frame height, leaving a pixel
               // between frames.
               rowY = (short)(rowY + (Counters.font.getHeight() + 7));
            }
         }
         break;
      case 1:
      case 5:
         GraphicsUtil.drawPanel(g, this.background, 0, 0, Display2.screenWidth, Display2.screenHeight, true, 3615789);
         GraphicsUtil.drawBorder(g, 0, 0, Display2.screenWidth, Display2.screenHeight, true, true);
         this.textRenderer.setColor(6607032);
         this.textRenderer.draw(g, 15, 20, this.scrollOffset);
         // The arrows appear only while more text lies above or below the visible lines.
         if (this.scrollOffset > 0) {
            g.drawImage(GraphicsUtil.arrowImages[0], Display2.screenWidth >> 1, 0, 17);
         }

         if (this.scrollOffset + this.lineCount < this.totalLines) {
            g.drawImage(GraphicsUtil.arrowImages[1], Display2.screenWidth >> 1, Display2.screenHeight, 33);
         }
         break;
      case 2:
         int bubbleWidth;
         // Bubble width is capped at the screen width minus 40; otherwise it is the text width
         // plus one wide glyph of padding, or three for text ending in "...".
         if (Counters.font.stringWidth(this.pendingText) > Display2.screenWidth - 40) {
            bubbleWidth = Display2.screenWidth - 40;
         } else if (this.pendingText.endsWith("...")) {
            bubbleWidth = Counters.font.stringWidth(new StringBuffer().append(this.pendingText).append("我我我").toString());
         } else {
            bubbleWidth = Counters.font.stringWidth(new StringBuffer().append(this.pendingText).append("我").toString());
         }

         if (this.textRenderer == null) {
            this.textRenderer = new TextRenderer();
         }

         this.textRenderer.setColor(6607032);
         // Lays out with one glyph width of margin, then sizes the bubble at fontHeight + 5 per
         // line: 2 lines with fontHeight 12 give 34.
         this.textRenderer.layout(this.pendingText, bubbleWidth - Counters.font.stringWidth("我"), Display2.screenHeight, 0, 0, "", "");
         int lineTotal = TextRenderer.lines.length;
         int bubbleHeight = (Display2.fontHeight + 5) * lineTotal;
         GraphicsUtil.drawPanel(g, GraphicsUtil.sayBoxImage, (Display2.screenWidth - bubbleWidth) / 2, (Display2.screenHeight - bubbleHeight) / 2, bubbleWidth, bubbleHeight, true, GraphicsUtil.bubbleColor);
         // >> binds after +, so x is (screenWidth - bubbleWidth + glyph width) / 2, half a glyph
         // inside the bubble's left edge.
         this.textRenderer.draw(g, Display2.screenWidth - bubbleWidth + Counters.font.stringWidth("我") >> 1, (Display2.screenHeight - bubbleHeight + 10) / 2, 0);
         break;
      case 3:
         GraphicsUtil.drawPanel(g, this.background, 0, 0, Display2.screenWidth, Display2.screenHeight, true, 3615789);
         g.setColor(3729433);
         short itemY = 15;

         // Draws every row title, then the body of the row under the cursor 10 pixels below the
         // list, scrolled by scrollOffset.
         for(int row = 0; row < this.noteList.length; ++row) {
            if (row == this.noteCursor) {
               drawButtonFrame(g, 15, itemY - 2, Display2.screenWidth - 30, Counters.font.getHeight() + 4, 11, 11);
               g.setColor(16777215);
               g.drawString(this.noteList[this.noteCursor][1], Display2.screenWidth / 2, itemY, 17);
            } else {
               drawButtonPlain(g, 15, itemY - 2, Display2.screenWidth - 30, Counters.font.getHeight() + 4, 11, 11);
               g.setColor(6607032);
               g.drawString(this.noteList[row][1], Display2.screenWidth / 2, itemY, 17);
            }

            itemY += Counters.font.getHeight() + 6;
         }

         int textY = itemY + 10;
         this.textRenderer.setColor(6607032);
         this.textRenderer.draw(g, 20, textY, this.scrollOffset);
         GraphicsUtil.drawBorder(g, 0, 0, Display2.screenWidth, Display2.screenHeight, true, true);
         break;
      default:
         break;
      }

   }

   /**
    * The first parameter is not read. Setting the entry point before main runs lets getSelect and
    * resolveIndex report it to the script.
    */
   public final void selectAndReturn(short unused, byte index) {
      this.selectedIndex = index;
      this.reloadMenu();
      scriptContext.runLabel("main");
   }

   /**
    * Releasing before creating keeps only one /smsmenu.s actor tied to this screen.
    */
   private void reloadMenu() {
      if (scriptContext != null) {
         ScriptManager.releaseActor(scriptContext);
         scriptContext = null;
      }

      scriptContext = ScriptManager.getInstance().createActor("/smsmenu.s", this);
   }

   /**
    * Five nested rounded rectangles, each inset one more pixel and painted over the last, give a
    * graded border; the arcs are fixed at 11 whatever is passed.
    */
   private static void drawButtonFrame(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
      g.setColor(16180992);
      g.fillRoundRect(x, y, width, height, 11, 11);
      g.setColor(16233728);
      g.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 11, 11);
      g.setColor(15240963);
      g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 11, 11);
      g.setColor(13791496);
      g.fillRoundRect(x + 3, y + 3, width - 6, height - 6, 11, 11);
      g.setColor(12006984);
      g.fillRoundRect(x + 4, y + 4, width - 8, height - 8, 11, 11);
   }

   /**
    * A one-pixel outline around a filled rounded rectangle, with the arcs fixed at 11.
    */
   private static void drawButtonPlain(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
      g.setColor(10413226);
      g.fillRoundRect(x, y, width, height, 11, 11);
      g.setColor(3682116);
      g.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 11, 11);
   }

   /**
    * Deletes and rewrites jb2_note with all 30 send counts followed by all 30 register values, the
    * order loadRecords reads back.
    */
   private static void saveRecords() {
      DataStream stream = new DataStream();
      DataStream.deleteStore("jb2_note");
      stream.open("jb2_note", 6);

      try {
         int length = sendCounts.length;

         for(int index = 0; index < length; ++index) {
            stream.writeByte(sendCounts[index]);
         }

         length = registerValues.length;

         for(int index = 0; index < length; ++index) {
            stream.writeByte(registerValues[index]);
         }

         stream.close();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Reads jb2_note back as saveRecords writes it: 30 send-count bytes, then 30 register bytes. A
    * missing store keeps the zeros.
    */
   public static void loadRecords() {
      DataStream stream = new DataStream();
      // Only an existing store is read; otherwise both arrays keep their current contents.
      if (stream.open("jb2_note", 1)) {
         try {
            for(int index = 0; index < sendCounts.length; ++index) {
               sendCounts[index] = stream.readByte();
            }

            for(int index = 0; index < registerValues.length; ++index) {
               registerValues[index] = stream.readByte();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      stream.close();
   }

   /**
    * Fills cpInfoTable from the table /data/cpinfo.db (DataFile format): a row's first cell is the
    * table row (resolveIndex), the next ones columns 0 to 9. Rows not in the file stay empty.
    */
   public static void loadCPInfo() {
      DataFile file = DataFile.open("/data/cpinfo.db");

      // Rows are looked up by the keys "0" to "29", the key cell is skipped, and Math.min cuts a
      // row longer than 10 values to the 10 columns.
      for(int index = 0; index < cpInfoTable.length; ++index) {
         String[] row = file.getRecord(String.valueOf(index));
         if (row != null) {
            System.arraycopy(row, 1, cpInfoTable[index], 0, Math.min(row.length - 1, cpInfoTable[index].length));
         }
      }

      file.close();
   }

   /**
    * Maps the selection to a table index: entry points 10 to 14 are their own index, a menu row
    * uses its id, and no menu gives 0. For example selectedIndex 12 returns 1, and a row with id 5
    * returns 5.
    */
   private int resolveIndex() {
      int index = 0;
      if (this.selectedIndex != 10 && this.selectedIndex != 12 && this.selectedIndex != 11 && this.selectedIndex != 13 && this.selectedIndex != 14) {
         if (this.menuItems != null) {
            index = Integer.parseInt(this.menuItems[this.selectedIndex][0]);
         }
      } else {
         index = this.selectedIndex;
      }

      // entry 12 shares its record slot with entry 1
      switch(index) {
      case 1:
      case 12:
         index = 1;
      default:
         return index;
      }
   }
}
