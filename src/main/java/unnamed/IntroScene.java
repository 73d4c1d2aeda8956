package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro sequence driven by script calls; each init call pauses the script with setRunning(false)
 * and update or input resumes it with setRunning(true).
 */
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
  public static Sprite2 sprite = null;
  public ApiArgs listener;
  
  
  public IntroScene() 
  {
    super.screenType=1;
  }
  
  
  public void draw(Graphics g)
  {
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(0x000000);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    
    // State 0 leaves only the black fill, which covers failed image or sprite loads and the period
    // after toDraw.
    if (state == SHOWING_IMAGE)
    {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(bgColor);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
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
    	g.drawString("是否开启音乐", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight-FontManager.font.getHeight()) >> 1, Graphics.HCENTER|Graphics.TOP);
    	g.drawString("是", 3, GameCanvas.screenHeight-3, Graphics.LEFT|Graphics.BOTTOM);
    	g.drawString("否", GameCanvas.screenWidth-3, GameCanvas.screenHeight-3, Graphics.RIGHT|Graphics.BOTTOM);
    	
    }
    
    
  }
  public void update()
  {
    if (state == SHOWING_IMAGE)
    {
      // Delay is counted in update ticks, so a delay of 3 resumes the script on the fourth tick; a
      // negative delay resumes on the first.
      if (--delay < 0)
      {
        listener.setRunning(true);
        return;
      }
    }else if(state==SHOWING_KSPRITE)
    {
      if (sprite == null) return;
      
      sprite.update();
      
      // Finishing on the second-to-last frame index means a sprite with 5 frames ends once frame 4
      // is reached.
      if (sprite.getCurrentFrame() >= sprite.getFrameCount() - 1)
      {
        listener.setRunning(true);
        manager.onEvent(screenId, 0, 0, null);
        return;
      }
    }else if (state == GET_SOUND_SELECTION && delay >= 0)
    {
    	delay--;
    }
  }
  
  public void handleInput() 
  {
	  if(state == GET_SOUND_SELECTION)
	  {
		  // The first key code pairs with the left label and the second with the right label drawn
		  // in draw.
		  if(Input.isKeyPressed(262144)){
			  GameCanvas.enableMusic();
			  listener.setRunning(true);	
		  }else if(Input.isKeyPressed(524288))
		  {
			  GameCanvas.musicOn = false;	
			  // Keeping the file as current music lets it be started later even though music is
			  // off now.
			  GameCanvas.currentMusic = GameCanvas.musicFile;
			  listener.setRunning(true);	
		  }  
	  }
  }

  public void release() {}
  
  public void callApi(ApiArgs args, String apiName)
  {
    System.out.println("call " + apiName);
    if (apiName.equals("initImage"))
    {
      String filename = args.readString();
      int bgcolor = args.readInt();
      int delay_1 = args.readInt();
      // Codes outside 0 to 3 keep the previous background colour.
      switch(bgcolor)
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
      
      
      int middleX = GameCanvas.screenWidth / 2;
      int middleY = GameCanvas.screenHeight / 2;
      
      int newDelay = delay_1;
      int newY = middleY;
      int newX = middleX;
      String newPath = filename;
        
        state = SHOWING_IMAGE;
        
        startImage = null;
        startImage = ResourceLoader.loadImage(null, newPath);
        imageX = newX;
        imageY = newY;
        delay = newDelay;
        // A failed load drops to state 0, but the script stays paused until something else resumes
        // it.
        if (startImage == null)
        {
          // The screen stays blank here because draw only shows the plain black fill in state 0.
          state = 0;
        }
        listener.setRunning(false);
        return;
      
    }
    
    else if (apiName.equals("initDelay"))
    {
      int newDelay = args.readInt();
      delay = newDelay;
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
      
      GameCanvas.setScreen(this);
      state = 0;
      
    }
    else if (apiName.equals("initKSpriteX"))
    {
      String path = args.readString();
      String fileName = args.readString();
      
      Image image = null;
      try
      {
        image = Image.createImage(path);
      }
      catch (IOException localIOException) {}
      Sprite2 newSprite = ResourceLoader.loadSprite(fileName, image);
      int middleX = GameCanvas.screenWidth / 2;
      int middleY = GameCanvas.screenHeight / 2;
      
      int newX = middleX;
      int newY = middleY;
      
      sprite = newSprite;
      imageX = newX;
      imageY = newY;
      state = SHOWING_KSPRITE;
      if (newSprite == null)
      {
        state = 0;
      }
      listener.setRunning(false);
      return;
    }else if(apiName.equals("initMusic"))
    {
    	GameCanvas.musicFile = args.readString(); 
        state = GET_SOUND_SELECTION;
        listener.setRunning(false);
    }else if(apiName.equals("toMainMenu"))
    {
    	// Music only starts here, after the choice made on the sound prompt.
    	if(GameCanvas.musicOn)
    		GameCanvas.playMusic(GameCanvas.musicFile);
    	changeScreen(1002);
    	manager.onEvent(screenId, 0, 0, null);
    }
    
  }
}
