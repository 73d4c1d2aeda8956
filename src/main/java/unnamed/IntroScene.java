/*
 * Runs a script-driven intro screen as a small state machine with four states: 0 idle, 1 a
 * centered still image on a colored background, 2 a centered sprite animation and 3 a yes/no music
 * prompt. Script calls arriving in callApi load resources, pick the state and pause the script
 * through listener.setRunning(false). update or dispose later resume it with setRunning(true) once
 * the image delay runs out, the animation reaches its last frame, or a key answers the prompt.
 * render repaints whatever the current state shows on every frame. listener has to be set before
 * any pausing call arrives, because it is used without a null check.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScene
  extends BaseScreen
  implements ApiListener
{
  private int bgColor = 0x00000000;
  private static final int SHOWING_IMAGE = 1;
  private static final int SHOWING_KSPRITE = 2;
  private static final int GET_SOUND_SELECTION = 3;
  private static int state = 0;
  
  public static Image startImage = null;
  public static Image logoImage1 = null;
  public static Image logoImage2 = null;
  public static Image logoImage3 = null;
  
  
  
  private static int imageX;
  private static int imageY;
  private static int delay;
  public static AnimSprite sprite = null;
  public ApiArgs listener;
  
  
  public IntroScene() 
  {
    super.screenType=1;
  }
  
  
  public void render(Graphics g)
  {
    // The whole screen is cleared to black first so nothing from an earlier state stays visible;
    // state 1 then covers it with bgColor.
    g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    g.setColor(0x000000);
    g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
    
    if (state == SHOWING_IMAGE)
    {
      g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
      g.setColor(bgColor);
      g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
      if (startImage != null)
      {
        g.drawImage(startImage, imageX, imageY, Graphics.HCENTER | Graphics.VCENTER);
      }
      
    }
    else if(state==SHOWING_KSPRITE)
    {
      if (sprite == null)
      {
        return;
      }
      sprite.draw(g, imageX, imageY);
    }else if (state == GET_SOUND_SELECTION )
    {
    	g.setColor(0xffffff);
    	// The question is centered vertically using the font height: on a 320-pixel-high screen
    	// with a 16-pixel font it starts at y = 152. The two answers sit 3 pixels in from the
    	// bottom corners.
    	g.drawString("是否开启音乐", Display2.screenWidth >> 1, (Display2.screenHeight-Counters.font.getHeight()) >> 1, Graphics.HCENTER|Graphics.TOP);
    	g.drawString("是", 3, Display2.screenHeight-3, Graphics.LEFT|Graphics.BOTTOM);
    	g.drawString("否", Display2.screenWidth-3, Display2.screenHeight-3, Graphics.RIGHT|Graphics.BOTTOM);
    	
    }
    
    
  }
  public void update()
  {
    if (state == SHOWING_IMAGE)
    {
      // delay counts updates, so with delay 30 the script resumes on the 31st update.
      if (--delay < 0)
      {
        listener.setRunning(true);
        return;
      }
    }else if(state==SHOWING_KSPRITE)
    {
      if (sprite == null) return;
      
      sprite.nextFrame();
      
      // The animation ends when frame frameCount - 1 is reached. The script then resumes and the
      // midlet is told the current stage.
      if (sprite.getFrame() >= sprite.getFrameCount() - 1)
      {
        listener.setRunning(true);
        midlet.onStateChange(stage, 0, 0, null);
        return;
      }
    }else if (state == GET_SOUND_SELECTION && delay >= 0)
    {
    	delay--;
    }
  }
  
  public void dispose() 
  {
	  // Keys for the music prompt are polled here. The first key code turns music on. The second
	  // disables music and records the pending track as the last one. Either key resumes the
	  // script, and without a matching key the prompt keeps waiting.
	  if(state == GET_SOUND_SELECTION)
	  {
		  if(InputState.isPressed(262144)){
			  Display2.turnMusicOn();
			  listener.setRunning(true);	
		  }else if(InputState.isPressed(524288))
		  {
			  Display2.musicEnabled = false;	
			  Display2.lastMusic = Display2.pendingMusic;
			  listener.setRunning(true);	
		  }  
	  }
  }

  public void initialize() {}
  
  public void callApi(ApiArgs args, String apiName)
  {
    System.out.println("call " + apiName);
    if (apiName.equals("initImage"))
    {
      String filename = args.readString();
      int colorCode = args.readInt();
      int delayTicks = args.readInt();
      // Codes 0 to 3 pick the background color, and any other code leaves the previous bgColor in
      // place.
      switch(colorCode)
      {
      case 0:
     	  bgColor = 0xffffff;
        break;
      case 1:
    	  bgColor = 0x000000;
        break;
      case 2:
    	  bgColor = 0x98cb00;
        break;
      case 3:
    	  bgColor = 0xff9000;
      }
      
      
      // The image is drawn centered on this point, for example (120, 160) on a 240x320 screen.
      int middleX = Display2.screenWidth / 2;
      int middleY = Display2.screenHeight / 2;
      
      int newDelay = delayTicks;
      int newY = middleY;
      int newX = middleX;
      String newPath = filename;
        
        state = SHOWING_IMAGE;
        
        startImage = null;
        startImage = ResourceLoader.loadImage(null, newPath);
        imageX = newX;
        imageY = newY;
        delay = newDelay;
        // A failed load drops to state 0 and the script goes on at once, since in state 0 nothing
        // would resume it.
        if (startImage == null)
        {
          state = 0;
          return;
        }
        listener.setRunning(false);
        return;
      
    }
    
    else if (apiName.equals("initDelay"))
    {
      delay = args.readInt();
    }
    
    else if (apiName.equals("initLogo1"))
    {
      String path = args.readString();
      logoImage1 = ResourceLoader.loadImage(logoImage1, path);
    }
    
    else if (apiName.equals("initLogo2"))
    {
      String path = args.readString();
      logoImage2 = ResourceLoader.loadImage(logoImage2, path);
    }
 
    else if (apiName.equals("initLogo3"))
    {
      String path = args.readString();
      logoImage3 = ResourceLoader.loadImage(logoImage3, path);
      
    }
    
    else if (apiName.equals("toDraw"))
    {
      
      // Pushing this screen onto the display and returning to state 0 shows only the black
      // background until a later call picks a state.
      Display2.pushLayer(this);
      state = 0;
      
    }
    else if (apiName.equals("initKSpriteX"))
    {
      String path = args.readString();
      String fileName = args.readString();
      
      Image image = null;
      try
      {
        // An unreadable image leaves image null, and loadSprite is still called with it.
        image = Image.createImage(path);
      }
      catch (IOException localIOException) {}
      AnimSprite newSprite = ResourceLoader.loadSprite(fileName, image);
      int middleX = Display2.screenWidth / 2;
      int middleY = Display2.screenHeight / 2;
      
      int newX = middleX;
      int newY = middleY;
      
      sprite = newSprite;
      imageX = newX;
      imageY = newY;
      state = SHOWING_KSPRITE;
      // As with initImage, a failed load leaves the script running.
      if (newSprite == null)
      {
        state = 0;
        return;
      }
      listener.setRunning(false);
      return;
    }else if(apiName.equals("initMusic"))
    {
    	// The track name is held here, and toMainMenu requests it only if music is enabled at that
    	// point.
    	Display2.pendingMusic = args.readString(); 
        state = GET_SOUND_SELECTION;
        listener.setRunning(false);
    }else if(apiName.equals("toMainMenu"))
    {
    	if(Display2.musicEnabled)
    		Display2.requestMusic(Display2.pendingMusic);
    	// The stage is set before onStateChange so that the midlet receives the new value.
    	setStage(1002);
    	midlet.onStateChange(stage, 0, 0, null);
    }
    
  }
}
