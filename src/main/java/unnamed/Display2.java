/*
 * Runs the game canvas. A thread started by startThread loops once per frame over the side dialog
 * or the layer stack, repaints, keeps frames to about 63 ms and submits queued music starts and
 * stops. The layers Vector keeps its top at index 0: pushLayer puts a screen there, the update
 * loop gives input only to it, and paint draws from the last index down so the top is drawn last.
 * keyPressed and keyReleased turn key codes into bits of InputState.keyMask. hideNotify and
 * showNotify pause and resume the loop through BeginMidlet.suspended.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Display2 extends Canvas implements Runnable
{
  public static String statusText;
  public static String pendingMusic = null; // 待处理的消息
  public static String lastMusic; // 当前消息，恢复时重新提交
  private static byte holdFrames = 2; // 消息请求提交前等待的帧数
  private static long frameTime, sleepTime;
  public static final Font smallFont = Font.getFont(0, 0, 8);
  public static final int fontHeight = smallFont.getHeight();
  public static final int fontWidth = smallFont.charWidth('\u4e2d'); // width of one Chinese glyph
  private static Thread gameThread;

  public static boolean flashing = false; // 是否正在爆闪白光
  public static short flashFrame; // 爆闪帧计数
  public static short flashDuration; // 爆闪持续帧数
  public static short shakeDuration; // 震动持续帧数
  public static int screenWidth = 240; // 屏幕宽度
  public static int screenHeight = 320; // 屏幕高度
  public static boolean shaking; // 震动状态
  public static short shakeFrame; // 震动帧计数
  public static short shakeX = 2, shakeY = 2; // 横纵方向晃动的最大距离
  private static Display2 instance; // 单例模式实例
  public static Vector layers; // 屏幕堆栈
  public static long frameCounter; // 帧计数器
  public static long tickCount;

  public static boolean frozen = false; // 为真时帧计数器不增长

  public boolean showTimer; // 是否显示时间
  public long timerStart; // 计时器启动时的帧计数值
  public int timerLimit; // 计时器总时长（秒）
  public int timeLeft; // 剩余时间（秒）
  public String timeUpScript = ""; // 下一个关卡标识，时间到时跳转

  public Image timeNumImage; // 时间显示用数字图片

  public static boolean openUrlOnExit = false; // 退出时是否打开链接
  public static boolean loading = false;
  private static boolean musicRequested = false; // 是否有待提交的消息请求
  private int musicWait = 0; // 消息请求等待计数（帧）
  private static boolean stopRequested = false; // 是否等待取消调用
  public static boolean musicEnabled = false; // 为真时才处理消息请求
  public static int loadProgress; // 加载进度
  public static int continueCount = 0; // 继续游戏次数记录
  private static boolean firstRun = true; // 是否首次运行标志

  /**
   * Called from hideNotify. Copies pendingMusic into lastMusic so resume can submit it again,
   * stops the loop and the music, and clears keyMask so a key held while hidden is not left
   * pressed.
   */
  public static void pause()
  {
    lastMusic = pendingMusic;
    BeginMidlet.suspended = true;
    Timer.stopMusic();
    InputState.keyMask = 0;
    if (firstRun) {
      BeginMidlet.started = 2;
    }
  }

  /**
   * Called from showNotify. The continue branch needs started 2, no main menu, a state other than
   * 1101 or 1901, and this canvas on screen. In that branch the frame count is frozen and the
   * dialog opens instead of music restarting. When those conditions do not hold, lastMusic is
   * resubmitted.
   */
  public final void resume()
  {
    if (BeginMidlet.started == 2 && MainMenuScreen.instance == null && BeginMidlet.getInstance().currentState != 1101 && BeginMidlet.getInstance().currentState != 1901
      && Display.getDisplay(BeginMidlet.getInstance()).getCurrent() == BeginMidlet.gameCanvas) {
      // The continue dialog is shown at most once; freezing the frame count also stops the
      // on-screen timer.
      if (continueCount < 1) {
        continueCount += 1;
        // Cancelling the pending request keeps music from starting behind the dialog.
        musicRequested = false;
        frozen = true;
        BaseScreen.stateBeforeDialog = BaseScreen.state;
        BeginMidlet.getInstance().showDialog("按确定键继续游戏", false, 1);
        repaint();
        serviceRepaints();
        BeginMidlet.started = 1;
      }
    } else {
      requestMusic(lastMusic);
    }
    BeginMidlet.suspended = false;
    InputState.keyMask = 0;
  }

  public Display2()
  {
    setFullScreenMode(true);
    layers = new Vector();
    instance = this;
  }

  public static Display2 getInstance()
  {
    return instance;
  }

  public final void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  protected final void paint(Graphics graphics)
  {
    graphics.setFont(Counters.font);
    graphics.setFont(smallFont);
    BaseScreen screen;
    // A side dialog replaces all other drawing on a black background, so layers, flash, loading
    // notice and timer are skipped while it exists.
    if ((screen = BeginMidlet.getInstance().sideDialog) != null) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      screen.paintState(graphics);
    } else {
      if (flashing) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The flash counts paints, not frames: with flashDuration 3 the screen is white for three
        // paints, and then layers draw again.
        if (++flashFrame >= flashDuration) {
          flashFrame = 0;
          flashDuration = 0;
          flashing = false;
        }
      } else {
        if (BaseScreen.state == 3) {
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          graphics.setColor(2001532);
          graphics.fillRect(15, 98, screenWidth - 30, 10);
          graphics.setColor(729365);
          graphics.fillRect(25, 99, screenWidth - 50, 8);
          // Load progress is capped at 10 steps: with screenWidth 240 the bar is 188 px wide, and
          // actionStep 5 fills 94 px of it.
          int progress = Math.min(BeginMidlet.actionStep, 10);
          BaseScreen.drawProgressBar(graphics, 26, 100, screenWidth - 52, 6, progress * (screenWidth - 52) / 10);
        }
        // Inactive layers are skipped.
        for (int i = layers.size() - 1; i >= 0; i--) {
          if ((screen = (BaseScreen)layers.elementAt(i)).active) screen.paintState(graphics);
        }
      }
      if (loading) {
        if (GraphicsUtil.cueFrameImage == null) {
          GraphicsUtil.cueFrameImage = ResourceLoader.loadImage(GraphicsUtil.cueFrameImage, "/ui/cueFrame.png");
        }
        // Minus binds tighter than shift, so x is (screenWidth - textWidth - 20) / 2, centring a
        // panel 20 px wider than the text. y is 8/10 of the height minus 5, which gives 251 for
        // height 320.
        GraphicsUtil.drawPanel(graphics, GraphicsUtil.cueFrameImage, screenWidth - Counters.font.stringWidth("加载中...") - 20 >> 1, (screenHeight << 3) / 10 - 5, Counters.font.stringWidth("加载中...") + 20, Counters.font.getHeight() + 10, true, GraphicsUtil.panelFillColor);
        graphics.setColor(16247817);
        graphics.drawString("加载中...", screenWidth >> 1, (screenHeight << 3) / 10, Graphics.TOP | Graphics.HCENTER);
      }

      if (showTimer) {
        // Two counted frames make one second: timerLimit 90 with 50 frames elapsed gives timeLeft
        // 65, so min 1 and sec 5. While frozen is set, frameCounter stops and so does the timer.
        int elapsed = (int)(frameCounter - timerStart);
        timeLeft = timerLimit - (elapsed / 2);
        if (timeLeft < 0) timeLeft = 0;
        int min = timeLeft / 60;
        int sec = timeLeft % 60;
        if (timeNumImage == null) {
          try {
            timeNumImage = Image.createImage("/ui/timeNum.png");
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        graphics.setColor(16711680);
        // timeNum.png is cut into 11 cells of equal width, and cell 10 is drawn between minutes
        // and seconds. startX centres a span of five cells plus 3 px. width1, returned by
        // drawDigits, places the separator and the seconds after the minutes.
        int startX = (screenWidth - (5 * (timeNumImage.getWidth() / 11) + 3)) >> 1;
        int width1 = DataReader.drawDigits(graphics, timeNumImage, min, startX, 2 + smallFont.getHeight(), timeNumImage.getWidth() / 11);
        DataReader.drawRegion(graphics, timeNumImage, startX + width1 + 2, 2 + smallFont.getHeight(), (timeNumImage.getWidth() / 11) * 10, 0, timeNumImage.getWidth() / 11, timeNumImage.getHeight());
        DataReader.drawDigits(graphics, timeNumImage, sec, startX + width1 + 3 + timeNumImage.getWidth() / 11, 2 + smallFont.getHeight(), timeNumImage.getWidth() / 11);
      }
      // When the time is up on the map, the registered script runs once.
      if (showTimer && timeLeft == 0 && BeginMidlet.getInstance().currentState == 1201) {
        showTimer = false; // once: otherwise every paint starts the script again
        ApiArgs api = ScriptManager.getInstance().createActor("" + timeUpScript, BeginMidlet.getInstance());
        GameState.paused = false;
        api.runLabel("main");
      }
    }
  }

    public static void requestMusic(String msg)
  {
    // A null message is ignored, so the earlier pending music stays queued.
    if (msg != null) {
      pendingMusic = msg;
      musicRequested = true;
    }
  }

  /**
   * Keeps the current music in lastMusic for resume. The stop itself happens in the frame loop,
   * and only while musicEnabled is set.
   */
  public static void queueMusicStop() {
    lastMusic = pendingMusic;
    stopRequested = true;
  }

  public final void run()
  {
    long startTime;
    // The outer loop idles in 50 ms steps while suspended; the inner loop runs one frame per pass
    // until pause sets suspended.
    while (!BeginMidlet.quit)
    {
      while (!BeginMidlet.suspended) {
        startTime = System.currentTimeMillis();
        BaseScreen screen;
        if ((screen = BeginMidlet.getInstance().sideDialog) != null) {
          // While a side dialog exists, it alone gets input and updates, and scripts and layers
          // wait.
          screen.dispose();
          screen.tickState();
        } else {
          ScriptManager.updateAll();
          if (BaseScreen.state == 3) {
            BeginMidlet.advanceAction(loadProgress);
          }

          // Each layer's exceptions are printed and swallowed, so one failing screen does not stop
          // the thread or the other layers.
          for (int i = layers.size() - 1; i >= 0; i--) {
            BaseScreen layer = (BaseScreen)layers.elementAt(i);
            // Only the top layer takes input (dispose), and only while state is 1 and takesInput is set.
            if ((i == 0) && (layer.takesInput) && (BaseScreen.state == 1)) {
               try {
                  layer.dispose();
              } catch (Exception e) {
                  e.printStackTrace();
              }
            }
            if (layer.canUpdate) {
               try {
                  layer.tickState();
              } catch (Exception e) {
                  e.printStackTrace();
              }
            }
          }
        }
        repaint();
        serviceRepaints();
        if (!frozen) ++frameCounter;
        // Pads each frame to about 63 ms, holding 2 ms back: 20 ms of work sleeps 41 ms, and 62 ms
        // would give -1, which is clamped to 0. Frames of 63 ms or more do not sleep.
        if ((frameTime = System.currentTimeMillis() - startTime) < 63L) {
          try {
            if ((sleepTime = 63L - frameTime - 2L) < 0L) {
              sleepTime = 0L;
            }
            Thread.sleep(sleepTime);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        // Music requests pile up untouched until musicEnabled is set, so only the latest pendingMusic
        // is started.
        if (musicEnabled) {
          if (musicRequested) {

            // The music is stopped on the first waiting frame only. musicWait then counts up, so
            // with holdFrames 2 the music starts on the third frame; turnMusicOn drops
            // the wait to zero until one piece is started.
            if (musicWait == 0) {
              Timer.stopMusic();
            }
            if (musicWait++ >= holdFrames) {
              Timer.startMusic(pendingMusic, -1);
              musicRequested = false;
              musicWait = 0;
              holdFrames = 2;
            }
          }
          if (stopRequested) {
            Timer.stopMusic();
            stopRequested = false;
          }
        }
      }
      try {
        Thread.sleep(50); // hidden: wait for showNotify without spinning
      } catch (InterruptedException e) {
      }
    }

    // Reached once quit is set. When openUrlOnExit is set, MainMenuScreen.pendingText is passed to
    // platformRequest before the game exits.
    if (openUrlOnExit) {
      try {
        BeginMidlet.getInstance().platformRequest(MainMenuScreen.pendingText);
      } catch (Exception e) {
        BeginMidlet.instance.exitGame();
        e.printStackTrace();
      }
    }
    BeginMidlet.instance.exitGame();
  }

  /**
   * Clears bit 0, then sets bit i for the highest index of InputState.keyActions that matches
   * either the game action or the raw code; a match at index 3 sets value 8. Index 0 is never
   * matched, so bit 0 is only the released marker that keyReleased sets.
   */
  public final void keyPressed(int keyCode)
  {
    int i;
    InputState.keyMask &= -2;
    for (i = InputState.keyActions.length - 1; i > 0; i--) {
      if ((InputState.keyActions[i] == this.getGameAction(keyCode)) || (InputState.keyActions[i] == keyCode)) {
        InputState.keyMask |= 1 << i;
        return;
      }
    }
  }

  protected final void keyReleased(int keyCode)
  {
    int i;
    InputState.keyMask |= 1;
    for (i = InputState.keyActions.length - 1; i > 0; i--) {
      if ((InputState.keyActions[i] == keyCode) || (InputState.keyActions[i] == this.getGameAction(keyCode))) {
        // XOR with all ones is the bitwise complement, so only bit i is cleared.
        InputState.keyMask &= (1 << i ^ 0xFFFFFFFF);
        return;
      }
    }
  }

    public static void removeLayer(BaseScreen screen)
  {
    layers.removeElement(screen);
  }

  /**
   * Replaces the stack with a new empty Vector instead of emptying the old one.
   */
  public static void clearLayers() {
    layers = null;
    layers = new Vector();
  }

  public static BaseScreen topLayer() {
    BaseScreen screen = null;
    if (layers.size() > 0) {
      screen = (BaseScreen)layers.elementAt(0);
    }
    return screen;
  }

  /**
   * Removing the screen first keeps it in the stack only once. Inserting at 0 makes it the top
   * that topLayer returns and that the loop gives input to.
   */
  public static void pushLayer(BaseScreen screen)
  {
    if (layers.contains(screen)) {
      layers.removeElement(screen);
    }
    layers.insertElementAt(screen, 0);
  }

  protected final void hideNotify()
  {
    pause();
  }

  protected final void showNotify()
  {
    resume();
  }

  public static void yieldThread() {
    Thread.yield();
  }

  /**
   * Alternates direction on each call: an even shakeFrame shifts by (+shakeX, -shakeY), an odd one
   * by (-shakeX, +shakeY). With shakeDuration 0 or less, the shake runs until shaking is set
   * false.
   */
  public static void applyShake(Graphics g) {
    if (shaking) {
      int y = shakeFrame % 2 == 0 ? shakeY : -shakeY;
      g.translate(shakeFrame % 2 == 0 ? shakeX : -shakeX, -y);
      shakeFrame++;
      if ((shakeDuration > 0) && (shakeFrame >= shakeDuration)) {
        shakeFrame = 0;
        shaking = false;
      }
    }
  }

  /**
   * Moves the origin back to 0,0 by undoing the current translation, but only while shaking is
   * set.
   */
  public static void resetShake(Graphics g) {
    if (shaking) {
      g.translate(-g.getTranslateX(), -g.getTranslateY());
    }
  }

  /**
   * Setting holdFrames to 0 makes the next request stop and start music in the same frame. After
   * that start, the run loop restores holdFrames to 2. Any request pending at this point is
   * dropped.
   */
  public static void turnMusicOn()
  {
    musicEnabled = true;
    holdFrames = 0;
    musicRequested = false;
  }
}
