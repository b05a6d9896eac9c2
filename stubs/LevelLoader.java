import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A stand-in for the list screen of an outside component that no registry serves. It has only
 * the members GameScreen uses: it paints a title and the stage names through GameScreen's public
 * callbacks, moves the highlight with UP and DOWN, and on the left soft key hands the display
 * back to the game's main menu. Choosing a stage does nothing here.
 */
public class LevelLoader extends Canvas {
    public int titleY;
    public int subtitleY;
    public int rowSpacing;
    public int scrollOffset;
    public int listX;
    public int listY;
    public int listWidth;
    public int highlightColor;

    private final String title;
    private final GameScreen owner;
    private final Font font;
    private final int leftSoftKey;
    private final int y;
    private final int height;
    private int titleX;
    private int subtitleX;
    private int selected;

    // mode (the game passes 1) and the screen size are not needed by the stand-in.
    public LevelLoader(String title, GameScreen owner, Font font, int leftSoftKey, int rightSoftKey, int mode,
            int x, int y, int width, int height, int screenWidth, int screenHeight) {
        setFullScreenMode(true);
        this.title = title;
        this.owner = owner;
        this.font = font;
        this.leftSoftKey = leftSoftKey;
        this.y = y;
        this.height = height;
        titleX = subtitleX = listX = x;
        titleY = subtitleY = listY = y;
        listWidth = width;
        rowSpacing = owner.getRowSpacing();
        highlightColor = 0xFFFFFF;
    }

    public void setTitleX(int x) {
        titleX = x;
    }

    public void setTitleY(int y) {
        titleY = y;
    }

    public void setSubtitleX(int x) {
        subtitleX = x;
    }

    public void setSubtitleY(int y) {
        subtitleY = y;
    }

    public void start() {
        selected = 0;
        scrollOffset = 0;
        repaint();
    }

    private int rowHeight() {
        return font.getHeight() + 2 * owner.getBorderWidth() + rowSpacing;
    }

    // Rows run from listY to the bottom of the list box given to the constructor, at least one.
    private int visibleRows() {
        return Math.max(1, (y + height - listY) / rowHeight());
    }

    protected void paint(Graphics g) {
        owner.drawMenuFrame(g);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(title, titleX, titleY, Graphics.TOP | Graphics.LEFT);
        for (int row = 0; row < visibleRows(); row++) {
            String name = owner.getStageName(scrollOffset + row);
            if (name == null) {
                break;
            }
            g.setColor(scrollOffset + row == selected ? highlightColor : 0xFFFFFF);
            g.drawString(name, listX + owner.getTextPadding(), listY + row * rowHeight() + owner.getBorderWidth(),
                    Graphics.TOP | Graphics.LEFT);
        }
        owner.drawLabel(g, "back");
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == leftSoftKey) {
            // State 3 is the main menu; showNotify restarts the game's frame loop.
            GameScreen.state = 3;
            Display.getDisplay(GameMidlet.midlet).setCurrent(owner);
            return;
        }
        int action = getGameAction(keyCode);
        if (action == UP && selected > 0) {
            selected--;
        } else if (action == DOWN && owner.getStageName(selected + 1) != null) {
            selected++;
        }
        // The highlighted row is kept in view.
        scrollOffset = Math.min(selected, Math.max(scrollOffset, selected - visibleRows() + 1));
        repaint();
    }
}
