/*
 * Base screen element that subclasses extend by overriding the empty update, paint, event and hit
 * hooks. The full constructor turns an anchored origin into a top-left baseRect and a first frame
 * rectangle. frames holds one rectangle per row as x, y, width, height. getFrame and getFrameCopy
 * return new int copies of a row, and setRowCount resizes the table while keeping existing rows.
 * setCurrentFrame ignores indices outside 0 to frameCount - 1.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite3 {
   public static GameCanvas context = GameCanvas.getInstance();
   public short[] baseRect;
   public boolean enabled;
   protected boolean initialized;
   public short[][] frames;
   public int currentFrame;
   public int currentRow;
   public int frameCount;
   public int anchor;
   protected boolean needsRedraw;
   public String text;
   public byte category;
   public int rowCount;
   public short baseWidth;
   public short height;
   public short originX;
   public short originY;
   private byte kind;
   public boolean confirmed;
   public boolean expanded;
   short[] rect;

   /**
    * Adjusts x and y from the anchor before storing them. Width 40 and height 20 at (100, 50) with
    * HCENTER | VCENTER give baseRect (80, 40, 40, 20).
    */
   public Sprite3(byte category, short width, short height, short x, short y, short anchor, short[] rect) {
      this.enabled = true;
      this.rowCount = 1;
      this.text = "";
      this.needsRedraw = false;
      this.initialized = false;
      this.rect = new short[4];
      this.currentFrame = 0;
      this.currentRow = 0;
      this.frames = new short[this.rowCount][4];
      this.baseRect = new short[4];
      this.anchor = anchor;
      this.category = category;
      this.originX = x;
      this.originY = y;
      this.baseWidth = width;
      this.height = height;
      // HCENTER and VCENTER shift by half the size, RIGHT and BOTTOM by all of it.
      switch(anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) {
      case Graphics.VCENTER:
         y = (short)(y - (height >> 1));
         break;
      case Graphics.BOTTOM:
         y = (short)(y - height);
      }

      switch(anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) {
      case Graphics.HCENTER:
         x = (short)(x - (width >> 1));
         break;
      case Graphics.RIGHT:
         x = (short)(x - width);
      }

      this.baseRect[0] = x;
      this.baseRect[1] = y;
      this.baseRect[2] = width;
      this.baseRect[3] = height;
      short frameY;
      short frameX;
      // Categories 9 and 10 use the adjusted position for frame 0; all others offset it by 32
      // across and 58 down.
      if(category == 9 || category == 10) {
         frameX = x;
         frameY = y;
      } else {
         frameX = (short)(x + 32);
         frameY = (short)(y + 58);
      }

      this.frames[0][0] = frameX;
      this.frames[0][1] = frameY;
      this.frames[0][2] = width;
      this.frames[0][3] = height;
      // The caller's array replaces the one allocated above, so this instance shares it with the
      // caller.
      this.rect = rect;
   }

   public Sprite3() {
      this.enabled = true;
      this.rowCount = 1;
      this.text = "";
      this.needsRedraw = false;
      this.initialized = false;
      this.rect = new short[4];
      this.currentFrame = 0;
      this.currentRow = 0;
      this.frames = new short[this.rowCount][4];
      this.baseRect = new short[4];
   }

   public void update(int value) {
   }

   public void paint(Graphics graphics) {
   }

   public void paintOverlay(Graphics graphics) {
   }

   public void onHit(int value) {
   }

   public int[] getRectFor(int index, int[] hint) {
      return this.getFrame(0);
   }

   public int[] getFrame(int row) {
      int[] frame;
      (frame = new int[4])[0] = this.frames[row][0];
      frame[1] = this.frames[row][1];
      frame[2] = this.frames[row][2];
      frame[3] = this.frames[row][3];
      return frame;
   }

   public final byte getKind() {
      return this.kind;
   }

   public int getCurrentFrameIndex() {
      return this.currentFrame;
   }

   public int[] getFrameCopy(int row) {
      int[] frame;
      (frame = new int[4])[0] = this.frames[row][0];
      frame[1] = this.frames[row][1];
      frame[2] = this.frames[row][2];
      frame[3] = this.frames[row][3];
      return frame;
   }

   public final int[] getCurrentFrame() {
      return this.getFrame(this.currentRow);
   }

   public int getOffset() {
      return 0;
   }

   public void onEvent(byte event) {
   }

   public void setSelected(int index) {
      this.setCurrentFrame(index);
   }

   public final void markDirty(boolean dirty) {
      this.needsRedraw = true;
   }

   public final void setCurrentFrame(int frame) {
      // Out-of-range indices are ignored, which includes every index while frameCount is 0.
      if(frame < this.frameCount && frame >= 0) {
         this.currentFrame = frame;
      }

   }

   /**
    * New rows start as zeroed rectangles, and shrinking drops trailing rows. Existing row arrays
    * are moved over by reference, not copied.
    */
   public final void setRowCount(int count) {
      this.rowCount = count;
      short[][] resized = new short[this.rowCount][4];

      for(int i = 0; i < this.frames.length && i < this.rowCount; ++i) {
         resized[i] = this.frames[i];
      }

      this.frames = resized;
   }

   public final void setRect(short[] rect) {
      this.rect = rect;
   }

   public final void setKind(byte kind) {
      this.kind = kind;
   }
}
