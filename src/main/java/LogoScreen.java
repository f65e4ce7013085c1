/*
 * Shows three logo images in turn, then a two-choice prompt, and finally hands control to the
 * connector screen. State 0 advances the logo on paint calls. After the last logo it frees the
 * images and dispatches event 1. State 1 draws the prompt and soft keys and maps either soft key
 * to `handleAction`, which switches screens. `changeState` records the state and, for state 1,
 * switches to the connector screen right away.
 */
import javax.microedition.lcdui.Graphics;

public final class LogoScreen extends BaseCanvas
{
  public LogoScreen(GameCanvas canvas)
  {
    super(canvas);
    BaseCanvas.instance.logoImages = new Sprite[3];
    for (int i = 0; i < 3; i++)
    {
      BaseCanvas.instance.logoImages[i] = GameState.loadImage(new StringBuffer().append("logo_").append(i).append(".png").toString());
    }
    this.screenState = 0;
    GameState.logoIndex = 0;
    GameState.frameCounter = 0;
  }

  /**
   * Only state 1 triggers a repaint; all other states do nothing.
   */
  public final void loadSavedData(byte state)
  {
    switch (state)
    {
	  case 0:
	  default:
		break;
      case 1:
        BaseCanvas.instance.repaint();
        break;
    }
  }

  public final void handleEvent(byte state, byte next, int step)
  {
  }

  public final void clearResources(byte state)
  {
    BaseCanvas.instance.logoImages = null;
  }

  public final void handleKeyCode(byte category)
  {
  }

  public final void handleAction(byte category, byte action)
  {
    switch (action)
    {
      case 7:
        BaseCanvas.instance.switchScreen(BaseCanvas.instance.connector, (byte)0, (byte)1);
        break;
      case 6:
        BaseCanvas.instance.switchScreen(BaseCanvas.instance.connector, (byte)0, (byte)1);
        break;
    }
  }

  /**
   * The state is stored and a repaint requested before any switch, so state 1 leaves this screen
   * at once.
   */
  public final void changeState(byte state)
  {
    this.screenState = state;
    BaseCanvas.instance.repaint();
    switch (state)
    {
      case 1:
        BaseCanvas.instance.switchScreen(BaseCanvas.instance.connector, (byte)0, (byte)1);
        break;
    }
  }

  public final void paintScreen(Graphics g)
  {
    switch (this.screenState)
    {
      case 0:
        // While loads are pending the short-circuit skips the frame counter, so the logo advances
        // on every paint; otherwise it advances once every 20 paints.
        if ((BaseCanvas.instance.pendingLoads != 0) || (++GameState.frameCounter >= 20))
        {
          BaseCanvas.instance.repaint();
          GameState.frameCounter = 0;
          GameState.logoIndex += 1;
          // After the third logo the images are dropped and event 1 fires; logoIndex is reset
          // before the break, so nothing is drawn on this paint.
          if (GameState.logoIndex >= 3)
          {
            BaseCanvas.instance.logoImages = null;
            System.gc();
            dispatchEvent((byte)1, (byte)0);
            GameState.logoIndex = 0;
            break;
          }
        }
        // A logo image that failed to load leaves this frame unpainted instead of drawing it.
        if (BaseCanvas.instance.logoImages[GameState.logoIndex] == null)
        {
          break;
        }
        GameCanvas.fillRectArea(g, 16777215, null);
        BaseCanvas.instance.logoImages[GameState.logoIndex].draw(g, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        break;
      case 1:
        GameState.clearScreen(g);
        int[] layout = BaseCanvas.instance.drawLoadingSpinner(g, 12, null, 80);
        GameState.drawText(g, " Am thanh dc bat", layout[0], layout[1], 7289603, Graphics.TOP | Graphics.HCENTER);
        TradeScreen.drawSoftKeys(g, " co", "khong co");
        BaseCanvas.instance.repaint();
        // The left soft key raises event 6 and the right soft key raises event 7. Both events switch to
        // the account screen.
        if (isKeyPressed(GameCanvas.keyMaskSoftLeft))
        {
          handleAction((byte)0, (byte)6);
        }
        else
        {
          if (!isKeyPressed(GameCanvas.keyMaskSoftRight)) {
			break;
		  }
          handleAction((byte)1, (byte)7);
        }
		break;
    }
  }
}
