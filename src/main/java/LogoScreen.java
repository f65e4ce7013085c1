import javax.microedition.lcdui.Graphics;

/**
 * Shows three logo images in turn, then a sound prompt. Both answers to the prompt lead to the
 * account screen.
 */
public final class LogoScreen extends BaseCanvas
{
  public LogoScreen(GameCanvas canvas)
  {
    super(canvas);
    this.instance.logoImages = new Sprite[3];
    for (int i = 0; i < 3; i++)
    {
      // Logos are loaded as logo_0.png to logo_2.png. A failed load leaves a null entry, and
      // paintScreen skips that entry.
      BaseCanvas.instance.logoImages[i] = GameState.loadSprite(new StringBuffer().append("logo_").append(i).append(".png").toString());
    }
    this.state = 0;
    GameState.logoIndex = 0;
    GameState.frameCounter = 0;
  }

  public final void onEnter(byte state)
  {
    switch (state)
    {
	  case 0:
	  default:
		break;
      case 1:
        this.instance.refreshScreen();
        break;
    }
  }

  public final void onLeave(byte state, byte index, int offset)
  {
  }

  public final void onExit(byte state)
  {
    this.instance.logoImages = null;
  }

  public final void onPause(byte state)
  {
  }

  public final void onEvent(byte screenId, byte eventId)
  {
    switch (eventId)
    {
      case 7:
        this.instance.switchScreen(this.instance.account, (byte)0, (byte)1);
        break;
      case 6:
        this.instance.switchScreen(this.instance.account, (byte)0, (byte)1);
        break;
    }
  }

  /**
   * Entering state 1 goes straight to the account screen without showing the prompt.
   */
  public final void setState(byte state)
  {
    this.state = state;
    refreshScreen();
    switch (state)
    {
      case 1:
        this.instance.switchScreen(this.instance.account, (byte)0, (byte)1);
        break;
    }
  }

  public final void paintScreen(Graphics g)
  {
    switch (this.state)
    {
      case 0:
        // A logo advances every 20 frames, or on every frame while pendingLoads is nonzero.
        if ((this.instance.pendingLoads != 0) || (++GameState.frameCounter >= 20))
        {
          refreshScreen();
          GameState.frameCounter = 0;
          GameState.logoIndex += 1;
          // After the third logo, the images are released and gc is called before event 1 is
          // dispatched. logoIndex is reset so the array is not indexed past its end.
          if (GameState.logoIndex >= 3)
          {
            this.instance.logoImages = null;
            System.gc();
            dispatchEvent((byte)1, (byte)0);
            GameState.logoIndex = 0;
            break;
          }
        }
        if (this.instance.logoImages[GameState.logoIndex] == null)
        {
          break;
        }
        GameCanvas.fillRectArea(g, 16777215, null);
        this.instance.logoImages[GameState.logoIndex].paint(g, 120, 160, 3);
        break;
      case 1:
        GameState.clearScreen(g);
        int[] layout = this.instance.layoutText(g, 12, null, 80);
        GameState.drawText(g, " Am thanh dc bat", layout[0], layout[1], 7289603, 17);
        TradeScreen.drawSoftKeys(g, " co", "khong co");
        this.instance.repaint();
        // The up key raises event 6 and the right soft key raises event 7. Both events switch to
        // the account screen.
        if (isKeyDown(GameCanvas.keyMaskUp))
        {
          onEvent((byte)0, (byte)6);
        }
        else
        {
          if (!isKeyDown(GameCanvas.keyMaskSoftRight)) {
			break;
		  }
          onEvent((byte)1, (byte)7);
        }
		break;
    }
  }
}
